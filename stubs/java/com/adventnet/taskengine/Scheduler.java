// Stand-in for the outside task engine: one instance that, once started, polls the Task_Input rows, runs each
// due enabled row's TaskEngine_Task class with a TaskContext and moves the row to its schedule's next time;
// executeAsynchronously runs a task class once, after a delay in ms, on a named pool.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    public static final int ENABLED = 3;
    public static final int DISABLED = 4;

    private static final Logger logger = Logger.getLogger(Scheduler.class.getName());
    private static Scheduler scheduler = null;

    private final Map<String, ScheduledExecutorService> pools = new ConcurrentHashMap<>();
    private final Set<Long> running = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService poller;
    private ExecutorService scheduledRuns;

    public static synchronized Scheduler getInstance() {
        if (scheduler == null) {
            scheduler = new Scheduler();
        }
        return scheduler;
    }

    /** Starts polling every taskengine.poll.seconds seconds (default 10). */
    public synchronized void start() {
        if (poller != null) {
            return;
        }
        long seconds = Long.getLong("taskengine.poll.seconds", 10L);
        scheduledRuns = Executors.newCachedThreadPool(threads("TaskEngine"));
        poller = Executors.newSingleThreadScheduledExecutor(threads("TaskEnginePoller"));
        poller.scheduleWithFixedDelay(this::runDueTasks, 1, seconds, TimeUnit.SECONDS);
        logger.log(Level.INFO, "Task engine started, polling every {0} s", seconds);
    }

    /** Stops polling; running tasks are told to stop and then abandoned. */
    public synchronized void stop() {
        if (poller != null) {
            poller.shutdownNow();
            scheduledRuns.shutdownNow();
            poller = null;
        }
        for (ScheduledExecutorService pool : pools.values()) {
            pool.shutdownNow();
        }
        pools.clear();
    }

    public void executeAsynchronously(String className, long delay, Object arg1, Object arg2, int retries, Map props, String poolName) {
        TaskContext context = new TaskContext(null, null, className, props);
        pools.computeIfAbsent(poolName, name -> Executors.newScheduledThreadPool(4, threads(name)))
             .schedule(() -> run(className, context), delay, TimeUnit.MILLISECONDS);
    }

    public void setTaskInputAdminStatus(Long instanceId, int status) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("Task_Input");
        query.setUpdateColumn("ADMIN_STATUS", status);
        query.setCriteria(eq("Task_Input", "INSTANCE_ID", instanceId));
        DataAccess.update(query);
    }

    /** Sets the status of the task's Scheduled_Task link and of its Task_Input rows in the named schedule. */
    public void setScheduledTaskAdminStatus(String scheduleName, String taskName, int status) throws Exception {
        Object scheduleId = DataAccess.get("Schedule", eq("Schedule", "SCHEDULE_NAME", scheduleName)).getFirstValue("Schedule", "SCHEDULE_ID");
        Object taskId = DataAccess.get("TaskEngine_Task", eq("TaskEngine_Task", "TASK_NAME", taskName)).getFirstValue("TaskEngine_Task", "TASK_ID");
        for (String table : new String[]{"Scheduled_Task", "Task_Input"}) {
            UpdateQueryImpl query = new UpdateQueryImpl(table);
            query.setUpdateColumn("ADMIN_STATUS", status);
            query.setCriteria(eq(table, "SCHEDULE_ID", scheduleId).and(eq(table, "TASK_ID", taskId)));
            DataAccess.update(query);
        }
    }

    /** Saves the schedule's changed rows and moves its Task_Input rows to the schedule's next time. */
    public void updateSchedule(DataObject scheduleDO) throws Exception {
        DataAccess.update(scheduleDO);
        Iterator it = scheduleDO.getRows("Schedule");
        while (it.hasNext()) {
            Long scheduleId = ((Row) it.next()).getLong("SCHEDULE_ID");
            Timestamp next = nextTime(scheduleId, System.currentTimeMillis() - 1);
            if (next != null) {
                UpdateQueryImpl query = new UpdateQueryImpl("Task_Input");
                query.setUpdateColumn("SCHEDULE_TIME", next);
                query.setCriteria(eq("Task_Input", "SCHEDULE_ID", scheduleId));
                DataAccess.update(query);
            }
        }
    }

    /** One poll: runs the due enabled rows; a row with no time yet gets its schedule's next time. */
    void runDueTasks() {
        try {
            Iterator it = DataAccess.get("Task_Input", eq("Task_Input", "ADMIN_STATUS", ENABLED)).getRows("Task_Input");
            long now = System.currentTimeMillis();
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long instanceId = row.getLong("INSTANCE_ID");
                Timestamp time = (Timestamp) row.get("SCHEDULE_TIME");
                if (time == null) {
                    moveToNextTime(instanceId, row.getLong("SCHEDULE_ID"), now, true);
                } else if (time.getTime() <= now && running.add(instanceId)) {
                    scheduledRuns.submit(() -> runScheduled(row));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Task engine poll failed", e);
        }
    }

    private void runScheduled(Row row) {
        Long instanceId = row.getLong("INSTANCE_ID");
        Long scheduleId = row.getLong("SCHEDULE_ID");
        try {
            Row fresh = DataAccess.get("Task_Input", eq("Task_Input", "INSTANCE_ID", instanceId)).getRow("Task_Input");
            Timestamp time = fresh == null ? null : (Timestamp) fresh.get("SCHEDULE_TIME");
            if (time == null || time.getTime() > System.currentTimeMillis() || !Integer.valueOf(ENABLED).equals(fresh.get("ADMIN_STATUS"))) {
                return;
            }
            DataObject task = DataAccess.get("TaskEngine_Task", eq("TaskEngine_Task", "TASK_ID", row.get("TASK_ID")));
            String scheduleName = (String) DataAccess.get("Schedule", eq("Schedule", "SCHEDULE_ID", scheduleId)).getFirstValue("Schedule", "SCHEDULE_NAME");
            String className = (String) task.getFirstValue("TaskEngine_Task", "CLASS_NAME");
            if (scheduleName != null && className != null) {
                run(className, new TaskContext(instanceId, scheduleName, (String) task.getFirstValue("TaskEngine_Task", "TASK_NAME"), null));
            }
            moveToNextTime(instanceId, scheduleId, System.currentTimeMillis(), false);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Scheduled task " + instanceId + " failed", e);
        } finally {
            running.remove(instanceId);
        }
    }

    private void run(String className, TaskContext context) {
        Task task = null;
        try {
            task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            task.executeTask(context);
        } catch (InterruptedException e) {
            if (task != null) {
                task.stopTask();
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Task " + className + " failed", e);
        }
    }

    /**
     * Sets the row's SCHEDULE_TIME to the first time of its schedule after the given time (onlyIfUnset: unless a time was set
     * meanwhile); a schedule with no further time disables the row.
     */
    private void moveToNextTime(Long instanceId, Long scheduleId, long after, boolean onlyIfUnset) throws Exception {
        Timestamp next = nextTime(scheduleId, after);
        UpdateQueryImpl query = new UpdateQueryImpl("Task_Input");
        if (next == null) {
            query.setUpdateColumn("ADMIN_STATUS", DISABLED);
        } else {
            query.setUpdateColumn("SCHEDULE_TIME", next);
        }
        query.setCriteria(onlyIfUnset ? eq("Task_Input", "INSTANCE_ID", instanceId).and(eq("Task_Input", "SCHEDULE_TIME", null))
                : eq("Task_Input", "INSTANCE_ID", instanceId));
        DataAccess.update(query);
    }

    /** The first time after the given one of a Periodic (START_DATE + k * TIME_PERIOD hours) or Calendar schedule, or null. */
    Timestamp nextTime(Long scheduleId, long after) throws Exception {
        Row periodic = DataAccess.get("Periodic", eq("Periodic", "SCHEDULE_ID", scheduleId)).getRow("Periodic");
        if (periodic != null) {
            long start = ((java.util.Date) periodic.get("START_DATE")).getTime();
            long period = periodic.getLong("TIME_PERIOD") * 3600000L;
            return new Timestamp(start > after ? start : start + ((after - start) / period + 1) * period);
        }
        Row calendar = DataAccess.get("Calendar", eq("Calendar", "SCHEDULE_ID", scheduleId)).getRow("Calendar");
        return calendar == null ? null : CalendarRowConfig.nextTime(calendar, after);
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static java.util.concurrent.ThreadFactory threads(String name) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
