/*
 * Holds the backup schedule page's values as strings that Struts fills and reads through the get
 * and set pairs; nothing is parsed or checked here. Two derived checks report whether attachments
 * and the database are selected. The save error travels in a field reached only through
 * updateErrorMsg and viewErrorMsg.
 */
package com.adventnet.servicedesk.setup.form;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.struts.action.ActionForm;

/**
 * The backup schedule settings: location, status, interval in days, start date and time, what to
 * back up, recipients and the backup password. The schedule fields start as a daily backup from
 * today at 00:00.
 */
public class BackupScheduleForm extends ActionForm {

    private String backupLocation;
    private String backupstatus;
    private String attachment;
    private String database;
    private String mailto;
    /**
     * Starts as an empty string rather than null, unlike the other text fields without a default.
     */
    private String cleanupInterval = "";
    private String passwordMailto;
    private String backupPassword;
    private String notifyPassword = "No";
    /**
     * days 1, hours 0 and minutes 0 give the default schedule of every day at 00:00. All three
     * stay strings and are not range-checked here.
     */
    private String days = "1";
    private String hours = "0";
    private String minutes = "0";
    /**
     * Formatted when the form object is created, in the JVM's default time zone, as a four-digit
     * year, two-digit month and two-digit day. A form object kept across days keeps its first
     * date.
     */
    private String backupStartDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Has no get or set pair, so it is not a bean property and request population leaves it alone.
     */
    private String errorMsg;

    public String getBackupLocation() {
        return backupLocation;
    }

    public void setBackupLocation(String backupLocation) {
        this.backupLocation = backupLocation;
    }

    public String getBackupstatus() {
        return backupstatus;
    }

    public void setBackupstatus(String backupstatus) {
        this.backupstatus = backupstatus;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getMailto() {
        return mailto;
    }

    public void setMailto(String mailto) {
        this.mailto = mailto;
    }

    public String getCleanupInterval() {
        return cleanupInterval;
    }

    public void setCleanupInterval(String cleanupInterval) {
        this.cleanupInterval = cleanupInterval;
    }

    public String getPasswordMailto() {
        return passwordMailto;
    }

    public void setPasswordMailto(String passwordMailto) {
        this.passwordMailto = passwordMailto;
    }

    public String getBackupPassword() {
        return backupPassword;
    }

    public void setBackupPassword(String backupPassword) {
        this.backupPassword = backupPassword;
    }

    public String getNotifyPassword() {
        return notifyPassword;
    }

    public void setNotifyPassword(String notifyPassword) {
        this.notifyPassword = notifyPassword;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getMinutes() {
        return minutes;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public String getBackupStartDate() {
        return backupStartDate;
    }

    public void setBackupStartDate(String backupStartDate) {
        this.backupStartDate = backupStartDate;
    }

    /**
     * Any non-null value, even "false" or an empty string, counts as selected; only null means
     * off.
     */
    public boolean isAttachmentEnabled() {
        return attachment != null;
    }

    /**
     * Same rule as isAttachmentEnabled: the database counts as selected whenever database is
     * non-null.
     */
    public boolean isDatabaseEnabled() {
        return database != null;
    }

    /**
     * Keeps the reason a save failed; the action sends it as its reply.
     */
    public void updateErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * The name does not follow getter naming, so the message is not exposed as a form property. It
     * returns what updateErrorMsg last stored, or null before any call.
     */
    public String viewErrorMsg() {
        return errorMsg;
    }
}
