/*
 * Keeps one lazily created shared instance with two persistence helpers. The first removes
 * backups, deleting each listed id's files on disk before its BackupSchedule row. The second reads
 * the input rows of a named task-engine task through a join on TASK_ID. Both go through
 * ResourcesUtil for every read and write.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Administration helpers: backups and scheduled tasks.
 */
public class AdminUtil {

    private static Logger logger = Logger.getLogger(AdminUtil.class.getName());
    private static AdminUtil adminUtil = null;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized AdminUtil getInstance() {
        if (adminUtil == null) {
            adminUtil = new AdminUtil();
        }
        return adminUtil;
    }

    /**
     * Deletes the backup files and BackupSchedule rows of the comma-separated ids; false when no id
     * is given, one is unknown or a file cannot be deleted.
     */
    public boolean deleteBackup(String backupIds) {
        if (backupIds == null || backupIds.trim().isEmpty()) {
            return false;
        }
        boolean deleted = true;
        try {
            // Each id is trimmed before parsing. A non-numeric id throws, which ends the loop in
            // the catch below and returns false, while ids handled before it stay deleted.
            for (String id : backupIds.split(",")) {
                Criteria criteria = new Criteria(Column.getColumn("BackupSchedule", "BACKUPID"), Long.valueOf(id.trim()), QueryConstants.EQUAL);
                Row row = ResourcesUtil.getInstance().get("BackupSchedule", criteria).getRow("BackupSchedule");
                if (row == null) {
                    deleted = false;
                    continue;
                }
                String path = (String) row.get("BACKUPFILEPATH");
                // BACKUPFILEPATH holds a directory followed by comma-separated file names. For
                // example "/bk/a.zip,b.zip" gives dir "/bk/" and the files a.zip and b.zip. With
                // no separator, dir is empty and the whole path is split.
                String dir = path.substring(0, path.lastIndexOf(File.separator) + 1);
                for (String name : path.substring(dir.length()).split(",")) {
                    File file = new File(dir + name);
                    if (file.exists() && !file.delete()) {
                        deleted = false;
                    }
                }
                // The row is removed even when one of its files could not be; only the returned
                // flag reports that.
                ResourcesUtil.getInstance().delete(criteria);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot delete backups " + backupIds, e);
            return false;
        }
        return deleted;
    }

    /**
     * The Task_Input rows of the task named templateName.
     */
    public DataObject getExistingTask(String templateName) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Task_Input"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        // This is an inner join, so a task with no Task_Input rows yields no rows.
        query.addJoin(new Join("Task_Input", "TaskEngine_Task", new String[]{"TASK_ID"}, new String[]{"TASK_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, QueryConstants.EQUAL));
        return ResourcesUtil.getInstance().get(query);
    }
}
