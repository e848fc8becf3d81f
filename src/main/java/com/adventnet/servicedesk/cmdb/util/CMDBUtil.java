package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * History of configuration items (users among them): CIHistory rows (operation 1 add, 2 edit,
 * 3 delete) with the changed columns in CIHistoryDiff.
 */
public class CMDBUtil {

    private static CMDBUtil cmdbUtil = null;

    public static synchronized CMDBUtil getInstance() {
        if (cmdbUtil == null) {
            cmdbUtil = new CMDBUtil();
        }
        return cmdbUtil;
    }

    private Row historyRow(Object ciId, String table, int operation, Long time, String mode, String description) throws Exception {
        Row row = new Row("CIHistory");
        row.set("CIID", ciId);
        row.set("TABLENAME", table);
        row.set("OPERATION", operation);
        row.set("OPERATIONTIME", time == null ? System.currentTimeMillis() : time);
        row.set("OPERATIONMODE", mode);
        row.set("DESCRIPTION", description);
        row.set("OPERATOR", ServiceDeskUtil.getInstance().getUserId());
        return row;
    }

    /** The history rows of a new item, in a new DataObject (saved by the caller). */
    public DataObject handleCIHistoryForCIAdd(AddCIForm form, Object id, String editMode, String name) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        dobj.addRow(historyRow(id, null, 1, null, form.getOperationMode(), name));
        return dobj;
    }

    /**
     * Adds to newdo one edit history row with a diff row per changed column (TABLE.COLUMN) of the
     * rows newdo shares with olddo, and of its new rows. The item is the first row's key.
     */
    public void insertCIHistoryInfo(DataObject newdo, AddCIForm form, DataObject olddo, boolean isEdit) throws Exception {
        List<String> tables = ((WritableDataObject) newdo).getTableNames();
        if (tables.isEmpty()) {
            return;
        }
        Row first = newdo.getFirstRow(tables.get(0));
        Object ciId = first.get((String) first.getPKColumns().get(0));
        List<Row> diffs = new ArrayList<Row>();
        for (String table : tables) {
            for (Iterator<?> it = newdo.getRows(table); it.hasNext();) {
                Row row = (Row) it.next();
                Row old = findByKey(olddo, row);
                for (Object column : row.getColumns()) {
                    Object now = row.get((String) column);
                    Object before = old == null ? null : old.get((String) column);
                    if (!String.valueOf(now).equals(String.valueOf(before)) && !(old == null && now == null)) {
                        Row diff = new Row("CIHistoryDiff");
                        diff.set("COLUMNNAME", table + "." + column);
                        diff.set("PREV_VALUE", before == null ? null : before.toString());
                        diff.set("CURRENT_VALUE", now == null ? null : now.toString());
                        diffs.add(diff);
                    }
                }
            }
        }
        if (diffs.isEmpty()) {
            return;
        }
        Row history = historyRow(ciId, tables.get(0), isEdit ? 2 : 1, null, form.getOperationMode(), null);
        newdo.addRow(history);
        for (Row diff : diffs) {
            diff.set("HISTORYID", history.get("HISTORYID"));
            newdo.addRow(diff);
        }
    }

    private static Row findByKey(DataObject dobj, Row row) throws Exception {
        if (row.getPKColumns().isEmpty()) {
            return null;
        }
        Row template = new Row(row.getTableName());
        for (Object column : row.getPKColumns()) {
            template.set((String) column, row.get((String) column));
        }
        return dobj.findRow(template);
    }

    /** Saves one history row of an item: descriptions joined, operation 1 add, 2 edit, 3 delete. */
    public void handleAddDeleteCIhistory(Object unused1, Object unused2, Long ciId, String table, int operation, Long time, ArrayList descriptions, Object unused3) throws Exception {
        String mode = "manual";
        List<String> texts = new ArrayList<String>();
        for (Object description : descriptions) {
            if ("sdp.history.manual".equals(description)) {
                mode = "manual";
            } else {
                texts.add(String.valueOf(description));
            }
        }
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        dobj.addRow(historyRow(ciId, table, operation, time, mode, String.join(", ", texts)));
        ResourcesUtil.getInstance().add(dobj);
    }
}
