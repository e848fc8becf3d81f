package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * The export/import page: on a remote site server the push schedule (status, interval in days,
 * start date yyyy-MM-dd and time, the mail of failures); on the central server the site of an
 * upload and the data rows checked for deletion.
 */
public class ExportImportForm extends ActionForm {

    private String submit;
    private String delete;
    private String site;
    private String[] checkbox;
    private String remoteScheduleStatus;
    private String days;
    private String hours;
    private String minutes;
    private String remoteScheduleStartDate;
    private String mailto;

    public String getSubmit() { return submit; }
    public void setSubmit(String submit) { this.submit = submit; }
    public String getDelete() { return delete; }
    public void setDelete(String delete) { this.delete = delete; }
    public String getSite() { return site; }
    public void setSite(String site) { this.site = site; }
    public String[] getCheckbox() { return checkbox; }
    public void setCheckbox(String[] checkbox) { this.checkbox = checkbox; }
    public String getRemoteScheduleStatus() { return remoteScheduleStatus; }
    public void setRemoteScheduleStatus(String remoteScheduleStatus) { this.remoteScheduleStatus = remoteScheduleStatus; }
    public String getDays() { return days; }
    public void setDays(String days) { this.days = days; }
    public String getHours() { return hours; }
    public void setHours(String hours) { this.hours = hours; }
    public String getMinutes() { return minutes; }
    public void setMinutes(String minutes) { this.minutes = minutes; }
    public String getRemoteScheduleStartDate() { return remoteScheduleStartDate; }
    public void setRemoteScheduleStartDate(String remoteScheduleStartDate) { this.remoteScheduleStartDate = remoteScheduleStartDate; }
    public String getMailto() { return mailto; }
    public void setMailto(String mailto) { this.mailto = mailto; }
}
