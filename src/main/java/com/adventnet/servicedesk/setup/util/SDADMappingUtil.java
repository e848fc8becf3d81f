package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.Properties;

/**
 * Which Active Directory attribute fills which user field (table SDADFieldMap: the rows of the
 * domain, else the default rows with no domain).
 */
public class SDADMappingUtil {

    private static SDADMappingUtil mappingUtil = null;

    public static synchronized SDADMappingUtil getInstance() {
        if (mappingUtil == null) {
            mappingUtil = new SDADMappingUtil();
        }
        return mappingUtil;
    }

    /** User field name (as the v3 API names it) to directory attribute name. */
    public Properties getSDADMapping(String domainName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDADFieldMap", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false);
        Iterator<?> rows = ResourcesUtil.getInstance().get("SDADFieldMap", criteria).getRows("SDADFieldMap");
        if (!rows.hasNext()) {
            rows = ResourcesUtil.getInstance().get("SDADFieldMap", new Criteria(Column.getColumn("SDADFieldMap", "DOMAINNAME"), null, QueryConstants.EQUAL)).getRows("SDADFieldMap");
        }
        Properties mapping = new Properties();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            mapping.setProperty((String) row.get("SDFIELDNAME"), (String) row.get("ADFIELDNAME"));
        }
        return mapping;
    }
}
