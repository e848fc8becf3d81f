/*
 * Serves the admin page for scheduled backups. A plain request loads the stored schedule and the
 * BACKUPSCHEDULE settings into the form, along with request attributes for the next run, the last
 * run and the list of backup files, and forwards to the BackupSchedule view. A POST with module
 * save_schedule first checks the location and the start time. It then rebuilds the calendar
 * schedule and the GlobalConfig rows inside one user transaction, records an admin audit diff and
 * writes a "success#..." or "error#..." text reply. A POST with module delete_backup removes the
 * chosen backup files and replies in the same form. Backup password changes go to a PasswordInfo
 * row whose id is kept in GlobalConfig, and can be announced by email.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.BackupScheduleForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.tools.SDBackUp;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action with no per-request state of its own; every helper reads or writes the database
 * directly or works on the form passed in.
 */
public class BackupScheduleAction extends Action {

    private static Logger logger = Logger.getLogger(BackupScheduleAction.class.getName());
    private SelectQueryImpl sql = null;

    /**
     * Checks run in a fixed order: organization admin first, then demo build, then the module
     * parameter. Branches that write the reply straight to the response return null, so Struts
     * forwards nowhere after them.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside BackupScheduleAction ... ");

        // Non-admins are forwarded to the auth error page. Nothing below runs for them, including
        // the demo-build check.
        if (!MDHSettings.getInstance().isOrganizationAdmin()) {
            RequestDispatcher rd = request.getRequestDispatcher("/jsp/AuthError.jsp?module=AuthError");
            rd.forward(request, response);
            return null;
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));

        BackupScheduleForm ssf = (BackupScheduleForm) form;
        // On a demo build the view is shown with a failure message and the save and delete
        // branches are never reached.
        if (SDDataManager.getInstance().isDemoBuild()) {
            logger.log(Level.INFO, "Disabling the feature for Demo Build... ");
            String errorMessage = "Backup scheduling is disabled for Online Demo version of CalvoDex ServiceDesk Plus.";
            ServiceDeskUtil.addFailureMessage(request, errorMessage, false);
            request.setAttribute("operation_not_supported", errorMessage);
            return mapping.findForward("BackupSchedule");
        }
        String module = request.getParameter("module");
        logger.log(Level.INFO, " MODULE = {0}", module);

        if ("save_schedule".equals(module)) {
            // Only POST may change the schedule; any other method gets status 400 and the
            // AuthError forward.
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            // The reply is plain text whose prefix before '#' names the outcome (success, error,
            // errorwithsplchar, or a form-supplied code), followed by a message.
            PrintWriter pout = response.getWriter();
            String message = null;
            String backloc = ssf.getBackupLocation();
            if (backloc != null && !backloc.trim().equals("")) {
                // The stored settings are loaded into a separate form before anything changes, so
                // the audit diff can compare stored values with submitted ones.
                BackupScheduleForm oldForm = new BackupScheduleForm();
                getConfiguredScheduleDetails(oldForm, request);
                // Canonical paths resolve "." and ".." segments before the comparison. A location
                // whose path contains the install root as a substring is rejected unless it is
                // exactly root/backup or root/trimmedbackup. For example, with root /opt/app,
                // /opt/app/backup passes, /opt/app/conf is rejected and /data/bk passes.
                String orgBackupDirPath = new File(backloc).getCanonicalPath();
                String rootDirPath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
                if ((orgBackupDirPath.contains(rootDirPath))
                        && (!orgBackupDirPath.equals(rootDirPath + File.separator + "backup"))
                        && !orgBackupDirPath.equals(rootDirPath + File.separator + "trimmedbackup")) {
                    pout.print("error#Invalid Backup Location.");
                    pout.close();
                    return null;
                }
                // The directory is created if missing, and the boolean result of mkdirs is not
                // checked. The canonical path is then resolved again, and any exception there gets
                // the errorwithsplchar reply.
                File file = new File(backloc);
                file.mkdirs();
                try {
                    file.getCanonicalPath();
                } catch (Exception e) {
                    pout.print("errorwithsplchar#Backup location error...");
                    pout.close();
                    return null;
                }

                String status = ssf.getBackupstatus();
                // The time check only reads data, so it runs before the transaction begins. On
                // PostgreSQL it may fill the form's error message, which the else branch below
                // returns.
                Boolean isValidBackupTime = checkNextBackupTime(ssf, request);
                // One transaction holds the save: a save that fails its checks writes nothing.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // The old Schedule rows are deleted only when enabling with a valid time. Saving a
                // disabled status keeps them, and saveScheduleDetails marks the task disabled
                // instead.
                if (status != null && status.trim().equals("enabled") && isValidBackupTime) {
                    deleteExistingCalendarSchedules();
                }
                // The commit happens only when both the time check and the save succeed.
                // setScheduleGlobalInfo runs after the commit, so NEXTBACKUPTIME reflects the
                // schedule just written and is echoed in the success reply.
                if (isValidBackupTime && saveScheduleDetails("BackupSchedule", ssf, request)) {
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    setScheduleGlobalInfo(request, ssf);
                    // By this point setScheduleGlobalInfo has replaced the form's start date,
                    // hours and minutes with the stored next run time. The start-time part of the
                    // diff therefore compares the old schedule against that stored time.
                    List<FieldDiff> historyDiffValues = getBackupDetailsFieldDiffFromFormForHistory(oldForm, ssf, request);
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "backup_schedule", 1L, null, null, true));
                    message = "success#"+request.getAttribute("NEXTBACKUPTIME");
                } else {
                    // The rollback undoes the schedule deletion and any GlobalConfig or password
                    // rows written during this save. The form's own error message is preferred
                    // over the generic one.
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    if (ssf.viewErrorMsg() != null) {
                        message = ssf.viewErrorMsg();
                    } else {
                        message = "error#Unable to save the schedule settings...";
                    }
                }
                pout.print(message);
                pout.close();
                return null;
            } else {
                pout.print("error#Backup location can't be empty...");
                pout.close();
                return null;
            }
        } else if ("delete_backup".equals(module)) {
            if (!"post".equalsIgnoreCase(request.getMethod())) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return mapping.findForward("AuthError");
            }
            PrintWriter pout = response.getWriter();
            // The raw backup_ids parameter is handed to AdminUtil, which decides how to parse it
            // and what to delete.
            String backup_ids = request.getParameter("backup_ids");
            String message = null;
            if (AdminUtil.getInstance().deleteBackup(backup_ids)) {
                message = "success#Deleted successfully";
            } else {
                message = "error#Unable to delete the selected backup file(s)...";
            }
            pout.print(message);
            pout.close();
            return null;
        }
        // Any other module value, including none, shows the settings page.
        module = "BackupSchedule";
        // The backup file list comes first, then the stored settings fill the form.
        // setScheduleGlobalInfo runs last and overrides the start date and time with the task's
        // next run time.
        request.setAttribute("DETAILED_INFO", getBackupDetailInfo());
        getConfiguredScheduleDetails(ssf, request);
        setScheduleGlobalInfo(request, ssf);
        return mapping.findForward(module);
    }

    /**
     * Looks up the Composite row for a schedule id and returns its two sub-schedule ids as a
     * two-element array. It uses the first matching row only and returns null when there is none.
     */
    public Long[] getScheduleIDs(Long sc_id) throws Exception {
        Long l[] = new Long[2];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Composite"));
        Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, sc_id, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Composite", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("Composite")) {
            Iterator it = dObject.getRows("Composite");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                l[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
                l[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
                return l;
            }
        }
        return null;
    }

