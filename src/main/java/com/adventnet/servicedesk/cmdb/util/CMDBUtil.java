package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Configuration management database helpers.
 */
public class CMDBUtil {

    private static CMDBUtil cmdbUtil = null;

    public static synchronized CMDBUtil getInstance() {
        if (cmdbUtil == null) {
            cmdbUtil = new CMDBUtil();
        }
        return cmdbUtil;
    }

    /**
     * The CMDB is on for the signed-in user who holds the EnableCMDB role.
     */
    public boolean isCMDBEnabled(HttpServletRequest request) {
        return request.isUserInRole("EnableCMDB");
    }

    /**
     * The CI of the workstation (Resources.CIID), null when it has none.
     */
    public Long getConfigurationItemID(Long workstationId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT CIID FROM Resources WHERE RESOURCEID = ?", workstationId);
        return rows.isEmpty() || rows.get(0)[0] == null ? null : ((Number) rows.get(0)[0]).longValue();
    }

    /**
     * Writes a CIHistory entry: rows of the table added to or deleted from the CI (operation 1 add,
     * 3 delete), by the user (the current user when null).
     */
    public void handleAddDeleteCIhistory(Object oldData, Object newData, Long ciId, String tableName, int operation, ArrayList added, ArrayList deleted, Long userId) throws Exception {
        if (ciId == null) {
            return;
        }
        SoftwareUtil.execute("INSERT INTO CIHistory (CIID, TABLENAME, OPERATION, PREV_VALUE, CURRENT_VALUE, USERID, OPERATIONTIME) VALUES (?, ?, ?, ?, ?, ?, ?)", ciId, tableName, operation,
                deleted == null ? null : String.join(",", deleted), added == null ? null : String.join(",", added), userId != null ? userId : ServiceDeskUtil.getInstance().getUserId(), System.currentTimeMillis());
    }
}
