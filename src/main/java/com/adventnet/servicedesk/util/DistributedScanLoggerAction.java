/*
 * Appends timestamped lines to the scan import log. The one-argument form passes a null exception,
 * and both forms end in the synchronized method, so concurrent lines do not interleave.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The import log of the distributed asset scan: &lt;root&gt;bin/DistributedScanImport.log.
 */
public class DistributedScanLoggerAction {

    private static Logger logger = Logger.getLogger(DistributedScanLoggerAction.class.getName());

    public static void importLog(String message) {
        importLog(message, null);
    }

    public static synchronized void importLog(String message, Exception e) {
        // The file is resolved on each call, and getRootDir must end with a separator for bin to
        // be a folder.
        File log = new File(SDDataManager.getInstance().getRootDir() + "bin", "DistributedScanImport.log");
        log.getParentFile().mkdirs();
        // Append mode keeps earlier entries, and try-with-resources closes the file even if
        // printing fails.
        try (PrintWriter out = new PrintWriter(new FileWriter(log, true))) {
            out.println(new Date() + " " + message + (e == null ? "" : " : " + e));
        } catch (Exception ex) {
            // A failed write is only logged, so callers never get an exception from logging.
            logger.log(Level.WARNING, "Cannot write the import log", ex);
        }
    }
}
