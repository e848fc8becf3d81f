/*
 * Holds the fields of the network scan page as Struts form properties. Each is a plain String that
 * the framework fills from the request parameter of the same name, and the action reads them after
 * submission.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

/**
 * The network scan form: a single network by name or a range of addresses, the scan mode and a
 * description, with the button that was pressed.
 */
public class NetworkForm extends ActionForm {

    /**
     * Only the submit button the user pressed sends its name, so only one of these two properties
     * is set. The action can tell save from save-and-scan by which one is non-null.
     */
    private String saveButton;
    private String saveAndScanButton;
    /**
     * Chooses between the single name and the from/to range below. It is kept as raw text and not
     * parsed here.
     */
    private String specifyRange;
    private String isAgentMode;
    private String fromAddress;
    private String toAddress;
    private String name;
    private String description;

    public String getSaveButton() {
        return saveButton;
    }

    public void setSaveButton(String saveButton) {
        this.saveButton = saveButton;
    }

    public String getSaveAndScanButton() {
        return saveAndScanButton;
    }

    public void setSaveAndScanButton(String saveAndScanButton) {
        this.saveAndScanButton = saveAndScanButton;
    }

    public String getSpecifyRange() {
        return specifyRange;
    }

    public void setSpecifyRange(String specifyRange) {
        this.specifyRange = specifyRange;
    }

    public String getIsAgentMode() {
        return isAgentMode;
    }

    public void setIsAgentMode(String isAgentMode) {
        this.isAgentMode = isAgentMode;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
