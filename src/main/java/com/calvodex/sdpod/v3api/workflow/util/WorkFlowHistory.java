package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The history of what workflows did to a record: the applied operations are gathered and then
 * written to the log. No entity's configuration asks for it here (getWorkFlowHistoryClass).
 */
public class WorkFlowHistory {

    private final List<WorkFlowOperationInfo.OperationDetail> entries = new ArrayList<WorkFlowOperationInfo.OperationDetail>();

    public void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo operationInfo) {
        if (operationInfo != null) {
            entries.addAll(operationInfo.getAppliedWorkFlowOperations());
        }
    }

    public void persistAccumulatedHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO) {
        persistHistoryEntries(workFlowExecutionIO);
    }

    public void persistHistoryEntries(Object reference) {
        for (WorkFlowOperationInfo.OperationDetail entry : entries) {
            WorkFlowRuleUtil.logMessage(WorkFlowHistory.class.getName(), Level.INFO, entry.getOperationType() + " " + entry.getOperationName() + ": " + entry.getOperationResult().actionResultJSON);
        }
        entries.clear();
    }
}
