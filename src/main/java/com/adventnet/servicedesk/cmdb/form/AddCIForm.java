package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * A configuration item being added or edited; the history step reads how the change was made
 * (operation mode: manual, LDAP import, data import, ...).
 */
public class AddCIForm extends ActionForm {

    private String operationMode = "manual";

    public String getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(String operationMode) {
        this.operationMode = operationMode;
    }
}
