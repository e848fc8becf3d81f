/*
 * Runs as a task-engine task that reads the CentralDataInfo rows marked Received. It hands each
 * file, under the root directory's remotedata folder, to ExportImportUtil.importDevices along with
 * its site. It then writes the outcome back through updateCentralDataStatus.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.ExportImportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On the central server: imports the pushed data that is "Received" (CentralDataInfo), each into its
 * site, and records the outcome: "Imported", "Partially Imported" (with what failed) or "FAILED".
 */
public class CentralDataProcessorTask implements Task {

    private static Logger logger = Logger.getLogger(CentralDataProcessorTask.class.getName());

    /**
     * Synchronized on this instance, so a second run on it starts only after the first has set its
     * rows' statuses.
     */
    @Override
    public synchronized void executeTask(TaskContext context) {
        try {
            Criteria received = new Criteria(Column.getColumn("CentralDataInfo", "IMPORTSTATUS"), "Received", QueryConstants.EQUAL);
            for (Iterator it = ResourcesUtil.getInstance().get("CentralDataInfo", received).getRows("CentralDataInfo"); it.hasNext();) {
                Row row = (Row) it.next();
                ExportImportUtil util = ExportImportUtil.getInstance();
                // The row is marked Processing before importing, so a later run's Received query
                // no longer picks it up.
                util.updateCentralDataStatus(row, "Processing", null);
                try {
                    Object siteId = row.get("SITEID");
                    String failed = util.importDevices(SDDataManager.getInstance().getRootDir() + "remotedata" + File.separator + row.get("DATA"), siteId == null ? null : siteId.toString());
                    // An empty failure text means Imported. Anything else, including null, gives
                    // Partially Imported with that text.
                    util.updateCentralDataStatus(row, "".equals(failed) ? "Imported" : "Partially Imported", failed);
                } catch (Exception e) {
                    // Catching per row keeps one bad file from stopping the others.
                    logger.log(Level.WARNING, "Import of " + row.get("DATA") + " failed", e);
                    util.updateCentralDataStatus(row, "FAILED", e.getMessage());
                }
            }
        } catch (Exception e) {
            // Reached when the query fails, or when a status update inside the catch above fails;
            // the rest of the pass is then skipped.
            logger.log(Level.WARNING, "Processing the received data failed", e);
        }
    }

    @Override
    public void stopTask() {
    }
}
