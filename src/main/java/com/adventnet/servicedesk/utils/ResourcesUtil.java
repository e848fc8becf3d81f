package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Transaction;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;

import java.util.TimeZone;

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

    /**
     * Writes without help-desk scoping: the same as add.
     */
    public ResourcesUtil getPersistenceLite() {
        return this;
    }

    /** The user's locale: the installation's (users have no locale setting here). */
    public java.util.Locale getLocale(Long userId) {
        return java.util.Locale.getDefault();
    }

    /**
     * The program's working folder, &lt;root&gt;bin.
     */
    public static String getUserDir() {
        return SDDataManager.getInstance().getRootDir() + "bin";
    }

    /**
     * Users have no time zone of their own: the server's.
     */
    public String getUserTimeZone(Long userId) {
        return TimeZone.getDefault().getID();
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    /**
     * The class of the task-engine task of that name (TaskEngine_Task.CLASS_NAME).
     */
    public String getTaskClassName(String taskName) throws Exception {
        Criteria criteria = new Criteria(com.adventnet.ds.query.Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
        return (String) get("TaskEngine_Task", criteria).getFirstValue("TaskEngine_Task", "CLASS_NAME");
    }

    /** The locale of a language tag ("en", "en-US", "en_US"); null for none. */
    public java.util.Locale getLocaleFromString(String language) {
        return language == null || language.isEmpty() ? null : java.util.Locale.forLanguageTag(language.replace('_', '-'));
    }
}
