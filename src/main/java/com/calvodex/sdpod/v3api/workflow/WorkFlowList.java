package com.calvodex.sdpod.v3api.workflow;

/**
 * A workflow that runs a list of actions in order.
 */
public interface WorkFlowList extends WorkFlow {
}
