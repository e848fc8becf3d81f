package com.adventnet.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.tools.BackUp;

/**
 * The password of the scheduled backups.
 */
public class SDBackUp {

    /**
     * The PasswordInfo password whose id the SCHEDULE_BACKUP_PASSWORD setting holds, or the default
     * backup password when none is set.
     */
    public String getScheduledBackupConfiguredPassword() throws Exception {
        String passwordId = GlobalConfigUtil.getInstance().getGlobalConfigValue("-", "SCHEDULE_BACKUP_PASSWORD");
        String password = null;
        if (passwordId != null && !passwordId.trim().isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.valueOf(passwordId.trim()), QueryConstants.EQUAL);
            password = (String) ResourcesUtil.getInstance().get("PasswordInfo", criteria).getFirstValue("PasswordInfo", "DOMAINPASSWORD");
        }
        return password == null ? BackUp.getInstance().getDefaultBackupPassword() : password;
    }
}
