package com.adventnet.servicedesk.util;

/**
 * What the help desk asks of the parts that a build may leave out (loaded by class name).
 */
public interface AeSdpBridgeInterface {

    boolean isUserAllowedToViewProjectsTab();
}
