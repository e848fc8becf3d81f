/*
 * Looks up a directory domain by name, case-insensitively, and can insert it when absent. The
 * lookup goes through SoftwareUtil and the insert through ResourcesUtil.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;

/**
 * Helpers of the asset import from files.
 */
public class CSVAssetUtil {

    private static CSVAssetUtil csvAssetUtil = null;

    public static synchronized CSVAssetUtil getInstance() {
        if (csvAssetUtil == null) {
            csvAssetUtil = new CSVAssetUtil();
        }
        return csvAssetUtil;
    }

    /**
     * The domain of the name (case-insensitive); added when there is none and create is true.
     */
    public Long getDomainId(String domainName, boolean create) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT DOMAINID FROM DomainInfo WHERE LOWER(DOMAINNAME) = LOWER(?)", domainName);
        if (!rows.isEmpty()) {
            // Several rows may match in different case; the first one returned is used.
            return ((Number) rows.get(0)[0]).longValue();
        }
        // With create false, an unknown name answers null, so callers must handle null.
        if (!create) {
            return null;
        }
        // The row goes in through its own DataObject, and DOMAINID is read from that same row
        // after add.
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row domain = new Row("DomainInfo");
        domain.set("DOMAINNAME", domainName);
        dataObject.addRow(domain);
        ResourcesUtil.getInstance().add(dataObject);
        return (Long) domain.get("DOMAINID");
    }
}
