package com.calvodex.common.util;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ownership of integration keys (API keys) of users. No integration keys are issued in this
 * installation, so there is never one to hand over.
 */
public class IntegrationKeyUtil {

    private static final Logger LOGGER = Logger.getLogger(IntegrationKeyUtil.class.getName());
    private static IntegrationKeyUtil util = null;

    public static synchronized IntegrationKeyUtil getInstance() {
        if (util == null) {
            util = new IntegrationKeyUtil();
        }
        return util;
    }

    public void changeIntegrationKeyOwnership(Long userId, boolean isUserDeleted) {
        LOGGER.log(Level.FINE, "No integration keys of user {0}", userId);
    }

    public void changeIntegrationKeyOwnershipForUpdate(Long userId, EntityBeanObject oldBean, EntityBeanObject newBean, String entityName) {
        LOGGER.log(Level.FINE, "No integration keys of user {0}", userId);
    }
}
