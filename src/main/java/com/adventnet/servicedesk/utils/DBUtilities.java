package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

/**
 * Single-value reads.
 */
public class DBUtilities {

    private static DBUtilities dbUtilities = null;

    public static synchronized DBUtilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    /**
     * The column's value in the first row of the table that matches, or null.
     */
    public Object getResultObject(String tableName, Criteria criteria, String column) throws Exception {
        return ResourcesUtil.getInstance().get(tableName, criteria).getFirstValue(tableName, column);
    }

    /** Deletes the rows that match, from the criteria's table. */
    public void deleteRecord(Criteria criteria) throws Exception {
        ResourcesUtil.getInstance().delete(criteria);
    }

    /** The rows of the table that match. */
    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        return ResourcesUtil.getInstance().get(tableName, criteria);
    }
}
