/*
 * Both public methods pass the caller's Hashtable to schedule together with a fixed task name.
 * schedule finds that task's id in TaskEngine_Task and builds one DataObject holding a Schedule, a
 * Periodic, a Scheduled_Task and a Task_Input row that share SCHEDULE_ID. It stores them with a
 * single add and then logs the schedule name and the first run time.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers schedules with the task engine.
 */
public class CalendarScheduler {

    private static Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

    /**
     * Adds the periodic schedule (keys schedule_name, schedule_interval in hours, START_DATE) that
     * runs the backup task, first at START_DATE.
     */
    public static void HandleBackupScheduling(Hashtable hash) throws Exception {
        // For example, schedule_name nightly, schedule_interval 24 and a START_DATE give a
        // Schedule row named nightly and a Periodic row with TIME_PERIOD 24 that starts at that
        // date.
        schedule(hash, "ScheduledBackupTask");
    }

    /**
     * Adds the periodic schedule (keys as above) that runs the remote site server's push of its asset
     * data to the central server, first at START_DATE.
     */
    public static void handleDistributedScanScheduling(Hashtable hash) throws Exception {
        schedule(hash, "RemoteDataPushTask");
    }

    private static void schedule(Hashtable hash, String taskName) throws Exception {
        // The casts throw ClassCastException when the keys hold other types. A missing key gives
        // null, which is stored as it is.
        String scheduleName = (String) hash.get("schedule_name");
        Timestamp startDate = (Timestamp) hash.get("START_DATE");
        Criteria task = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
        Object taskId = ResourcesUtil.getInstance().get("TaskEngine_Task", task).getFirstValue("TaskEngine_Task", "TASK_ID");

        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", scheduleName);
        dataObject.addRow(schedule);
        Row periodic = new Row("Periodic");
        // The child rows copy SCHEDULE_ID from the Schedule row before anything is stored. That
        // row must therefore be built first, and each link takes whatever value the row holds at
        // this point.
        periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        periodic.set("TIME_PERIOD", hash.get("schedule_interval"));
        periodic.set("START_DATE", startDate);
        dataObject.addRow(periodic);
        Row scheduledTask = new Row("Scheduled_Task");
        scheduledTask.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        scheduledTask.set("TASK_ID", taskId);
        dataObject.addRow(scheduledTask);
        Row taskInput = new Row("Task_Input");
        taskInput.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        taskInput.set("TASK_ID", taskId);
        taskInput.set("SCHEDULE_TIME", startDate);
        // Written as enabled from the start.
        taskInput.set("ADMIN_STATUS", Scheduler.ENABLED);
        dataObject.addRow(taskInput);
        ResourcesUtil.getInstance().add(dataObject);
        logger.log(Level.INFO, "Schedule {0} registered, first run at {1}", new Object[]{scheduleName, startDate});
    }
}
