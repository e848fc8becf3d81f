package com.calvodex.sdpod.v3api.utils;

/**
 * Data access of the v3 API, through the persistence layer.
 */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

    private static DataAccessUtil dataAccessUtil = null;

    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }
}
