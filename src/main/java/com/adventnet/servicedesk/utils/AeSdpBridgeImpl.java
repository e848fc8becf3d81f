package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service-desk build's answers to AeSdpBridgeInterface.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    private static final Logger LOGGER = Logger.getLogger(AeSdpBridgeImpl.class.getName());

    /**
     * The Projects tab is shown when the Projects module is on and the user holds ViewProjects.
     */
    public boolean isUserAllowedToViewProjectsTab() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
    }

    /** No telephony server and no integrations are configured here, so these are only logged. */
    public void handleEntityDelete(String entityName, Long[] ids) {
        LOGGER.log(Level.FINE, "Deleted {0} {1}", new Object[] {entityName, Arrays.toString(ids)});
    }

    public void handleUserDeleteForTelephony(Long userId) {
        LOGGER.log(Level.FINE, "No telephony extension for deleted user {0}", userId);
    }

    public void handleEntityForIntegration(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) {
        LOGGER.log(Level.FINE, "No integration for {0} of user {1}", new Object[] {action, userId});
    }

    public void deregisterExtension(String sipUser) {
        LOGGER.log(Level.FINE, "No telephony extension {0} to deregister", sipUser);
    }

    /** Space history belongs to the facilities build's Space module, which this build leaves out. */
    public void addHistoryForSpaceAssetAsso(Long oldSpaceId, Long newSpaceId, Object assetId) {
        LOGGER.log(Level.FINE, "Asset {0} moved from space {1} to {2}", new Object[] {assetId, oldSpaceId, newSpaceId});
    }

    public void addHistoryForChildEntity(String operation, String description, DataObject childDO) {
        LOGGER.log(Level.FINE, "Space mapping {0}: {1}", new Object[] {operation, description});
    }
}
