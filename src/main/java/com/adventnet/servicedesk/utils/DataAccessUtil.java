package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Data access for the asset and setup code, through the persistence layer.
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

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public DataObject fillGeneratedValues(DataObject dataObject) throws Exception {
        return DataAccess.fillGeneratedValues(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public void update(UpdateQuery query) throws Exception {
        DataAccess.update(query);
    }
}
