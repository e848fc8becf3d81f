/*
 * Runs as one task per workstation of a scan pass, with all tasks of the pass sharing an audit
 * token. Each task marks itself running, scans the workstation by name, records the audit and may
 * add the name to the pass's notification list. The task flagged LAST_WS_TO_SCAN then waits for
 * the others, logs the list and drops it. MDHThreadLocal is loaded before database work and
 * cleared on every exit.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.agent.ScanAgent;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scans the one workstation its context names (HELPDESKID, WORKSTATIONID, AUDIT_TOKEN) and records
 * the audit: an AuditHistory row of the "Schedule Scan" type, LastAuditInfo, the scanned facts and
 * scan time in SystemInfo, and the workstation in its pass's audit list. The pass's last scan
 * (LAST_WS_TO_SCAN) waits for the others, logs the notification and ends the audit list.
 */
public class ScanWorkstation implements Task {

    private Logger logger = Logger.getLogger(ScanWorkstation.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        Long wsId = (Long) context.getUserProperty("WORKSTATIONID");
        String token = (String) context.getUserProperty("AUDIT_TOKEN");
        // This is the prefix shared by all scans of the pass. For example, token t1 and
        // workstation 5 give "ScanWorkstation-t1-5", and the last task waits on the prefix alone.
        String running = "ScanWorkstation-" + token + "-";
        // Registered before the try so the finally below always removes it, even when the scan or
        // the recording throws.
        CommonAssetUtil.getInstance().addRunningScanDetail(running + wsId, new Date().toString());
        try {
            MDHThreadLocal.loadHelpdeskDetails((Long) context.getUserProperty("HELPDESKID"));
            String name = (String) DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, QueryConstants.EQUAL), "RESOURCENAME");
            Map<String, Object> scan = null;
            String comments;
            // A scan failure is caught here so the audit is still written, with scan left null,
            // which record treats as Failed.
            try {
                scan = ScanAgent.scan(name);
                comments = "Scanned " + name + ": " + scan;
            } catch (Exception e) {
                comments = "Scan of " + name + " failed: " + e.getMessage();
            }
            record(wsId, name, scan, comments);
            ServiceDeskUtil util = ServiceDeskUtil.getInstance();
            // The name goes into the list only if at least one of the three notifications is
            // switched on; otherwise no list is made for the token.
            if (util.getAssetNotification("Notify_SW_Under_Compliance") || util.getAssetNotification("Notify_Audit_Changes") || util.getAssetNotification("Notify_Prohibited_Software")) {
                AssetNotificationUtil.getInstance().addToAuditList(token, name);
            }
        } catch (Exception e) {
            // Lookup or recording failures are only logged, so the final step below still runs and
            // the pass can finish.
            logger.log(Level.SEVERE, "Scan of workstation " + wsId + " failed", e);
        } finally {
            CommonAssetUtil.getInstance().removeRunningScanDetail(running + wsId);
        }
        try {
            // The property must be the String "true"; any other value or type skips the wait.
            if ("true".equals(context.getUserProperty("LAST_WS_TO_SCAN"))) {
                try {
                    // Makes at most 600 checks one second apart, about ten minutes, after which
                    // the notification goes out even if scans are still running.
                    for (int i = 0; i < 600 && CommonAssetUtil.getInstance().isOtherChildThreadRunning(running); i++) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, but the list is still logged and removed
                    // below.
                    logger.log(Level.INFO, "Interrupted while waiting for the other scans of {0}", token);
                }
                // removeAuditList both returns and discards the list, so it is logged once. It is
                // null when no scan of the pass added to it.
                ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Schedule scan", "Schedule scan audited: " + AssetNotificationUtil.getInstance().removeAuditList(token), token, 2, 4);
            }
        } finally {
            // Cleared on every path so the helpdesk details loaded above do not stay on this
            // thread.
            MDHThreadLocal.remove();
        }
    }

    /**
     * Adds the audit and points LastAuditInfo and SystemInfo at it (a failed scan keeps the last
     * successful audit).
     */
    private void record(Long wsId, String name, Map<String, Object> scan, String comments) throws Exception {
        ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
        long now = System.currentTimeMillis();
        DataObject audit = resourcesUtil.constructDataObject();
        Row history = new Row("AuditHistory");
        history.set("WORKSTATIONID", wsId);
        history.set("SCANTYPE", resourcesUtil.get("DiscoveryTypeConstants", new Criteria(Column.getColumn("DiscoveryTypeConstants", "TYPENAME"), "Schedule Scan", QueryConstants.EQUAL)).getFirstValue("DiscoveryTypeConstants", "TYPEID"));
        history.set("AUDITSTATUS", scan == null ? "Failed" : "Success");
        history.set("COMMENTS", comments);
        history.set("AUDITTIME", now);
        audit.addRow(history);
        // The history row is added first so its AUDITID can be copied into LastAuditInfo below.
        resourcesUtil.add(audit);

        DataObject last = resourcesUtil.get("LastAuditInfo", new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        Row lastRow = last.getRow("LastAuditInfo");
        boolean isNew = lastRow == null;
        lastRow = isNew ? new Row("LastAuditInfo") : lastRow;
        lastRow.set("WORKSTATIONID", wsId);
        lastRow.set("LAST_AUDITID", history.get("AUDITID"));
        if (scan != null) {
            lastRow.set("LAST_SUCCESS_AUDITID", history.get("AUDITID"));
        }
        save(last, lastRow, isNew);
        // A failed scan stops here, leaving SystemInfo with the facts and LASTSCANTIME of the last
        // successful scan.
        if (scan == null) {
            return;
        }
        DataObject system = resourcesUtil.get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));
        Row systemRow = system.getRow("SystemInfo");
        isNew = systemRow == null;
        systemRow = isNew ? new Row("SystemInfo") : systemRow;
        systemRow.set("WORKSTATIONID", wsId);
        systemRow.set("WORKSTATIONNAME", name);
        systemRow.set("OSNAME", scan.get("OSNAME"));
        systemRow.set("OSVERSION", scan.get("OSVERSION"));
        systemRow.set("TOTALMEMORY", scan.get("TOTALMEMORY"));
        systemRow.set("PROCESSORCOUNT", scan.get("PROCESSORCOUNT"));
        systemRow.set("LASTSCANTIME", now);
        save(system, systemRow, isNew);
    }

    /**
     * A new row is added, or an existing one is marked updated, in the same DataObject; then one
     * update call writes either case.
     */
    private static void save(DataObject dataObject, Row row, boolean isNew) throws Exception {
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        ResourcesUtil.getInstance().update(dataObject);
    }

    @Override
    public void stopTask() {
    }
}
