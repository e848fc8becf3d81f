package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The result of an API call: its response and the JSON made of it (kept, so that changes made to
 * it stay in the answer).
 */
public class APIResult {

    public EntityOrRelationshipResponse er;
    private JSONObject resultJSON;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        if (resultJSON == null) {
            resultJSON = er.getResultJSON(operation);
        }
        return resultJSON;
    }
}
