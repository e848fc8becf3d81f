package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Data access of the v3 API, through the persistence layer.
 */
public class DataAccessUtil {

    private static DataAccessUtil dataAccessUtil = null;

    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public DataObject fillGeneratedValues(DataObject dataObject) throws Exception {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    /** Saves all pending changes: new rows inserted, changed rows updated, deleted rows deleted. */
    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }
}
