package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Transaction;

import javax.servlet.http.HttpServletRequest;

/**
 * The persistence entry point of the application: reads and writes DataObjects through the
 * persistence layer, and hands out the resource bundle of a request.
 */
public class ResourcesUtil {

    private static ResourcesUtil resourcesUtil = null;

    protected ResourcesUtil() {
    }

    public static synchronized ResourcesUtil getInstance() {
        if (resourcesUtil == null) {
            resourcesUtil = new ResourcesUtil();
        }
        return resourcesUtil;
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

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public void update(UpdateQuery query) throws Exception {
        DataAccess.update(query);
    }

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    /**
     * The transaction bound to the calling thread.
     */
    public Transaction getUserTransaction() {
        return DataAccess.getTransaction();
    }

    public SDResourceBundle getResourceBundle(HttpServletRequest request) {
        return new SDResourceBundle(request);
    }
}