    /**
     * Selects every column of Schedule and Periodic, inner-joined on SCHEDULE_ID, for one
     * schedule. With no Periodic row for that id the join yields an empty DataObject.
     */
    private DataObject getPeriodicDO(Long schedule_id) throws Exception {
        String table0 = "Schedule";
        String table1 = "Periodic";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table0));
        sq.addSelectColumn(Column.getColumn(table0, "*"));
        sq.addSelectColumn(Column.getColumn(table1, "*"));
        Criteria c = new Criteria(Column.getColumn(table0, "SCHEDULE_ID"), schedule_id, QueryConstants.EQUAL);
        sq.setCriteria(c);
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join(table0, table1, base, base, Join.INNER_JOIN);
        sq.addJoin(j0);
        DataObject periodicDO = DataAccessUtil.getInstance().get(sq);
        return periodicDO;
    }

    /**
     * Fills one form in order: the schedule id is looked up, the Periodic row supplies the time
     * fields, then GlobalConfig supplies the other settings.
     */
    private void getConfiguredScheduleDetails(BackupScheduleForm form, HttpServletRequest request) throws Exception {
        Long sc_id = this.getScheduleID();
        this.getPeriodicDetails(form, sc_id, request);
        this.setGlobalInformation(form);
    }

    /**
     * Copies each BACKUPSCHEDULE GlobalConfig parameter into its form field, leaving out
     * BACKFILESIZE and ALLOWED_NO_OF_FILES. Attachment and database are set only when the stored
     * value is "true". Otherwise they keep whatever the form already held, which is null on a
     * fresh form, and elsewhere a non-null value means enabled.
     */
    private void setGlobalInformation(BackupScheduleForm form) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{"BACKFILESIZE", "ALLOWED_NO_OF_FILES"}, QueryConstants.NOT_IN);
        c = c.and(c1);
        sqi.setCriteria(c);
        DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sqi);
        if (dObject.containsTable("GlobalConfig")) {
            Iterator it = dObject.getRows("GlobalConfig");
            String attachment = "ATTACHMENT";
            String database = "DATABASE";
            String backupdir = "BACKUPDIR";
            String notifyto = "NOTIFYTO";
            String status = "STATUS";
            String cleanup = "CLEANUP";
            String notifypassword = "NOTIFYPASSWORD";
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                String param = (String) userRow.get("PARAMETER");
                String value = (String) userRow.get("PARAMVALUE");
                if (attachment.equals(param)) {
                    if ("true".equals(value.trim())) {
                        form.setAttachment("attachment");
                    }
                } else if (database.equals(param)) {
                    if ("true".equals(value.trim())) {
                        form.setDatabase("database");
                    }
                } else if (backupdir.equals(param)) {
                    form.setBackupLocation(value);
                } else if (notifyto.equals(param)) {
                    form.setMailto(value);
                } else if (status.equals(param)) {
                    form.setBackupstatus(value);
                } else if (cleanup.equalsIgnoreCase(param)) {
                    form.setCleanupInterval(value);
                } else if (notifypassword.equalsIgnoreCase(param)) {
                    form.setPasswordMailto(value);
                }
            }
            // The configured password is copied only when at least one BACKUPSCHEDULE row exists.
            // The audit diff later compares this value against the decrypted submitted password.
            form.setBackupPassword(new SDBackUp().getScheduledBackupConfiguredPassword());
        }
    }

    /**
     * Sets the form's hours, minutes, days and start date from the Periodic row, then puts today's
     * date into the CurrentDate request attribute. If no Periodic row exists, only CurrentDate is
     * set.
     */
    private void getPeriodicDetails(BackupScheduleForm ssf, Long sc_id, HttpServletRequest request) throws Exception {
        DataObject periodicDo = this.getPeriodicDO(sc_id);
        if (!periodicDo.isEmpty()) {
            Row periodicRow = periodicDo.getFirstRow("Periodic");
            Long interval = (Long) periodicRow.get("TIME_PERIOD");
            Date date = (Date) periodicRow.get("START_DATE");
            logger.log(Level.INFO, "SSL Date = {0}", date);
            // A missing START_DATE falls back to the current moment, so the form shows the present
            // time of day and today's date.
            if (date == null) {
                date = new Date();
            }
            if (date != null) {
                // This GregorianCalendar uses the JVM default time zone, so hours and minutes are
                // server-local.
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                ssf.setHours(cal.get(Calendar.HOUR_OF_DAY) + "");
                ssf.setMinutes(cal.get(Calendar.MINUTE) + "");
            }
            if (interval.toString() != null) {
                long inter = interval.longValue();
                // TIME_PERIOD is taken as hours, and integer division turns it into whole days.
                // For example, 168 gives "7" and 36 gives "1".
                ssf.setDays(inter / 24 + "");

                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                cal.setTime(date);
                // The start date is formatted as yyyy-MM-dd, the same pattern saveScheduleDetails
                // parses it with.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                logger.log(Level.INFO, "SSL Interval = " + format.format(cal.getTime()));
                ssf.setBackupStartDate(format.format(cal.getTime()));
            }
        }
        java.util.Date date = new java.util.Date();
        System.out.println("dateeeeeeeeeee " + date);
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        cal.setTime(date);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
        request.setAttribute("CurrentDate", format.format(cal.getTime()));
    }

    /**
     * Returns SCHEDULE_ID of the first Schedule row named BackupSchedule, or null when none
     * exists.
     */
    private Long getScheduleID() throws Exception {
        Long sc_id = null;
        Column column = Column.getColumn("Schedule", "SCHEDULE_NAME");
        Criteria cri = new Criteria(column, "BackupSchedule", QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get("Schedule", cri);

        if (dObject.containsTable("Schedule")) {
            Iterator it = dObject.getRows("Schedule");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                sc_id = (Long) userRow.get("SCHEDULE_ID");
            }
        }
        return sc_id;
    }

    /**
     * Returns false, leaving the caller to roll back, on any validation failure and on any
     * exception. Exceptions include bad numbers, a missing clientTimeZoneOffset and the password
     * rules enforced by saveGlobalInformation. Each is printed and swallowed. The
     * isCommonNotification thread-local flag covers every step and is removed in the finally block
     * whatever the outcome.
     */
    private boolean saveScheduleDetails(String scheduleName, BackupScheduleForm ssf, HttpServletRequest request) throws Exception {

        try {
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            String status = ssf.getBackupstatus();

            if (status != null && status.trim().equals("disabled")) {
                // Disabling marks the existing task disabled and skips the time checks entirely.
                this.disableBackupSchedule();
            } else {
                // A null notify-password value throws here, and the catch below turns that into
                // false. When the value is "Yes", a recipient list is required.
                if (ssf.getNotifyPassword().equalsIgnoreCase("Yes")) {
                    if (ssf.getPasswordMailto() == null || "".equals(ssf.getPasswordMailto().trim())) {
                        String errMsg = "PasswordMailto shouldn't be empty while Notify password update enalbed";
                        ssf.updateErrorMsg(errMsg);
                        return false;
                    }
                }
                // This check sets a message for the reply; the repeat check further down sets
                // none.
                if (!ssf.isAttachmentEnabled() && !ssf.isDatabaseEnabled()) {
                    logger.log(Level.INFO, " Backup type not found , kindly choose backuptype .");
                    ssf.updateErrorMsg(" Backup type not found , kindly choose backuptype .");
                    return false;
                }

                // Non-numeric days, hours or minutes throw NumberFormatException, which is caught
                // below and gives false.
                int days = Integer.parseInt(ssf.getDays());
                int hours = Integer.parseInt(ssf.getHours());
                int minutes = Integer.parseInt(ssf.getMinutes());
                // Only the days count toward this minutes value, so the rule is days of at least
                // 1. For example, days 0 gives 0 and returns false with no error message, so the
                // reply is the generic one.
                long schedule = ((days * 24) * 60);

                if (schedule <= 0) {
                    logger.log(Level.INFO, "Invalid time : {0}", schedule);
                    return false;
                }

                Long conversionFactor = 0L;
                // The conversion factor is the server's current UTC offset in milliseconds plus
                // the clientTimeZoneOffset request parameter, and it is added to the computed
                // start. For example, a server at UTC+1 (3600000) with parameter 0 moves the start
                // one hour later. A missing parameter throws NumberFormatException, which gives
                // false.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    TimeZone timezone = TimeZone.getDefault();
                    Long serverTimeZoneOffset = new Long(timezone.getOffset(new java.util.Date().getTime()));
                    Long clientTimeZoneOffset = Long.parseLong(request.getParameter("clientTimeZoneOffset"));
                    conversionFactor = serverTimeZoneOffset + clientTimeZoneOffset;
                }

                // This table is what CalendarScheduler receives: schedule name, interval in hours
                // and START_DATE as a Timestamp.
                Hashtable hash = new Hashtable(5);
                hash.put("schedule_name", scheduleName);
                // The interval is stored in hours; 7 days is stored as 168.
                hash.put("schedule_interval", new Long((days * 24)));
                GregorianCalendar cal = new GregorianCalendar(Locale.US);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                // The date is parsed at midnight in the server's default zone, then the chosen
                // hour and minute are set and the seconds cleared. For example, hours "2" and
                // minutes "30" give 02:30:00 on that day.
                cal.setTime(format.parse(ssf.getBackupStartDate()));
                cal.set(Calendar.HOUR_OF_DAY, hours);
                cal.set(Calendar.MINUTE, minutes);
                cal.set(Calendar.SECOND, 0);
                Long time = cal.getTime().getTime() + conversionFactor;
                // A start time already in the past, after the conversion factor, is rejected with
                // the localized invalid-time message.
                if (time < System.currentTimeMillis()) {
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.reports.errmsg.invalidtimedateexception");
                    logger.log(Level.INFO, "Invalid time : {0}", time);
                    ssf.updateErrorMsg(errMsg);
                    return false;
                }
                hash.put("START_DATE", new java.sql.Timestamp(time.longValue()));
                CalendarScheduler.HandleBackupScheduling(hash);
            }

            // This check also covers the disabled branch, so even a disabled save needs at least
            // one backup type still set on the form.
            if (!ssf.isAttachmentEnabled() && !ssf.isDatabaseEnabled()) {
                logger.log(Level.INFO, " Backup type not found , kindly choose backuptype .");
                return false;
            }
            // GlobalConfig is written only after the schedule has been handled. Its password
            // checks throw on rejection, which ends here as false.
            saveGlobalInformation(ssf);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally
        {
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        }

        return true;
    }

    /**
     * Sets ADMIN_STATUS to Scheduler.DISABLED on the first Task_Input row joined to the
     * BackupSchedule schedule. With no such row nothing changes, and the Schedule rows are left in
     * place.
     */
    private void disableBackupSchedule() throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
        sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
        sqi.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
        sqi.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        if (dObject.containsTable("Task_Input")) {
            Iterator it = dObject.getRows("Task_Input");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                userRow.set("ADMIN_STATUS", new Integer(Scheduler.DISABLED));
                dObject.updateRow(userRow);
                ResourcesUtil.getInstance().update(dObject);
            }
        }
    }

    /**
     * Writes the form into the BACKUPSCHEDULE GlobalConfig rows: each parameter's row is updated
     * if found in the loaded DataObject, otherwise a new row is added. It also builds the text of
     * a system log entry and, for enabled schedules, applies the backup password rules afterwards.
     */
    private void saveGlobalInformation(BackupScheduleForm bsf) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.EQUAL);
        // These four parameters are neither read nor rewritten here, so their stored values
        // survive every save.
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[]{"BACKFILESIZE", "ALLOWED_NO_OF_FILES", "DAILYPGBACKUP", "IS_DB_CORRUPTED"}, QueryConstants.NOT_IN);
        c = c.and(c1);
        sqi.setCriteria(c);
        DataObject dObject = MDHSettings.getInstance().getAllHelpdeskData(sqi);

        c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYTO", QueryConstants.EQUAL);
        Row notifyto = dObject.getRow("GlobalConfig", c);
        // status becomes true when an existing NOTIFYTO or STATUS row was found. That choice
        // decides below between updating the DataObject and adding it as all-new data.
        boolean status = false;
        StringBuilder backupBuf = new StringBuilder();
        String bkstatus = bsf.getBackupstatus();
        backupBuf.append("Status: \"").append(bkstatus).append("\"");
        // Only an enabled save rewrites the recipients, location, backup types and cleanup
        // interval. A disabled save leaves them as stored and writes STATUS, plus NOTIFYPASSWORD
        // when "Yes".
        if (bkstatus != null && bkstatus.trim().equals("enabled")) {
            if (notifyto != null) {
                status = true;
                notifyto.set("PARAMVALUE", bsf.getMailto());
                dObject.updateRow(notifyto);
            } else {
                notifyto = new Row("GlobalConfig");
                notifyto.set("CATEGORY", "BACKUPSCHEDULE");
                notifyto.set("PARAMETER", "NOTIFYTO");
                notifyto.set("PARAMVALUE", bsf.getMailto());
                dObject.addRow(notifyto);
            }
            backupBuf.append("\nNotify to: \"").append(bsf.getMailto()).append("\"");

            c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BACKUPDIR", QueryConstants.EQUAL);
            Row backupdir = dObject.getRow("GlobalConfig", c);
            // An existing BACKUPDIR row given a blank location falls back to a "backup" folder in
            // the parent of the user directory. A new row stores the form value unchanged.
            if (backupdir != null) {
                if (bsf.getBackupLocation() != null && !bsf.getBackupLocation().trim().equals("")) {
                    backupdir.set("PARAMVALUE", bsf.getBackupLocation());
                } else {
                    backupdir.set("PARAMVALUE", new File(ResourcesUtil.getUserDir()).getParent() + File.separator + "backup");
                }
                dObject.updateRow(backupdir);
            } else {
                backupdir = new Row("GlobalConfig");
                backupdir.set("CATEGORY", "BACKUPSCHEDULE");
                backupdir.set("PARAMETER", "BACKUPDIR");
                backupdir.set("PARAMVALUE", bsf.getBackupLocation());
                dObject.addRow(backupdir);
            }
            backupBuf.append("\nBackup Location: \"").append(bsf.getBackupLocation()).append("\"");

            c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ATTACHMENT", QueryConstants.EQUAL);
            Row attachment = dObject.getRow("GlobalConfig", c);
            // An existing row stores "true" or "false" according to whether the form field is
            // non-null. A new row stores isAttachmentEnabled() directly.
            if (attachment != null) {
                if (bsf.getAttachment() != null) {
                    attachment.set("PARAMVALUE", "true");
                    backupBuf.append("\nAttachment : \"true\"");
                } else {
                    attachment.set("PARAMVALUE", "false");
                    backupBuf.append("\nAttachment : \"false\"");
                }
                dObject.updateRow(attachment);
            } else {
                attachment = new Row("GlobalConfig");
                attachment.set("CATEGORY", "BACKUPSCHEDULE");
                attachment.set("PARAMETER", "ATTACHMENT");
                attachment.set("PARAMVALUE", bsf.isAttachmentEnabled());
                dObject.addRow(attachment);
                backupBuf.append("\nAttachment : \"").append(bsf.isAttachmentEnabled()).append("\"");
            }

            c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DATABASE", QueryConstants.EQUAL);
            Row database = dObject.getRow("GlobalConfig", c);
            if (database != null) {
                if (bsf.getDatabase() != null) {
                    database.set("PARAMVALUE", "true");
                    backupBuf.append("\nDatabase : \"true\"");
                } else {
                    database.set("PARAMVALUE", "false");
                    backupBuf.append("\nDatabase : \"false\"");
                }
                dObject.updateRow(database);

            } else {
                database = new Row("GlobalConfig");
                database.set("CATEGORY", "BACKUPSCHEDULE");
                database.set("PARAMETER", "DATABASE");
                database.set("PARAMVALUE", bsf.isDatabaseEnabled());
                dObject.addRow(database);
                backupBuf.append("\nDatabase : \"").append(bsf.isDatabaseEnabled()).append("\"");
            }

            // CLEANUP is looked up with LIKE rather than EQUAL. A new row also gets a description
            // of what the interval means.
            c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP", QueryConstants.LIKE, false);
            Row cleanupInterval = dObject.getRow("GlobalConfig", c);
            backupBuf.append("\nCleanup Interval : ").append(bsf.getCleanupInterval());
            if (cleanupInterval == null) {
                cleanupInterval = new Row("GlobalConfig");
                cleanupInterval.set("CATEGORY", "BACKUPSCHEDULE");
                cleanupInterval.set("PARAMETER", "CLEANUP");
                cleanupInterval.set("PARAMVALUE", bsf.getCleanupInterval());
                cleanupInterval.set("DESCRIPTION", "Backup data older than the mentioned days will be automatically deleted.");
                dObject.addRow(cleanupInterval);
            } else {
                cleanupInterval.set("PARAMVALUE", bsf.getCleanupInterval());
                dObject.updateRow(cleanupInterval);
            }
        }

        // STATUS is written for both enabled and disabled saves.
        c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "STATUS", QueryConstants.EQUAL);
        Row bstatus = dObject.getRow("GlobalConfig", c);
        if (bstatus != null) {
            status = true;
            bstatus.set("PARAMVALUE", bsf.getBackupstatus());
            dObject.updateRow(bstatus);
        } else {
            bstatus = new Row("GlobalConfig");
            bstatus.set("CATEGORY", "BACKUPSCHEDULE");
            bstatus.set("PARAMETER", "STATUS");
            bstatus.set("PARAMVALUE", bsf.getBackupstatus());
            dObject.addRow(bstatus);
        }

        c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NOTIFYPASSWORD", QueryConstants.EQUAL);
        Row notifypassword = dObject.getRow("GlobalConfig", c);
        // NOTIFYPASSWORD is written only when the form says "Yes". A "No" leaves any stored list
        // untouched.
        if (bsf.getNotifyPassword().equalsIgnoreCase("Yes")) {
            if (notifypassword != null) {
                notifypassword.set("PARAMVALUE", bsf.getPasswordMailto());
                dObject.updateRow(notifypassword);
            } else {
                notifypassword = new Row("GlobalConfig");
                notifypassword.set("CATEGORY", "BACKUPSCHEDULE");
                notifypassword.set("PARAMETER", "NOTIFYPASSWORD");
                notifypassword.set("PARAMVALUE", bsf.getPasswordMailto());
                dObject.addRow(notifypassword);
            }
        }
        
        // When an existing row was found the whole DataObject goes through update. Otherwise it is
        // added as new helpdesk data.
        if (status) {

            ResourcesUtil.getInstance().update(dObject);
        } else {
            MDHSettings.getInstance().addAllHelpdeskData(dObject);
        }
        // The password checks run only after the GlobalConfig rows have been written. A rejected
        // password makes saveScheduleDetails return false, and the caller's transaction then
        // undoes the rows written here.
        if (bkstatus != null && bkstatus.trim().equals("enabled")) {
            // A null password skips every password rule. A non-blank one arrives RSA-encrypted and
            // is decrypted here. If the result differs from the configured password, it must be
            // non-blank, match the allowed characters and differ from the default before it is
            // stored. If it is unchanged, the save is refused while the default password is still
            // in use.
            String newBackupPassword = bsf.getBackupPassword();
            if (newBackupPassword != null) {
                newBackupPassword = newBackupPassword.trim();
                if(!newBackupPassword.equals("")){
                    newBackupPassword=SecurityUtil.getInstance().decryptDataWithRSA(newBackupPassword);
                }
                if (new SDBackUp().getScheduledBackupConfiguredPassword().equals(newBackupPassword) == false) {
                    if("".equals(newBackupPassword)) {
                        logger.log(Level.SEVERE,"Cannot updated empty password for scheduled backup.");
                        throw new Exception("Cannot updated empty password for scheduled backup.");
                    }
                    // One or more word characters or the listed symbols, with no spaces. For
                    // example, "Bk_pass!9" matches but "Bk pass" does not.
                    if (!Pattern.matches("[\\w~`!@#\\$%\\^&\\*_\\+\\-\\=;]+", newBackupPassword)) {
                        logger.log(Level.SEVERE,"Incorrect format supplied for backup password.");
                        throw new Exception("Incorrect format supplied for backup password.");
                    }
                    if (newBackupPassword.equals(BackUp.getInstance().getDefaultBackupPassword())){
                        // Unlike the two checks above, this rule also sets a form message with the
                        // errorBackupPassword code, so the reply names the reason.
                        bsf.updateErrorMsg("errorBackupPassword#Backup password cannot be the default password.Kindly change it...");
                        logger.log(Level.SEVERE,"Default password cannot be supplied for backup password");
                        throw new Exception("Default password cannot be supplied for backup password.");
                    }                
                    // The password is stored before any notification, and a failed notification
                    // only leaves its sentence out of the log text.
                    this.updateScheduledBackupPassword(newBackupPassword);
                    backupBuf.append("\nBackup Password updated.");
                    //send notification about the password update
                    if (bsf.getNotifyPassword().trim().equalsIgnoreCase("Yes")) {
                        if (this.sendNotificationForBackupPasswordUpdate(true, bsf.getPasswordMailto(), newBackupPassword, false)) {
                            backupBuf.append("\nNotification for password update sent to the configured email addresses.");
                        }
                    }                
                } else {
                    // An unchanged password is accepted only if isDefaultBackupPwdChanged reports
                    // true; otherwise the save is refused with the errorBackupPassword message.
                    boolean backupPassword = ServiceDeskUtil.getInstance().isDefaultBackupPwdChanged();
                    if (backupPassword == false){
                        bsf.updateErrorMsg("errorBackupPassword#Backup password cannot be the default password.Kindly change it...");
                        logger.log(Level.SEVERE,"Backup password cannot be the default password.");
                        throw new Exception("Backup password cannot be the default password.");
                    }
                    logger.log(Level.INFO,"Password update not required.");
                }
            }
        }
        // The system log entry is written only when no password rule has thrown, so a rejected
        // save leaves no log entry.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup Scheduling", backupBuf.toString(), "", 2, 2);
    }

    /**
     * Deletes the Schedule rows named BackupSchedule through ResourcesUtil, within whatever
     * transaction the caller has open.
     */
    private void deleteExistingCalendarSchedules() throws Exception {
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     * Sets NEXTBACKUPTIME and LASTBACKUPTIME, each "-" when unknown. For an enabled schedule it
     * also overwrites the form's start date, hours and minutes with the task's next run time in
     * the user's time zone. Any exception is printed and swallowed, so an attribute may be left
     * unset.
     */
    private void setScheduleGlobalInfo(HttpServletRequest request, BackupScheduleForm ssf) {
        try {

            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
            sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
            String[] base = {"SCHEDULE_ID"};
            Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
            sqi.addJoin(j0);
            Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
            sqi.setCriteria(c);

            DataObject dObject = DataAccessUtil.getInstance().get(sqi);

            String nbt = "-";
            String status = ssf.getBackupstatus();
            // A disabled or missing status keeps NEXTBACKUPTIME at "-" even if a task row still
            // carries a time.
            if (status != null && status.trim().equals("enabled")) {
                if (dObject.containsTable("Task_Input")) {
                    Iterator it = dObject.getRows("Task_Input");
                    if (it.hasNext()) {
                        Row userRow = (Row) it.next();
                        if (userRow.get("SCHEDULE_TIME") != null) {
                            java.util.Date date = new java.util.Date(((Timestamp) userRow.get("SCHEDULE_TIME")).getTime());
                            nbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), date.getTime(), "N/A");
                            // Date and hour are taken in the current user's time zone, not the
                            // server's, so the form shows the user's local run time.
                            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
                            TimeZone stm = TimeZone.getTimeZone(timeZoneCode);
                            GregorianCalendar gC = new GregorianCalendar(stm);
                            gC.setTime(new java.util.Date(date.getTime()));
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
                            format.setTimeZone(stm);
                            String nextScheduleTime = format.format(gC.getTime());
                            ssf.setBackupStartDate(nextScheduleTime);
                            ssf.setHours(gC.get(Calendar.HOUR_OF_DAY) + "");
                            int minutes = gC.get(Calendar.MINUTE);
                            // Minutes are rounded down to a multiple of 5. For example, 37 becomes
                            // 35 and 40 stays 40.
                            minutes = (minutes % 5 == 0) ? minutes : (minutes / 5) * 5;
                            ssf.setMinutes(minutes + "");
                        } else {
                            nbt = "-";
                        }
                    }
                }
            }
            request.setAttribute("NEXTBACKUPTIME", nbt);
            String lbt = "-";

            sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
            Column cnt = Column.getColumn("BackupSchedule", "*");
            sqi.addSelectColumn(cnt);
            // Rows are sorted by BACKUPID descending, and only the first is read for the last
            // backup time.
            SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "BACKUPID"), false);
            sqi.addSortColumn(sc);

            logger.log(Level.FINE, "QUERY = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
            dObject = DataAccessUtil.getInstance().get(sqi);
            logger.log(Level.FINE, "DATAOBJECT = {0}", dObject);
            if (dObject.containsTable("BackupSchedule")) {
                Iterator it = dObject.getRows("BackupSchedule");
                if (it.hasNext()) {
                    Row userRow = (Row) it.next();
                    // The value is read from the fourth column by position and treated as epoch
                    // milliseconds.
                    if (userRow.get(3) != null) {
                        Long datel = (Long) userRow.get(3);
                        lbt = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), datel, "N/A");
                    }
                }
            }
            request.setAttribute("LASTBACKUPTIME", lbt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists backup records, newest CREATEDDATE first, one LinkedHashMap per row with path, names,
     * created time, status, version, id and password. Any exception is printed and the list built
     * so far is returned.
     */
    private Vector getBackupDetailInfo() {
        Vector v = new Vector();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
            sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));
            SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "CREATEDDATE"), false);
            sqi.addSortColumn(sc);
            Range range = new Range(1, 0);
            sqi.setRange(range);
            DataObject DO = DataAccessUtil.getInstance().get(sqi);
            if (DO.containsTable("BackupSchedule")) {
                Iterator it1 = DO.getRows("BackupSchedule");
                while (it1.hasNext()) {
                    HashMap hash = new LinkedHashMap();
                    Row row = (Row) it1.next();
                    String filepath = row.get("BACKUPFILEPATH").toString();
                    // BACKUPFILEPATH holds a directory plus comma-separated file names. For
                    // example, "/bk/a.zip,b.zip" gives directory "/bk" and names "a.zip" and
                    // "b.zip". A path with no separator makes substring throw, which ends the
                    // listing.
                    String backupdir = filepath.substring(0, filepath.lastIndexOf(File.separator));
                    String allfilenames = filepath.substring(filepath.lastIndexOf(File.separator) + 1);
                    String[] filenames = allfilenames.split(",");
                    boolean isfound = false;
                    int num_of_files = filenames.length;
                    // isfound ends true only when every named file exists; the first missing file
                    // stops the loop with false.
                    for (int k = 0; k < num_of_files; k++) {
                        if (!(new File(backupdir + File.separator + filenames[k])).exists()) {
                            isfound = false;
                            break;
                        } else {
                            isfound = true;
                        }
                    }
                    File file = new File(backupdir);
                    hash.put("FILE_PATH", file.getCanonicalPath() + File.separator + allfilenames);
                    hash.put("FILE_NAME", allfilenames);
                    hash.put("CREATED_TIME", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("CREATEDDATE"), "N/A"));
                    // The stored status is kept if all files exist, or if the whole path is itself
                    // an existing file, which then supplies the file name. Otherwise an "OK"
                    // status becomes "File Not Found" and any other status is shown as stored.
                    if (isfound) {
                        hash.put("STATUS", row.get("STATUS"));
                    } else if ((new File(row.get("BACKUPFILEPATH").toString())).exists()) {
                        hash.put("FILE_NAME", (new File(row.get("BACKUPFILEPATH").toString())).getName());
                        hash.put("STATUS", row.get("STATUS"));
                    } else if (row.get("STATUS").toString().equals("OK")) {
                        hash.put("STATUS", "File Not Found");
                    } else {
                        hash.put("STATUS", row.get("STATUS").toString());
                    }
                    hash.put("VERSION", row.get("VERSION"));
                    hash.put("BACKUPID", row.get("BACKUPID"));
                    // A null stored password is shown as an empty string.
                    String backupPassword = (String) row.get("PASSWORD");
                    if (backupPassword == null) {
                        backupPassword = "";
                    }
                    hash.put("PASSWORD", backupPassword);
                    v.add(hash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * A blank password is logged and ignored. Otherwise the PasswordInfo id is read from
     * GlobalConfig category SCHEDULE_BACKUP_PASSWORD, parameter "-". With an id present that row's
     * DOMAINPASSWORD is replaced; without one a new row is added.
     */
    private void updateScheduledBackupPassword(String passwordString) throws Exception {
        passwordString = passwordString.trim();
        if ("".equals(passwordString)) {
            logger.log(Level.SEVERE,"Empty password cannot be updated for scheduled backup.");
            return;
        }
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SCHEDULE_BACKUP_PASSWORD", QueryConstants.EQUAL);
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "-", QueryConstants.EQUAL);
        c = c.and(c1);
        sqi.setCriteria(c);
        DataObject dob = MDHSettings.getInstance().getAllHelpdeskData(sqi);
        String passwordIdStr = null;
        if (dob.size("GlobalConfig") != -1) {
            passwordIdStr = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE");
        }

        // When no id is stored, the password row and its setting are added.
        if ((passwordIdStr != null) && !("".equals(passwordIdStr.trim()))) {
            SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
            passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
            // The stored id must parse as a long; anything else throws to the caller.
            Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), Long.parseLong(passwordIdStr), QueryConstants.EQUAL);
            passwordSq.setCriteria(passwordCr);
            DataObject passwordDO = DataAccessUtil.getInstance().get(passwordSq);
            if (passwordDO != null) {
                Row passwordRow = passwordDO.getFirstRow("PasswordInfo");
                passwordRow.set("DOMAINPASSWORD", passwordString);
                passwordDO.updateRow(passwordRow);
                ResourcesUtil.getInstance().update(passwordDO);
            }
        } else {
            this.addScheduledBackupPassword(passwordString);
        }
    }

    /**
     * fillGeneratedValues assigns PASSWORDID before the row is persisted, so the id can be written
     * to GlobalConfig right after. Swapping the order would leave no id to store.
     */
    public void addScheduledBackupPassword(String passwordString) throws Exception {
        DataObject passwordDO = new WritableDataObject();
        Row pwdRow = new Row("PasswordInfo");
        pwdRow.set("DOMAINPASSWORD", passwordString);
        passwordDO.addRow(pwdRow);
        passwordDO = DataAccess.fillGeneratedValues(passwordDO);
        Row passwordRow = passwordDO.getRow("PasswordInfo");
        Long passwordId = (Long) passwordRow.get("PASSWORDID");
        
        ResourcesUtil.getInstance().getPersistenceLite().add(passwordDO);
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("-","SCHEDULE_BACKUP_PASSWORD", passwordId.toString());
    }

    /**
     * Mails the logged-in user when asked, then each comma-separated entry in mailIdList except
     * one equal to that user's address. {email_recipient} is replaced with the part before "@".
     * Returns true if at least one mail was sent. Any exception stops the remaining sends and
     * returns false, even if some mails already went out.
     */
    public boolean sendNotificationForBackupPasswordUpdate(boolean includeCurrentlyLoggedInUser, String mailIdList, String backupPassword, boolean isSystem) throws Exception {
        String toAddress = null;
        boolean notificationStatus = false;
        Long curUser = ServiceDeskUtil.getInstance().getUserId();
        String curUserName = null;
        if (isSystem) {
            curUserName =  "System";
        } else {
            curUserName = ServiceDeskUtil.getInstance().getUserName(curUser);
        }
        if (includeCurrentlyLoggedInUser) {
            toAddress = ServiceDeskUtil.getInstance().getUserEMailID(curUser);
        }
        logger.log(Level.FINE, "Initiator recipient email: {0}, mailing list : {1}", new Object[]{toAddress, mailIdList});

        String productName = ServiceDeskUtil.getInstance().getProductName();
        // The product name is cut after a fixed prefix. A name without that prefix has no second
        // element and throws before any mail is sent, outside the try below.
        productName = productName.split("AdventNet ")[1];
        String emailTitle = "Backup password updated in " + productName;
        StringBuilder emailContent = new StringBuilder();
        emailContent.append("<html>");
        emailContent.append("<title>").append(emailTitle).append("</title>");
        emailContent.append("<body>");
        emailContent.append("Hi {email_recipient},<br><br>").append("Backup Password Updated.").append("Get the latest password from ").append(curUserName);
        emailContent.append("<br><br>You will need to use this password to access the scheduled and manual backup files generated in ").append(productName);
        emailContent.append("<br><br>Thanks");
        emailContent.append("</body>");
        emailContent.append("</html>");
        logger.log(Level.FINE, "Email body content : {0}", emailContent.toString());
        try {
            if (toAddress != null) {
                // An address with no "@" makes substring throw, which is caught below and gives
                // false.
                String recipient = toAddress.substring(0, toAddress.indexOf("@"));
                NotificationFactory.getInstance().sendMailNotification(toAddress, emailTitle, emailContent.toString().replace("{email_recipient}", recipient), null, "text/html", null);
                notificationStatus = true;
            }
            if (mailIdList != null && !"".equals(mailIdList.trim())) {
                String[] emailIds = mailIdList.split(",");
                // Entries are used as split, untrimmed, both for sending and for the comparison
                // with the user's own address.
                for (String emailId : emailIds) {
                    String recipient = emailId.substring(0, emailId.indexOf("@"));
                    if (!emailId.equals(toAddress)) {
                        NotificationFactory.getInstance().sendMailNotification(emailId, emailTitle, emailContent.toString().replace("{email_recipient}", recipient), null, "text/html", null);
                        notificationStatus = true;
                    }
                }
            }
        } catch (ServiceDeskException sde) {
            notificationStatus = false;
            // One error code is logged at INFO without a stack trace. Other ServiceDesk errors are
            // logged at SEVERE.
            if (sde.getErrorCode() == 18010) {
                logger.log(Level.INFO, "Outgoing mail not configured. Hence unable to send notification for password update.");
            } else {
                logger.log(Level.SEVERE, "Exception while trying to send notification for password update : {0}", sde.getMessage());
                sde.printStackTrace();
            }
        } catch (Exception e) {
            notificationStatus = false;
            logger.log(Level.SEVERE, "Exception while trying to send notification for password update : {0}", e.getMessage());
            e.printStackTrace();
        }
        if (!notificationStatus) {
            logger.log(Level.WARNING, "No notification emails sent to notify password change.");
        }
        return notificationStatus;
    }

    /**
     * Compares the stored and submitted forms property by property through their JavaBeans getters
     * and builds audit FieldDiffs using the API field names. A null getter result becomes the
     * string "null". The start time is compared last, in milliseconds, via getTimeMillis.
     */
    private List<FieldDiff> getBackupDetailsFieldDiffFromFormForHistory(BackupScheduleForm oldForm, BackupScheduleForm newForm, HttpServletRequest request) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        HashMap<String, String> beanToApiFieldMap = new HashMap<String, String>() {{
            put("backupstatus", "backup_status");
            put("mailto", "mail_to");
            put("notifyPassword", "notify_password");
            put("attachment", "attachment");
            put("database", "database");
            put("passwordMailto", "password_mail_to");
            put("backupLocation", "backup_location");
            put("cleanupInterval", "cleanup_interval");
            put("days", "days");
            put("backupPassword", "password");
        }};

        for (String fieldName : beanToApiFieldMap.keySet()) {
            PropertyDescriptor oldPd = new PropertyDescriptor(fieldName, oldForm.getClass());
            PropertyDescriptor newPd = new PropertyDescriptor(fieldName, newForm.getClass());
            String oldValue = String.valueOf(oldPd.getReadMethod().invoke(oldForm));
            String newValue = String.valueOf(newPd.getReadMethod().invoke(newForm));
            if ("backupPassword".equals(fieldName)){
                // The stored password is plain text and the submitted one is RSA-encrypted, so the
                // submitted one is decrypted first. An unchanged password then produces no diff,
                // and a changed one is masked on both sides.
                newValue=SecurityUtil.getInstance().decryptDataWithRSA(newValue.trim());
            }
            if (!oldValue.equals(newValue)) {
                if ("backupPassword".equals(fieldName)) {
                    newValue = "xxxxxxx";
                    oldValue = "xxxxxxx";
                } else if ("notifyPassword".equals(fieldName)) {
                    // Any value other than "Yes" is recorded as "false".
                    oldValue = oldValue.equals("Yes") ? "true" : "false";
                    newValue = newValue.equals("Yes") ? "true" : "false";
                } else if ("attachment".equals(fieldName) || "database".equals(fieldName)) {
                    // Any non-null field counts as enabled. For example, "attachment" becomes
                    // "true" and "null" becomes "false".
                    oldValue = oldValue.equals("null") ? "false" : "true";
                    newValue = newValue.equals("null") ? "false" : "true";
                } else {
                    // An empty string is recorded as null.
                    oldValue = ((oldValue != null && !oldValue.equals(""))) ? oldValue : null;
                    newValue = ((newValue != null && !newValue.equals(""))) ? newValue : null;
                }
                historyDiffValues.add(new FieldDiff(beanToApiFieldMap.get(fieldName), oldValue, newValue));
            }
        }

        // Both forms must hold numeric days, hours and minutes and a yyyy-MM-dd start date, or
        // parsing throws to execute.
        Long oldTime = this.getTimeMillis(oldForm, request);
        Long newTime = this.getTimeMillis(newForm, request);

        if (!oldTime.equals(newTime)) {
            historyDiffValues.add(new FieldDiff("backup_start_date", oldTime, newTime));
        }

        return historyDiffValues;
    }

    /**
     * Rebuilds the start instant the same way saveScheduleDetails does: the start date, then hours
     * and minutes with seconds cleared, plus the conversion factor. Days is parsed too, so a
     * non-numeric days value throws here as well.
     */
    private Long getTimeMillis(BackupScheduleForm ssf, HttpServletRequest request) throws Exception {
        Long conversionFactor = 0L;
        int days = Integer.parseInt(ssf.getDays());
        int hours = Integer.parseInt(ssf.getHours());
        int minutes = Integer.parseInt(ssf.getMinutes());
        long schedule = ((days * 24) * 60);

        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            TimeZone timezone = TimeZone.getDefault();
            Long serverTimeZoneOffset = new Long(timezone.getOffset(new java.util.Date().getTime()));
            Long clientTimeZoneOffset = Long.parseLong(request.getParameter("clientTimeZoneOffset"));
            conversionFactor = serverTimeZoneOffset + clientTimeZoneOffset;
        }

        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        cal.setTime(format.parse(ssf.getBackupStartDate()));
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, 0);
        Long time = cal.getTime().getTime() + conversionFactor;
        return time;
    }   
    
    /**
     * Returns SCHEDULE_TIME of the first Task_Input row of the BackupSchedule schedule in epoch
     * milliseconds, or null when the row or its time is missing.
     */
    public Long getNextBackupTime() throws Exception {           
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Task_Input"));
                sqi.addSelectColumn(Column.getColumn("Task_Input", "*"));
                String[] base = {"SCHEDULE_ID"};
                Join j0 = new Join("Task_Input", "Schedule", base, base, Join.INNER_JOIN);
                sqi.addJoin(j0);
                Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "BackupSchedule", QueryConstants.EQUAL);
                sqi.setCriteria(c);

                DataObject dObject = DataAccessUtil.getInstance().get(sqi);

                Long nbt = null;
                Iterator it = dObject.getRows("Task_Input");
                if (it.hasNext()) {
                    Row userRow = (Row) it.next();
                    if (userRow.get("SCHEDULE_TIME") != null) {
                        java.util.Date date = new java.util.Date(((Timestamp) userRow.get("SCHEDULE_TIME")).getTime());
                        nbt = date.getTime();
                    }
                } 
      return nbt;
     }
    
    /**
     * Applies only when the active database is PostgreSQL; every other database passes at once. It
     * requires an empty cleanup interval or a numeric one of at least 2. For example, "" and "3"
     * pass, while "1" and "abc" fail. The requested start may not fall after the next scheduled
     * backup.
     */
    public boolean checkNextBackupTime(BackupScheduleForm ssf, HttpServletRequest request) throws Exception {
        
        if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            String cleanUpInterval = ssf.getCleanupInterval();
            boolean isCleanUpIntervalValid = ((!cleanUpInterval.isEmpty()) ? (StringUtils.isNumeric(cleanUpInterval) ? Integer.parseInt(cleanUpInterval) >= 2 : false) : true);

            if (!isCleanUpIntervalValid) {
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("backupschedule.postgres.delete.interval");
                logger.log(Level.INFO, "Invalid Cleanup Interval: {0}", errMsg);
                ssf.updateErrorMsg("errorInvalidCleanUpInterval#" + errMsg);
                return false;
            }

            int hours = Integer.parseInt(ssf.getHours());
            int minutes = Integer.parseInt(ssf.getMinutes());

            Long conversionFactor = 0L;
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                TimeZone timezone = TimeZone.getDefault();
                Long serverTimeZoneOffset = new Long(timezone.getOffset(new java.util.Date().getTime()));
                Long clientTimeZoneOffset = Long.parseLong(request.getParameter("clientTimeZoneOffset"));
                conversionFactor = serverTimeZoneOffset + clientTimeZoneOffset;
            }
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(format.parse(ssf.getBackupStartDate()));
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.SECOND, 0);
            Long time = cal.getTime().getTime() + conversionFactor;
            // DAILYPGBACKUP is read as a string and used only when no task time exists.
            String dailyPg = String.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("DAILYPGBACKUP", "BACKUPSCHEDULE"));

            Long nextBackup = this.getNextBackupTime();
            Long currentDate = new java.util.Date().getTime();

            java.util.Date date = null;
            // With no task time, the limit becomes now plus DAILYPGBACKUP days. Date.setDate rolls
            // past month end, so day 31 plus 1 becomes the 1st of the next month.
            if (nextBackup == null) {
                date = new java.util.Date();
                date.setDate(date.getDate() + Integer.parseInt(dailyPg));
                nextBackup = date.getTime();
            }
            // A start later than the next backup fails. If that backup is still ahead, the reply
            // is the invalid-time message; if its time has already passed, the reply says a backup
            // is in progress. For example, with the next backup due in 2 hours, a start in 3 days
            // fails, while a start in 1 hour passes.
            if (time > nextBackup) {
                if (currentDate < nextBackup) {
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.backup.postgres.errmsg.invalidtimedateexception");
                    logger.log(Level.INFO, "Invalid time : {0}", time);
                    ssf.updateErrorMsg("errorNextBackupTime#" + errMsg);
                } else {
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("backup.postgres.errormsg.backupinprogress");
                    logger.log(Level.INFO, "The backup is already in progress");
                    ssf.updateErrorMsg("errorBackupInProgress#" + errMsg);
                }
                return false;
            }
        }
        return true;
    }
}
