package com.adventnet.servicedesk.asset.rule;

import com.adventnet.servicedesk.software.util.SoftwareUtil;

import java.util.List;

/**
 * The computer groups products fall in ("Others" takes what no rule places).
 */
public class ComputerGroupAssigner {

    public static String getComputerGroupBasedOnId(Long groupId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT GROUPNAME FROM ComputerGroup WHERE COMPUTERGROUPID = ?", groupId);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }
}
