/*
 * Carries a requester's details between a Struts form and its action as fourteen String properties
 * with plain accessors. TechnicianDefForm extends this class without adding anything, so every
 * field here also belongs to the technician form, and a change here changes both. Nothing is
 * validated or converted, and each value is stored as it was set.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A requester's details.
 */
public class RequesterDefForm extends ActionForm {

    private String userName;
    private String employeeID;
    /**
     * Separate from jobTitle. The form keeps the two apart and fills neither from the other.
     */
    private String title;
    private String fullName;
    private String ciDescription;
    private String email;
    private String phone;
    private String mobile;
    private String deptName;
    private String jobTitle;
    private String userDomain;
    private String smsID;
    private String ldapId;
    /**
     * A flag held as text rather than a boolean, so every reader must test the same string values.
     */
    private String importFromAD;

    public String getUserName() { return userName; }
    public String getEmployeeID() { return employeeID; }
    public String getTitle() { return title; }
    public String getFullName() { return fullName; }
    public String getCiDescription() { return ciDescription; }
    public String getEmail() { return email; }
    public String getPhone() { return phone; }
    public String getMobile() { return mobile; }
    public String getDeptName() { return deptName; }
    public String getJobTitle() { return jobTitle; }
    public String getUserDomain() { return userDomain; }
    public String getSmsID() { return smsID; }
    public String getLdapId() { return ldapId; }
    public String getImportFromAD() { return importFromAD; }

    /**
     * Struts fills the form through these setters by property name, so renaming one changes which
     * request parameter it takes.
     */
    public void setUserName(String userName) { this.userName = userName; }
    public void setEmployeeID(String employeeID) { this.employeeID = employeeID; }
    public void setTitle(String title) { this.title = title; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public void setCiDescription(String ciDescription) { this.ciDescription = ciDescription; }
    public void setEmail(String email) { this.email = email; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public void setDeptName(String deptName) { this.deptName = deptName; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
    public void setUserDomain(String userDomain) { this.userDomain = userDomain; }
    public void setSmsID(String smsID) { this.smsID = smsID; }
    public void setLdapId(String ldapId) { this.ldapId = ldapId; }
    public void setImportFromAD(String importFromAD) { this.importFromAD = importFromAD; }
}
