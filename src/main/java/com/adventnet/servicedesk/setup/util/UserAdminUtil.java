package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.software.util.SoftwareUtil;

import java.util.List;

/**
 * User administration helpers.
 */
public class UserAdminUtil {

    private static UserAdminUtil userAdminUtil = null;

    public static synchronized UserAdminUtil getInstance() {
        if (userAdminUtil == null) {
            userAdminUtil = new UserAdminUtil();
        }
        return userAdminUtil;
    }

    /**
     * The user of the login name in the domain (no domain: a local login), else the user of the
     * e-mail address; null when there is none.
     */
    public Long getUserIdToUpdate(String email, String loginName, String domain) throws Exception {
        List<Object[]> rows = loginName == null ? List.of()
                : SoftwareUtil.query("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND COALESCE(NULLIF(DOMAINNAME, '-'), '') = COALESCE(NULLIF(?, '-'), '') ORDER BY USER_ID", loginName, domain);
        if (rows.isEmpty() && email != null && !email.isEmpty()) {
            rows = SoftwareUtil.query("SELECT u.USER_ID FROM AaaUserContactInfo u JOIN AaaContactInfo c ON c.CONTACTINFO_ID = u.CONTACTINFO_ID WHERE LOWER(c.EMAILID) = LOWER(?) ORDER BY u.USER_ID", email);
        }
        return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).longValue();
    }

    public boolean isTechnician(Long userId) throws Exception {
        return !SoftwareUtil.query("SELECT 1 FROM PortalTechnicians t JOIN PortalUsers p ON p.ID = t.ID WHERE p.USERID = ?", userId).isEmpty();
    }
}
