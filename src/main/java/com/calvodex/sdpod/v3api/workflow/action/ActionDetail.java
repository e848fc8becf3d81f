package com.calvodex.sdpod.v3api.workflow.action;

import org.json.JSONObject;

/**
 * The description of one action of a workflow: what runs it (the dispatcher), and, while
 * partial, the factory that completes it.
 */
public interface ActionDetail {

    Class getActionDispatcherClass();

    boolean isPartialActionData();

    Class getActionFactoryClass();

    ActionDetail markAsReadOnly(boolean readOnly);

    boolean isPreDBAction();

    JSONObject toJSONObject();
}
