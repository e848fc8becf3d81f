/*
 * Holds the product type fields as Struts form text with plain accessors. Category and resource
 * type come in as unparsed strings, and nothing here checks that any field is set.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A product type: its name, category and resource type (ids as text).
 */
public class SetUpCommonForm extends ActionForm {

    private String name;
    private String category;
    private String resourceType;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getResourceType() { return resourceType; }
    public void setResourceType(String resourceType) { this.resourceType = resourceType; }
}
