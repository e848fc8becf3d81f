/*
 * Struts form bean that carries a relationship to be added: the source CI id, the ids of the
 * checked target CIs, and the relationship's text and type id. Every value is held as a string,
 * and the caller converts the ids to numbers.
 */
package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * A relationship from one CI to the checked CIs: its text and type.
 */
public class AddRelationshipForWSForm extends ActionForm {

    private String ciId;
    /**
     * One entry per checked target CI.
     */
    private String[] checkbox;
    private String relationshipText;
    private String relationshipTypeId;

    public String getciId() { return ciId; }
    public void setciId(String ciId) { this.ciId = ciId; }
    public String[] getCheckbox() { return checkbox; }
    public void setCheckbox(String[] checkbox) { this.checkbox = checkbox; }
    public String getRelationshipText() { return relationshipText; }
    public void setRelationshipText(String relationshipText) { this.relationshipText = relationshipText; }
    public String getRelationshipTypeId() { return relationshipTypeId; }
    public void setRelationshipTypeId(String relationshipTypeId) { this.relationshipTypeId = relationshipTypeId; }
}
