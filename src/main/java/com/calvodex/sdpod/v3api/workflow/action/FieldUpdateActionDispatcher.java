/*
 * Applies a field-update action in a workflow run. fireAction picks which of the configured values
 * may be written, then either puts them on the bean about to be written (pre-DB) or sends them as
 * one update call once the record is stored (post-DB), and records what it set as the action
 * result. The nested FieldUpdateDetail holds the override flag and the field entries the
 * dispatcher reads, and its setters throw once the detail is read-only.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Sets fields of the record: before the write on the bean being written, after it through an
 * update of the record (which runs no workflows again). Without override only empty fields are set.
 */
public class FieldUpdateActionDispatcher extends AbstractActionDispatcher {

    public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        super(workFlowExecutionIO, actionDetail);
    }

    /**
     * The bean read here is the new entity object, so pre-DB changes land on the same object that
     * is about to be written.
     */
    protected void fireAction(EntityDOHolder entityDOHolder) throws Exception {
        FieldUpdateDetail detail = (FieldUpdateDetail) actionDetail;
        EntityBeanObject bean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
        JSONObject changes = new JSONObject();
        for (Object[] field : detail.fields) {
            Object current = bean.opt((String) field[0]);
            // A field counts as empty when it is missing, JSON null or has empty text, so without
            // override a present 0 or false is kept. An isOverride of null acts like false.
            if (Boolean.TRUE.equals(detail.isOverride) || current == null || JSONObject.NULL.equals(current) || current.toString().isEmpty()) {
                changes.put((String) field[0], field[2]);
            }
        }
        // Pre-DB, putTracked writes each change onto the bean; an empty change set writes nothing.
        if (detail.isPreDBAction()) {
            for (String key : changes.keySet()) {
                bean.putTracked(key, changes.get(key));
            }
        } else if (!changes.isEmpty()) {
            WorkFlowTransientObject transientObject = new WorkFlowTransientObject();
            transientObject.setInvokedFromPostDBWorkFlow(true);
            HashMap transientValues = new HashMap();
            transientValues.put("WORKFLOW_TRANSIENT_OBJECT", transientObject);
            SDPAPIUtil.invokeUpdateAPI(module, entityID, null, changes, null, true, false, false, false, transientValues, false, false);
        }
        // The result lists the fields that were set; it is an empty object when override is off
        // and every field already had a value.
        actionResult.actionResultJSON = new JSONObject().put("updated_fields", changes);
    }

    public static class FieldUpdateDetail extends AbstractActionDetail<FieldUpdateDetail> {

        protected Boolean isOverride;
        /**
         * Each entry is {fieldName, fieldConfig, value}, and fireAction reads only index 0 and
         * index 2.
         */
        protected List<Object[]> fields = new ArrayList<Object[]>();

        public FieldUpdateDetail(String baseEntityName, Class actionDispatcherClass) {
            super(baseEntityName, ActionType.FIELD_UPDATE, actionDispatcherClass);
        }

        public FieldUpdateDetail setIsOverride(Boolean isOverride) {
            checkAndThrowReadOnlyError();
            this.isOverride = isOverride;
            return this;
        }

        public FieldUpdateDetail addFieldValueToUpdate(String fieldName, Object fieldConfig, Object value) {
            checkAndThrowReadOnlyError();
            fields.add(new Object[] {fieldName, fieldConfig, value});
            return this;
        }
    }
}
