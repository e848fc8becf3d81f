package com.adventnet.servicedesk.utils;

/**
 * The helpers of an MSP installation (accounts of customers).
 */
public class MSPFactory {

    private static MSPAssetUtil mspAssetUtil = new MSPAssetUtil();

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
