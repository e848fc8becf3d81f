package com.calvodex.sdpod.v3api.workflow.action;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What an action reported when it ran.
 */
public class ActionResult {

    public Map additionalInfo = new HashMap();
    public JSONObject actionResultJSON;
}
