package com.adventnet.servicedesk.utils;

/**
 * Gives the desk utility of the installation's licence kind.
 */
public class MSPFactory {

    private static final MSPDeskUtil deskUtil = new MSPDeskUtil();

    public static MSPDeskUtil getMSPDeskUtil() {
        return deskUtil;
    }
}
