package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;

import java.util.Optional;

/**
 * The factory of one workflow type: the top-level list of its rules for an execution.
 */
public interface WorkFlowFactory extends ActionFactory {

    String getWorkFlowType();

    Optional<ActionDetail> getWorkFlowDetail() throws Exception;
}
