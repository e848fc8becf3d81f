package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The service-desk build's answers to AeSdpBridgeInterface.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /**
     * The Projects tab is shown when the Projects module is on and the user holds ViewProjects.
     */
    public boolean isUserAllowedToViewProjectsTab() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
    }
}
