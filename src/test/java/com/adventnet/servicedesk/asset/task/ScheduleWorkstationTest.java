/*
 * Makes the scheduled workstation scan due by moving instance 1's Task_Input time into the past,
 * then waits on the log tables and the next schedule time to see what the run did. One test checks
 * that the excluded device is skipped while the other device is audited. The other holds the
 * compliance running flag, so the run must give up without adding audits.
 */
package com.adventnet.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import java.sql.Timestamp;

import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ScheduleWorkstationTest extends WebTestBase {

    static {
        // Set as the class loads, before any test makes a task due; the loops below give a run up
        // to 20 or 10 seconds.
        System.setProperty("taskengine.poll.seconds", "1");
    }


    @Test
    void scheduledScanAuditsTheWorkstationsAndSkipsTheExcludedOne() throws Exception {
        sql("MERGE INTO DeviceTypes (DEVICETYPEID, DEVICETYPE) KEY (DEVICETYPEID) VALUES (2, 'Linux')");
        sql("INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (700, 'Desktop', 1)");
        // Two workstations are put in state 501 and every other resource is moved to 504, and the
        // log is expected to list ws-linux alone.
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID, COMPONENTID) VALUES (701, 'ws-linux', 501, 700), (702, 'ws-lab', 501, 700)");
        sql("UPDATE Resources SET RESOURCESTATEID = 504 WHERE RESOURCEID NOT IN (701, 702)");
        sql("INSERT INTO DiscoveryDetails (RESOURCEID, DEVICETYPEID) VALUES (701, 2)");
        // The exclusion is given in upper case while the resource is named ws-lab, so the test
        // expects the match to ignore case.
        sql("UPDATE GlobalConfig SET PARAMVALUE = 'WS-LAB' WHERE CATEGORY = 'ScanSettings' AND PARAMETER = 'EXCLUDE_FROM_SCAN'");
        sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'AssetNotification' AND PARAMETER = 'Notify_Audit_Changes'");
        // A schedule time one second in the past makes the task due.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('SECOND', -1, CURRENT_TIMESTAMP) WHERE INSTANCE_ID = 1");
        for (int i = 0; i < 100 && sql("SELECT * FROM SystemLog WHERE MESSAGE LIKE 'Schedule scan audited%'").isEmpty(); i++) {
            Thread.sleep(200);
        }
        assertEquals("Schedule scan audited: [ws-linux]", sql("SELECT MESSAGE FROM SystemLog WHERE MESSAGE LIKE 'Schedule scan audited%'").get(0)[0]);
        Object[] audit = sql("SELECT h.AUDITID, h.AUDITSTATUS, h.SCANTYPE, l.LAST_SUCCESS_AUDITID FROM AuditHistory h JOIN LastAuditInfo l ON l.WORKSTATIONID = h.WORKSTATIONID WHERE h.WORKSTATIONID = 701").get(0);
        assertEquals("Success", audit[1]);
        assertEquals(1L, audit[2]);
        // The last successful audit recorded for the workstation must be the audit just made.
        assertEquals(audit[0], audit[3]);
        Object[] system = sql("SELECT WORKSTATIONNAME, TOTALMEMORY, LASTSCANTIME FROM SystemInfo WHERE WORKSTATIONID = 701").get(0);
        assertEquals("ws-linux", system[0]);
        // Memory must be filled in, and the scan time must fall within the last minute.
        assertTrue((Long) system[1] > 0 && (Long) system[2] > System.currentTimeMillis() - 60000);
        assertTrue(sql("SELECT * FROM AuditHistory WHERE WORKSTATIONID = 702").isEmpty());
        assertEquals("Device excluded during schedule scan: ws-lab", sql("SELECT MESSAGE FROM ErrorLog WHERE MODULE = 'Inventory'").get(0)[0]);
        // Waits up to 10 seconds for the schedule time to move out of the past, then expects the
        // new time to fall at 01:00:00.
        for (int i = 0; i < 50 && ((Timestamp) sql("SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = 1").get(0)[0]).getTime() < System.currentTimeMillis(); i++) {
            Thread.sleep(200);
        }
        assertTrue(((Timestamp) sql("SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = 1").get(0)[0]).toString().endsWith(" 01:00:00.0"));
    }

    @Test
    void noScanWhileComplianceIsCalculated() throws Exception {
        // The private static running flag is set by reflection, so the due run meets a compliance
        // calculation in progress; finally clears it.
        java.lang.reflect.Field field = ComplianceCalculationUtil.class.getDeclaredField("running");
        field.setAccessible(true);
        AtomicBoolean running = (AtomicBoolean) field.get(null);
        // The audit count before the run, compared afterwards to show that no audit was added.
        long audits = (Long) sql("SELECT COUNT(*) FROM AuditHistory").get(0)[0];
        running.set(true);
        try {
            sql("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('SECOND', -1, CURRENT_TIMESTAMP) WHERE INSTANCE_ID = 1");
            // The schedule moving back into the future is taken as the sign that the run has taken
            // place.
            for (int i = 0; i < 50 && ((Timestamp) sql("SELECT SCHEDULE_TIME FROM Task_Input WHERE INSTANCE_ID = 1").get(0)[0]).getTime() < System.currentTimeMillis(); i++) {
                Thread.sleep(200);
            }
        } finally {
            running.set(false);
        }
        // The skipped run logs its cause exactly once.
        assertEquals(1, sql("SELECT * FROM SystemLog WHERE MESSAGE = 'Unable to scan, CAUSE : Schedule compliance is running'").size());
        assertEquals(audits, sql("SELECT COUNT(*) FROM AuditHistory").get(0)[0]);
    }
}
