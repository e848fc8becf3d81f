package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Data access for the asset and setup code: the persistence calls of ResourcesUtil, and keys
 * assigned before a save.
 */
public class DataAccessUtil extends ResourcesUtil {

    private static DataAccessUtil dataAccessUtil = null;

    protected DataAccessUtil() {
    }

    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    public DataObject fillGeneratedValues(DataObject dataObject) throws Exception {
        return DataAccess.fillGeneratedValues(dataObject);
    }
}
