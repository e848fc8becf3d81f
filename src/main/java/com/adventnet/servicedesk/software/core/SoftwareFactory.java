/*
 * Validates and applies batch changes to software: installations on workstations, category, type
 * and suite membership. Each method checks the ids it refers to, then runs its statements through
 * SoftwareUtil.inTransaction, so a failure partway rolls back the whole batch when no transaction
 * was already active. Bad input is reported two ways: mustExist and checks inside a transaction
 * throw, while updateSoftwareType and addToSuiteSoftware answer a FAILURE result. Adding
 * installations clears the stored compliance so that it is calculated again.
 */
package com.adventnet.servicedesk.software.core;

import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.form.SoftwareHomeForm;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.util.Arrays;

/**
 * Changes to software: installations, category, type and suites.
 */
public class SoftwareFactory {

    /**
     * The table and column are pasted into the SQL, and every caller here passes literal names;
     * only the id is bound. A null id throws without querying.
     */
    private static void mustExist(String table, String column, Long id, String what) throws Exception {
        if (id == null || SoftwareUtil.query("SELECT 1 FROM " + table + " WHERE " + column + " = ?", id).isEmpty()) {
            throw new Exception("No " + what + " with the id " + id);
        }
    }

    /**
     * Builds the object that the status-returning methods answer; the message is null on success.
     */
    private static DataTransferObject result(int statusCode, String message) {
        DataTransferObject dto = new DataTransferObject();
        dto.statusCode = statusCode;
        dto.message = message;
        return dto;
    }

    /**
     * Adds an installation of each software on each workstation (kept when there is one), all or none.
     */
    public void addSoftwareInstallation(Long[] workstationIds, Long[] softwareIds, Long userId) throws Exception {
        // Throws before the transaction starts, so no row is touched when no workstation is given.
        if (workstationIds == null || workstationIds.length == 0) {
            throw new Exception("No workstation is selected");
        }
        SoftwareUtil.inTransaction(() -> {
            for (Long softwareId : softwareIds) {
                mustExist("SoftwareList", "SOFTWAREID", softwareId, "software");
                for (Long workstationId : workstationIds) {
                    mustExist("Resources", "RESOURCEID", workstationId, "workstation");
                    // An existing software and workstation pair is kept as it is, so repeating the
                    // call adds no second installation.
                    if (SoftwareUtil.query("SELECT 1 FROM SoftwareInfo WHERE SOFTWAREID = ? AND WORKSTATIONID = ?", softwareId, workstationId).isEmpty()) {
                        SoftwareUtil.execute("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID, ADDEDBY) VALUES (?, ?, ?)", softwareId, workstationId, userId);
                    }
                }
                // Runs once for each software after all its workstations. It nulls
                // COMPLIANCETYPEID, so the software shows up in getModifiedSoftwareList and
                // SoftwareRepository computes its compliance anew.
                SoftwareUtil.complianceChanged(softwareId);
            }
            return null;
        });
    }

    public void updateSoftwareCategory(Long[] softwareIds, Long categoryId) throws Exception {
        // Only the category is checked, and outside the transaction; an unknown software id just
        // updates no row.
        mustExist("SoftwareCategory", "SWCATEGORYID", categoryId, "software category");
        SoftwareUtil.inTransaction(() -> {
            for (Long softwareId : softwareIds) {
                SoftwareUtil.execute("UPDATE SoftwareList SET SWCATEGORYID = ? WHERE SOFTWAREID = ?", categoryId, softwareId);
            }
            return null;
        });
    }

    public DataTransferObject updateSoftwareType(Long typeId, Long[] softwareIds) throws Exception {
        // A null type, a null list or an unknown type answers FAILURE instead of throwing. An
        // empty array passes and succeeds with no update.
        if (typeId == null || softwareIds == null || SoftwareUtil.query("SELECT 1 FROM SoftwareType WHERE SWTYPEID = ?", typeId).isEmpty()) {
            return result(SoftwareConstants.FAILURE, "No software type with the id " + typeId);
        }
        SoftwareUtil.inTransaction(() -> {
            for (Long softwareId : softwareIds) {
                // A new type also nulls COMPLIANCETYPEID, marking the compliance for
                // recalculation.
                SoftwareUtil.execute("UPDATE SoftwareList SET SWTYPEID = ?, COMPLIANCETYPEID = NULL WHERE SOFTWAREID = ?", typeId, softwareId);
            }
            return null;
        });
        return result(SoftwareConstants.SUCCESS, null);
    }

    /**
     * Makes the form's suiteId a suite holding the form's software; a suite cannot hold a suite.
     */
    public DataTransferObject addToSuiteSoftware(SoftwareHomeForm form) throws Exception {
        Long suiteId = form.getSuiteId();
        Long[] softwareIds = form.getSoftwareId();
        if (suiteId == null || softwareIds == null || softwareIds.length == 0) {
            return result(SoftwareConstants.FAILURE, "Select a suite and the software to add to it");
        }
        // contains compares with Long.equals, so it catches the same value even in a different
        // Long object.
        if (Arrays.asList(softwareIds).contains(suiteId)) {
            return result(SoftwareConstants.FAILURE, "A suite cannot hold itself");
        }
        // An unknown suite throws here rather than answering FAILURE.
        mustExist("SoftwareList", "SOFTWAREID", suiteId, "software");
        SoftwareUtil.inTransaction(() -> {
            // Checked inside the transaction, before ISSUITE is set. A throw here or at the member
            // check below rolls back the ISSUITE update as well.
            if (!SoftwareUtil.query("SELECT 1 FROM SuiteSoftware WHERE SOFTWAREID = ?", suiteId).isEmpty()) {
                throw new Exception("The software " + suiteId + " is held by a suite and cannot be a suite");
            }
            SoftwareUtil.execute("UPDATE SoftwareList SET ISSUITE = TRUE WHERE SOFTWAREID = ?", suiteId);
            for (Long softwareId : softwareIds) {
                mustExist("SoftwareList", "SOFTWAREID", softwareId, "software");
                if (!SoftwareUtil.query("SELECT 1 FROM SoftwareList WHERE SOFTWAREID = ? AND ISSUITE = TRUE", softwareId).isEmpty()) {
                    throw new Exception("A suite cannot hold the suite " + softwareId);
                }
                // MERGE keyed on both columns keeps one row for each pair, so adding the same
                // software twice stores it once.
                SoftwareUtil.execute("MERGE INTO SuiteSoftware (SUITEID, SOFTWAREID) KEY (SUITEID, SOFTWAREID) VALUES (?, ?)", suiteId, softwareId);
            }
            return null;
        });
        return result(SoftwareConstants.SUCCESS, null);
    }
}
