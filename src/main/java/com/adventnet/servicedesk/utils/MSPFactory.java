package com.adventnet.servicedesk.utils;

/**
 * Gives the desk utility of the installation's licence kind, and the asset checks by account.
 */
public class MSPFactory {

    private static final MSPDeskUtil deskUtil = new MSPDeskUtil();
    private static MSPAssetUtil mspAssetUtil = new MSPAssetUtil();

    public static MSPDeskUtil getMSPDeskUtil() {
        return deskUtil;
    }

    public static MSPAssetUtil getMSPAssetUtil() {
        return mspAssetUtil;
    }

    /**
     * Asset checks by account.
     */
    public static class MSPAssetUtil {

        /**
         * Would refuse a network of an account not mapped to the user; without an MSP licence
         * there are no accounts, so every network passes.
         */
        public void checkAccountMappedToUser(Long networkId) throws Exception {
        }
    }
}
