/*
 * Turns a JSON description of a change into one row of LuceneIndexQueue and stores it through
 * ResourcesUtil. The singleton holds no state of its own, so each call adds an independent row.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import org.json.JSONObject;

/**
 * The search index queue: records ({primary_key_id, operation insert/delete, module[,
 * helpdesk_id]}) wait in the table LuceneIndexQueue for the indexer.
 */
public class LuceneIndexUtil {

    private static LuceneIndexUtil util = null;

    public static synchronized LuceneIndexUtil getInstance() {
        if (util == null) {
            util = new LuceneIndexUtil();
        }
        return util;
    }

    public void addRecordForIndexing(JSONObject record) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("LuceneIndexQueue");
        // opt gives null for a missing primary_key_id, while optString on the next two lines gives
        // an empty string, so a missing operation or module is stored as "" rather than null.
        row.set("PRIMARY_KEY_ID", record.opt("primary_key_id"));
        row.set("OPERATION", record.optString("operation"));
        row.set("MODULE", record.optString("module"));
        // isNull is true both for an absent key and for JSONObject.NULL, so neither case puts the
        // JSON null object into the row.
        row.set("HELPDESK_ID", record.isNull("helpdesk_id") ? null : record.opt("helpdesk_id"));
        row.set("ADDEDTIME", System.currentTimeMillis());
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }
}
