/*
 * Reads, changes and adds installation settings stored as GlobalConfig rows, each found by an
 * equality match on CATEGORY and PARAMETER that getCriteria builds. Reads answer the first
 * matching row's PARAMVALUE; writes go either through an update query or through a fetched
 * DataObject saved back.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataObject;

/**
 * Reads the installation's settings: GlobalConfig rows keyed by (CATEGORY, PARAMETER).
 */
public class GlobalConfigUtil {

    private static GlobalConfigUtil globalConfigUtil = null;

    public static synchronized GlobalConfigUtil getInstance() {
        if (globalConfigUtil == null) {
            globalConfigUtil = new GlobalConfigUtil();
        }
        return globalConfigUtil;
    }

    /**
     * Takes the parameter first and the category second, as every method here does;
     * ServiceDeskUtil.addOrUpdateGlobalConfig takes the category first and swaps them when it
     * calls in.
     */
    static Criteria getCriteria(String parameter, String category) {
        return new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
    }

    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().get("GlobalConfig", getCriteria(parameter, category));
        return (String) dataObject.getFirstValue("GlobalConfig", "PARAMVALUE");
    }

    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws Exception {
        String value = getGlobalConfigValue(parameter, category);
        // A row whose PARAMVALUE is null gets the default just as a missing row does; for example,
        // with no TFA/sms row and a default of "false", the answer is "false".
        return (value == null) ? defaultValue : value;
    }

    /**
     * Changes the value of an existing setting.
     */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
        // Changes only rows that already match; when none exists, nothing is written and no error
        // is raised.
        UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
        query.setUpdateColumn("PARAMVALUE", value);
        query.setCriteria(getCriteria(parameter, category));
        ResourcesUtil.getInstance().update(query);
    }

    /**
     * Changes the setting, or adds it when it is missing.
     */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().get("GlobalConfig", getCriteria(parameter, category));
        Row row = dataObject.getRow("GlobalConfig");
        // With no matching row, a new one is built with all three columns; otherwise only
        // PARAMVALUE changes.
        if (row == null) {
            row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dataObject.addRow(row);
        } else {
            row.set("PARAMVALUE", value);
            dataObject.updateRow(row);
        }
        // A single write saves whichever change was made to the fetched DataObject.
        ResourcesUtil.getInstance().update(dataObject);
    }
}
