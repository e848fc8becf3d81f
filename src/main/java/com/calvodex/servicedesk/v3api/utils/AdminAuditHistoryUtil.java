package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the admin audit history: one AdminAuditHistory row per change of a setting (ENTITY =
 * module, OPERATION, ENTITYID, owner and time) with an AdminAuditHistoryDiff row per changed field.
 */
public class AdminAuditHistoryUtil {

    private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

    public static synchronized AdminAuditHistoryUtil getInstance() {
        if (adminAuditHistoryUtil == null) {
            adminAuditHistoryUtil = new AdminAuditHistoryUtil();
        }
        return adminAuditHistoryUtil;
    }

    /**
     * The parameters of an audit entry; currentValue and previousValue name the record.
     */
    public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String currentValue, String previousValue, boolean isNameChange) {
        HashMap<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("operation", operation);
        paraMap.put("module", module);
        paraMap.put("entityId", entityId);
        paraMap.put("currentValue", currentValue);
        paraMap.put("previousValue", previousValue);
        paraMap.put("isNameChange", isNameChange);
        return paraMap;
    }

    /**
     * Audits the given field changes (null or empty: the operation alone). The second argument is
     * the record's name when it is not in paraMap.
     */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, String name, HashMap<String, Object> paraMap) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row historyRow = new Row("AdminAuditHistory");
        historyRow.set("ENTITY", paraMap.get("module"));
        historyRow.set("OPERATION", paraMap.get("operation"));
        historyRow.set("ENTITYID", paraMap.get("entityId"));
        historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        dataObject.addRow(historyRow);
        List<FieldDiff> diffs = new ArrayList<FieldDiff>();
        if (fieldDiffs != null) {
            diffs.addAll(fieldDiffs);
        }
        Object current = paraMap.containsKey("currentValue") ? paraMap.get("currentValue") : name;
        if (!Boolean.FALSE.equals(paraMap.get("isNameChange")) && (current != null || paraMap.get("previousValue") != null)) {
            diffs.add(new FieldDiff("name", paraMap.get("previousValue"), current));
        }
        for (FieldDiff diff : diffs) {
            Row diffRow = new Row("AdminAuditHistoryDiff");
            diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            diffRow.set("COLUMNNAME", diff.getFieldOrColName());
            diffRow.set("PREV_VALUE", diff.getOldValue() == null ? null : String.valueOf(diff.getOldValue()));
            diffRow.set("CURRENT_VALUE", diff.getNewValue() == null ? null : String.valueOf(diff.getNewValue()));
            dataObject.addRow(diffRow);
        }
        ResourcesUtil.getInstance().add(dataObject);
    }

    /**
     * Audits the change between two forms of the same rows: every column whose value differs (a
     * null newDO audits a deletion of oldDO's rows, a null oldDO an addition of newDO's rows).
     */
    public void populateAdminAuditHistory(DataObject newDO, DataObject oldDO, Map<String, Object> paraMap) throws Exception {
        List<FieldDiff> diffs = new ArrayList<FieldDiff>();
        if (newDO != null && oldDO != null) {
            for (String table : ((WritableDataObject) newDO).getTableNames()) {
                Iterator<?> newRows = newDO.getRows(table);
                Iterator<?> oldRows = oldDO.getRows(table);
                while (newRows.hasNext() && oldRows.hasNext()) {
                    Row newRow = (Row) newRows.next();
                    Row oldRow = (Row) oldRows.next();
                    for (Object column : newRow.getColumns()) {
                        Object oldValue = oldRow.get((String) column);
                        Object newValue = newRow.get((String) column);
                        if (!Objects.equals(String.valueOf(oldValue), String.valueOf(newValue))) {
                            diffs.add(new FieldDiff(((String) column).toLowerCase(), oldValue, newValue));
                        }
                    }
                }
            }
        }
        populateAdminAuditHistory(diffs, (String) null, new HashMap<String, Object>(paraMap));
    }

    /**
     * The changes between the rows of two forms of settings kept outside the entities. The
     * mapping names, per table, the rows (identifiers: column to key value) and the columns to
     * compare (targets: column to the field name audited). A missing DataObject or row counts as
     * empty.
     */
    public static ArrayList<FieldDiff> getFieldDiffForNonEntities(DataObject oldDO, DataObject newDO, JSONObject historyMapping) throws Exception {
        ArrayList<FieldDiff> diffs = new ArrayList<FieldDiff>();
        for (String table : historyMapping.keySet()) {
            JSONArray mappings = historyMapping.getJSONArray(table);
            for (int i = 0; i < mappings.length(); i++) {
                JSONObject identifiers = mappings.getJSONObject(i).getJSONObject("identifiers");
                JSONObject targets = mappings.getJSONObject(i).getJSONObject("targets");
                Row oldRow = findRow(oldDO, table, identifiers);
                Row newRow = findRow(newDO, table, identifiers);
                for (String column : targets.keySet()) {
                    Object oldValue = oldRow == null ? null : oldRow.get(column);
                    Object newValue = newRow == null ? null : newRow.get(column);
                    if (!Objects.equals(oldValue == null ? null : String.valueOf(oldValue), newValue == null ? null : String.valueOf(newValue))) {
                        diffs.add(new FieldDiff(targets.getString(column), oldValue, newValue));
                    }
                }
            }
        }
        return diffs;
    }

    private static Row findRow(DataObject dataObject, String table, JSONObject identifiers) throws Exception {
        if (dataObject == null) {
            return null;
        }
        rows:
        for (Iterator<?> rows = dataObject.getRows(table); rows.hasNext();) {
            Row row = (Row) rows.next();
            for (String column : identifiers.keySet()) {
                if (!String.valueOf(row.get(column)).equals(String.valueOf(identifiers.get(column)))) {
                    continue rows;
                }
            }
            return row;
        }
        return null;
    }
}
