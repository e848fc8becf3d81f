package com.calvodex.servicedesk.setup.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The cloud directory (Office 365) link of users. No cloud directory is configured here, so
 * deleted users have no cloud accounts to remove.
 */
public class O365Util {

    private static final Logger LOGGER = Logger.getLogger(O365Util.class.getName());
    private static O365Util util = null;

    public static synchronized O365Util getInstance() {
        if (util == null) {
            util = new O365Util();
        }
        return util;
    }

    public void deleteO365User(Long[] userIds) {
        LOGGER.log(Level.FINE, "No cloud directory accounts of users {0}", Arrays.toString(userIds));
    }
}
