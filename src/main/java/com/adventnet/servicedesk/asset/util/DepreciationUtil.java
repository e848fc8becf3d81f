package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.TreeMap;

/**
 * The depreciation settings of assets (ResourceDepreciation) and of products
 * (ComponentDepreciation): DEPRECIATIONTYPE, USEFULLIFE (years), SALVAGEVALUE.
 */
public class DepreciationUtil {

    public DataObject getResourceDepreciationInfo(Long resourceId) throws Exception {
        return ResourcesUtil.getInstance().get("ResourceDepreciation", new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
    }

    /** The asset's own settings by column name, empty when it has none. */
    public TreeMap<String, String> getResourceDepreciationInfoAsTreeMap(Long resourceId) throws Exception {
        return asMap(getResourceDepreciationInfo(resourceId), "ResourceDepreciation");
    }

    /** The product's settings by column name, empty when it has none. */
    public TreeMap<String, String> getComponentDepreciationInfoAsTreeMap(Long componentId) throws Exception {
        return asMap(ResourcesUtil.getInstance().get("ComponentDepreciation", new Criteria(Column.getColumn("ComponentDepreciation", "COMPONENTID"), componentId, QueryConstants.EQUAL)), "ComponentDepreciation");
    }

    private static TreeMap<String, String> asMap(DataObject dobj, String table) throws Exception {
        TreeMap<String, String> toReturn = new TreeMap<String, String>();
        Row row = dobj.containsTable(table) ? dobj.getFirstRow(table) : null;
        for (String column : row == null ? new String[0] : new String[] {"DEPRECIATIONTYPE", "USEFULLIFE", "SALVAGEVALUE"}) {
            if (row.get(column) != null) {
                toReturn.put(column, String.valueOf(row.get(column)));
            }
        }
        return toReturn;
    }

    /** The product of the asset. */
    public Long getComponentId(Long resourceId) throws Exception {
        Object value = AssetUtil.firstValue("SELECT COMPONENTID FROM Resources WHERE RESOURCEID = ?", resourceId);
        return value == null ? null : ((Number) value).longValue();
    }
}
