package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A requester's details.
 */
public class RequesterDefForm extends ActionForm {

    private String userName;
    private String employeeID;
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
}
