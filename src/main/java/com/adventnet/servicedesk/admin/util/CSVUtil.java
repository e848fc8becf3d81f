package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Imports of users from files and directories: the department of an imported user.
 */
public class CSVUtil {

    private static CSVUtil csvUtil = null;

    public static synchronized CSVUtil getInstance() {
        if (csvUtil == null) {
            csvUtil = new CSVUtil();
        }
        return csvUtil;
    }

    /** Under an MSP licence: the department in the site of the account. */
    public String getDepartmentID(String department, String site, String accountId) throws Exception {
        return getDepartmentID(department, site, null, null, null, "Import");
    }

    /**
     * The id of the department of that name in the site of that name (no site: a department of no
     * site), added when missing; "None" when no department is named. The three middle arguments
     * are further details of a file import, not used for directories.
     */
    public String getDepartmentID(String department, String site, String a, String b, String c, String importType) throws Exception {
        if (department == null || department.trim().isEmpty()) {
            return "None";
        }
        Long siteId = null;
        if (site != null) {
            Criteria siteCriteria = new Criteria(Column.getColumn("SDOrganization", "NAME"), site.trim(), QueryConstants.EQUAL, false);
            siteId = (Long) ResourcesUtil.getInstance().get("SDOrganization", siteCriteria).getFirstValue("SDOrganization", "ORG_ID");
        }
        Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), department.trim(), QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        Object id = ResourcesUtil.getInstance().get("DepartmentDefinition", criteria).getFirstValue("DepartmentDefinition", "DEPTID");
        if (id == null) {
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("DepartmentDefinition");
            row.set("DEPTNAME", department.trim());
            row.set("SITEID", siteId);
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
            id = row.get("DEPTID");
        }
        return String.valueOf(id);
    }
}
