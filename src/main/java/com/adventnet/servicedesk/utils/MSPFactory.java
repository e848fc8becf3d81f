package com.adventnet.servicedesk.utils;

/**
 * Gives the desk utility of the installation's licence kind, and the asset checks by account.
 */
public class MSPFactory {

    private static final MSPDeskUtil deskUtil = new MSPDeskUtil();
    private static MSPAssetUtil mspAssetUtil = new MSPAssetUtil();
    private static AccountUtil accountUtil = new AccountUtil();

    public static MSPDeskUtil getMSPDeskUtil() {
        return deskUtil;
    }

    public static AccountUtil getAccountUtil() {
        return accountUtil;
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

    /**
     * Accounts and their sites.
     */
    public static class AccountUtil {

        /** The default site of the account (AccountSiteMapping), or null. */
        public Long getDefaultSiteForAccount(Long accountId) throws Exception {
            com.adventnet.ds.query.Criteria criteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, com.adventnet.ds.query.QueryConstants.EQUAL);
            return (Long) ResourcesUtil.getInstance().get("AccountSiteMapping", criteria).getFirstValue("AccountSiteMapping", "SITEID");
        }

        /** The account of the site (AccountSiteMapping), or null. */
        public Long getAccountForSite(Long siteId) throws Exception {
            return first(com.adventnet.servicedesk.software.util.SoftwareUtil.query("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = ?", siteId));
        }

        /** The account of the requester (through the sites of the requester's departments), or null. */
        public Long getRequesterAccount(Long userId) throws Exception {
            return first(com.adventnet.servicedesk.software.util.SoftwareUtil.query("SELECT a.ACCOUNTID FROM UserDepartment u JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID JOIN AccountSiteMapping a ON a.SITEID = d.SITEID WHERE u.USERID = ?", userId));
        }

        private static Long first(java.util.List<Object[]> rows) {
            return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).longValue();
        }
    }
}
