/*
 * Answers questions about the installation's custom modules by querying the CustomModule table:
 * which modules pass a test, which have pre/post hooks, whether a module has a rule kind on, and
 * which configuration modules are active. Each query loads its rows afresh through getModuleRows,
 * so results reflect the database at the moment of the call. getCustomTemplateId reads
 * CustomTemplate instead.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The custom modules of the installation (table CustomModule; GlobalConfig Modules/CustomModules
 * switches the feature on).
 */
public class CustomModuleUtil {

    public static boolean isCustomModuleEnabled() {
        return ServiceDeskUtil.getInstance().isModuleEnabled("CustomModules");
    }

    /**
     * Copies the matching rows into a list so callers can use a for-each loop.
     * getModuleListByPredicate passes a null criteria to load without a filter. No match gives an
     * empty list.
     */
    private static List<Row> getModuleRows(Criteria criteria) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        for (Iterator<?> it = DataAccessUtil.getInstance().get("CustomModule", criteria).getRows("CustomModule"); it.hasNext();) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    /**
     * Builds an SDModuleDetail for every row and keeps, in row order, those the predicate accepts.
     * The predicate must not be null.
     */
    public static List<SDModuleDetail> getModuleListByPredicate(Predicate<SDModuleDetail> predicate) throws Exception {
        List<SDModuleDetail> modules = new ArrayList<SDModuleDetail>();
        for (Row row : getModuleRows(null)) {
            SDModuleDetail module = new SDModuleDetail(row);
            if (predicate.test(module)) {
                modules.add(module);
            }
        }
        return modules;
    }

    /**
     * Names of the modules whose pre/post hooks are on.
     */
    public static Collection<String> getModulesWithPrePostHooksEnabled() throws Exception {
        List<String> names = new ArrayList<String>();
        // The filter on PREPOSTHOOKS runs in the query, so only rows where it is true are loaded.
        for (Row row : getModuleRows(new Criteria(Column.getColumn("CustomModule", "PREPOSTHOOKS"), Boolean.TRUE, QueryConstants.EQUAL))) {
            names.add((String) row.get("NAME"));
        }
        return names;
    }

    /**
     * Whether the module has the rule kind on; ruleType BUSINESS_RULES or CUSTOM_TRIGGER (a column of CustomModule).
     */
    public static boolean isCustomModuleRuleConfigEnabled(String moduleName, String ruleType) throws Exception {
        // Only the first row with this name counts, because the loop returns on its first pass. A
        // name with no row gives false.
        for (Row row : getModuleRows(new Criteria(Column.getColumn("CustomModule", "NAME"), moduleName, QueryConstants.EQUAL))) {
            // The rule column must hold Boolean.TRUE; null or any other value reads as off.
            return Boolean.TRUE.equals(row.get(ruleType));
        }
        return false;
    }

    /**
     * The active configuration modules, listed in the admin home.
     */
    public static List<SDModuleDetail> getCustomConfigurations() throws Exception {
        // Both conditions must hold: the entity type is CONFIGURATION, compared by identity, and
        // the module is active.
        return getModuleListByPredicate(m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION && m.isActive());
    }

    /** The template of the module's additional fields (CustomTemplate.TEMPLATEID), or null. */
    public static Long getCustomTemplateId(String moduleName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CustomTemplate", "MODULE"), moduleName, QueryConstants.EQUAL, false);
        // Takes TEMPLATEID from the first matching row. The cast expects the column to hold a
        // Long.
        return (Long) DataAccessUtil.getInstance().get("CustomTemplate", criteria).getFirstValue("CustomTemplate", "TEMPLATEID");
    }
}
