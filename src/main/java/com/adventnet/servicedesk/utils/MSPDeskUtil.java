package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Two-factor settings: which second factors are enabled (GlobalConfig category TFA) and the factor
 * a login is enrolled with (table TFAEnrollment, kept by the two-factor service).
 */
public class MSPDeskUtil {

    /** Per-user two-factor rules come with an MSP or SCP licence; without one they apply to nobody. */
    public boolean isTFA_ApplicableforUser(Long userId) {
        return ServiceDeskUtil.isMSPOrSCP();
    }

    public boolean isTFA_SecondFactorModeEnabled(String mode) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(mode, "TFA", "false"));
    }

    public String getUserEnrolledSecondFactor(String loginName, String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("TFAEnrollment", "LOGINNAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("TFAEnrollment", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        return (String) ResourcesUtil.getInstance().get("TFAEnrollment", criteria).getFirstValue("TFAEnrollment", "FACTOR");
    }

    /** An import may move existing users to another site only under an MSP licence; here it may not. */
    public boolean overrideUserSite() {
        return ServiceDeskUtil.isMSPLicense();
    }

    /** Accounts come with an MSP licence; without one an account has no logins. */
    public java.util.Map<String, Long> getLoginNamesVsUserIdsForAccount(Long accountId) {
        return new java.util.HashMap<String, Long>();
    }

    /** Sets the account of the record for a workflow notification; with one account here, none to restore. */
    public java.util.List handleThreadLocalForWFNotification(String module, Object entityDOHolder) {
        return new java.util.ArrayList();
    }

    /** One account here: nothing to set. */
    public void setAccountInThreadLocal(String account) {
    }
}
