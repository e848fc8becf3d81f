/*
 * Carries the department setup fields between a Struts form and its action through plain getters
 * and setters. Every value stays as the submitted text, with no checks or conversion, so
 * validation and parsing fall to the code that reads it.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A department: its name, description and site, and the CI that stands for it.
 */
public class DepartmentDefForm extends ActionForm {

    private String departmentName;
    private String description;
    /**
     * Held as text even though it holds a type id, so a blank or non-numeric value is stored as it
     * is.
     */
    private String ciTypeId;
    private String ciName;
    private String location;
    private String ciSite;

    public String getDepartmentName() { return departmentName; }
    public void setDepartmentName(String departmentName) { this.departmentName = departmentName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCiTypeId() { return ciTypeId; }
    public void setCiTypeId(String ciTypeId) { this.ciTypeId = ciTypeId; }
    public String getCiName() { return ciName; }
    public void setCiName(String ciName) { this.ciName = ciName; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getCiSite() { return ciSite; }
    public void setCiSite(String ciSite) { this.ciSite = ciSite; }
}
