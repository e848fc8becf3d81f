package com.calvodex.servicedesk.tools;

/**
 * The outcome of the last backup: the file written, or why none was.
 */
public class BackupUtil {

    public static String errorMsg = null;
    private static BackupUtil backupUtil = null;
    private String backupFilePath = null;

    public static synchronized BackupUtil getInstance() {
        if (backupUtil == null) {
            backupUtil = new BackupUtil();
        }
        return backupUtil;
    }

    /**
     * "<folder><separator><file name>" of the last backup, or null when it failed.
     */
    public String getBackupFilePath() {
        return backupFilePath;
    }

    void setBackupFilePath(String backupFilePath) {
        this.backupFilePath = backupFilePath;
    }
}
