/*
 * Writes one password-protected archive per call of scheduledBackup, using settings passed in
 * earlier through setBackupConfiguration. A run checks BACKUPDIR and reads the configured
 * password. It then streams into an AES-256 zip the database script when DATABASE is "true" and
 * the regular files under fileAttachments when ATTACHMENT is "true". It prunes old backups by
 * CLEANUP and publishes the archive path through BackupUtil. Failures are recorded in
 * BackupUtil.errorMsg and the log, and the partial archive is deleted.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.SDBackUp;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Takes the scheduled backup: the database (its SQL script) and, when chosen, the attachment
 * folder, in one zip archive protected with the backup password, in the backup folder. Each step
 * is also written to &lt;root&gt;bin/SDPbackup.log.
 */
public class BackUp {

    private static Logger logger = Logger.getLogger(BackUp.class.getName());
    public static boolean dbhealthstatus = true;
    private static BackUp backUp = null;
    /**
     * The map starts empty, so a run before setBackupConfiguration fails at the BACKUPDIR check.
     * Its values are read as strings.
     */
    private HashMap configuration = new HashMap();
    /**
     * Assigned before the archive is opened, so after a failed run it holds that run's password.
     */
    private String password = null;

    public static synchronized BackUp getInstance() {
        if (backUp == null) {
            backUp = new BackUp();
        }
        return backUp;
    }

    /**
     * The password of a fresh installation, which the administrator has to change.
     */
    public String getDefaultBackupPassword() {
        return "SDPbackup";
    }

    /**
     * The BACKUPSCHEDULE settings (PARAMETER to PARAMVALUE) the next backup uses.
     */
    public void setBackupConfiguration(HashMap configuration) {
        this.configuration = configuration;
    }

    public boolean checkIsDbCorrupted() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_DB_CORRUPTED", "BACKUPSCHEDULE"));
    }

    /**
     * The password of the archive last written.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Synchronized on the singleton, so two runs cannot write or publish at the same time. The
     * error and the published path are cleared first, so a failed run does not leave the previous
     * run's result visible.
     */
    public synchronized void scheduledBackup(TaskContext context) throws Exception {
        BackupUtil.errorMsg = null;
        BackupUtil.getInstance().setBackupFilePath(null);
        File file = null;
        try {
            String dir = (String) configuration.get("BACKUPDIR");
            if (dir == null || dir.trim().isEmpty()) {
                throw new Exception("Backup location is not set");
            }
            File folder = new File(dir.trim());
            // mkdirs returns false when the folder already exists, so isDirectory separates that
            // case from a real failure.
            if (!folder.mkdirs() && !folder.isDirectory()) {
                throw new Exception("Cannot create the backup folder " + folder);
            }
            password = new SDBackUp().getScheduledBackupConfiguredPassword();
            String name = "backup_" + SDDataManager.getInstance().getBuildNumber() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip";
            file = new File(folder, name);
            log("Backup " + (context == null ? "" : context.getScheduleName()) + " started: " + file);
            // The try-with-resources closes the zip before cleanup and before the path is
            // published, so the archive is complete on disk when it is announced.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file), password.toCharArray())) {
                if ("true".equals(configuration.get("DATABASE"))) {
                    zip.putNextEntry(entry("database.sql"));
                    writeDatabaseScript(zip);
                    zip.closeEntry();
                }
                File attachments = new File(SDDataManager.getInstance().getRootDir(), "fileAttachments");
                // A missing attachment folder is skipped without error, even when ATTACHMENT is
                // "true".
                if ("true".equals(configuration.get("ATTACHMENT")) && attachments.isDirectory()) {
                    try (Stream<Path> files = Files.walk(attachments.toPath())) {
                        // The cast turns the stream's iterator into an Iterable. This lets a for
                        // loop call putNextEntry and Files.copy, whose checked exceptions a lambda
                        // could not throw.
                        for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            // Entry names use forward slashes whatever the platform separator. For
                            // example, a\b.txt on Windows becomes fileAttachments/a/b.txt.
                            zip.putNextEntry(entry("fileAttachments/" + attachments.toPath().relativize(path).toString().replace(File.separatorChar, '/')));
                            Files.copy(path, zip);
                            zip.closeEntry();
                        }
                    }
                }
            }
            // A cleanup failure is only logged; it neither deletes the new archive nor marks the
            // backup failed.
            try {
                cleanUp();
            } catch (Exception e) {
                log("Cleanup of old backups failed: " + e);
            }
            BackupUtil.getInstance().setBackupFilePath(folder.getCanonicalPath() + File.separator + name);
            log("Backup completed: " + file);
        } catch (Exception e) {
            BackupUtil.errorMsg = e.getMessage();
            log("Backup failed: " + e);
            // file is still null when the failure came before the archive name was chosen, such as
            // a missing BACKUPDIR.
            if (file != null) {
                file.delete();
            }
        }
    }

    private static ZipParameters entry(String name) {
        ZipParameters parameters = new ZipParameters();
        // Each entry is encrypted on its own with AES at 256-bit key strength, using the password
        // the stream was opened with.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
        parameters.setFileNameInZip(name);
        return parameters;
    }

    /**
     * Writes H2's SCRIPT of the database, read on a connection of its own.
     */
    private void writeDatabaseScript(ZipOutputStream zip) throws Exception {
        // SCRIPT runs inside a transaction that the finally block rolls back whether or not
        // reading succeeds, so the backup commits nothing.
        ResourcesUtil.getInstance().getUserTransaction().begin();
        try (Statement statement = DataAccess.getConnection().createStatement(); ResultSet rs = statement.executeQuery("SCRIPT")) {
            while (rs.next()) {
                // Each row of H2's SCRIPT result holds one SQL statement, written as one UTF-8
                // line.
                zip.write((rs.getString(1) + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ResourcesUtil.getInstance().getUserTransaction().rollback();
        }
    }

    /**
     * Deletes the backups older than CLEANUP days.
     */
    private void cleanUp() throws Exception {
        String cleanup = (String) configuration.get("CLEANUP");
        // Only a positive whole number turns pruning on; blank, zero, negative or non-numeric
        // values keep every backup.
        if (cleanup == null || !cleanup.trim().matches("[1-9][0-9]*")) {
            return;
        }
        // For example, CLEANUP "7" puts the cutoff 7 × 86,400,000 = 604,800,000 ms before now,
        // compared with CREATEDDATE in epoch milliseconds.
        long oldest = System.currentTimeMillis() - Long.parseLong(cleanup.trim()) * 86400000L;
        List<String> ids = new ArrayList<String>();
        Iterator it = ResourcesUtil.getInstance().get("BackupSchedule", (Criteria) null).getRows("BackupSchedule");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row.getLong("CREATEDDATE") < oldest) {
                ids.add(String.valueOf(row.get("BACKUPID")));
            }
        }
        if (!ids.isEmpty()) {
            log("Deleting backups older than " + cleanup + " days: " + ids);
            // The ids are passed as one comma-separated string, such as "3,5,8".
            AdminUtil.getInstance().deleteBackup(String.join(",", ids));
        }
    }

    private static void log(String message) {
        logger.log(Level.INFO, message);
        // The root dir string is joined directly with "bin". The file is reopened in append mode
        // for each message, and a failure to write it is only logged as a warning.
        File logFile = new File(SDDataManager.getInstance().getRootDir() + "bin", "SDPbackup.log");
        logFile.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(new Date() + " " + message);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot write " + logFile, e);
        }
    }
}
