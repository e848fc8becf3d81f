package com.calvodex.sdpod.v3api.workflow;

import java.util.ArrayList;

/**
 * An entity handler whose records also take the rules of related modules (EXTENDED_MODULEID).
 */
public interface WorkFlowInstanceHandler {

    ArrayList<Long> getAllRelatedModuleIDsToApplyWorkFlow(WorkFlowExecutionIO workFlowExecutionIO);
}
