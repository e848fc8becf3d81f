/*
 * Struts form bean that carries the ids chosen on the software pages. Struts fills it from request
 * parameters through the setters, and the actions read it back, as addToSuiteSoftware does with
 * suiteId and softwareId; each field stays null until it is set.
 */
package com.adventnet.servicedesk.software.form;

import org.apache.struts.action.ActionForm;

/**
 * The software pages' form: the selected software, workstations, suite and software type.
 */
public class SoftwareHomeForm extends ActionForm {

    /**
     * The array setters and getters keep and answer the given array itself.
     */
    private Long[] softwareId;
    private Long[] wsId;
    private Long suiteId;
    private Long swTypeId;

    public Long[] getSoftwareId() {
        return softwareId;
    }

    public void setSoftwareId(Long[] softwareId) {
        this.softwareId = softwareId;
    }

    public Long[] getWsId() {
        return wsId;
    }

    public void setWsId(Long[] wsId) {
        this.wsId = wsId;
    }

    public Long getSuiteId() {
        return suiteId;
    }

    public void setSuiteId(Long suiteId) {
        this.suiteId = suiteId;
    }

    public Long getSwTypeId() {
        return swTypeId;
    }

    public void setSwTypeId(Long swTypeId) {
        this.swTypeId = swTypeId;
    }
}
