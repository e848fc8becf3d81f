package com.adventnet.servicedesk.cmdb.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration management database helpers.
 */
public class CMDBUtil {

    private static CMDBUtil cmdbUtil = null;

    public static synchronized CMDBUtil getInstance() {
        if (cmdbUtil == null) {
            cmdbUtil = new CMDBUtil();
        }
        return cmdbUtil;
    }

    /**
     * The CMDB is on for the signed-in user who holds the EnableCMDB role.
     */
    public boolean isCMDBEnabled(HttpServletRequest request) {
        return request.isUserInRole("EnableCMDB");
    }
}
