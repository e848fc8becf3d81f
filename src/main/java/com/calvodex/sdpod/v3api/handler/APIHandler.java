package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;

/**
 * Serves the API requests of one entity.
 */
public interface APIHandler {

    /** Runs the request (add, update, get, list, delete or a named operation) and answers its result. */
    APIResult process(APIRequest apiRequest) throws Exception;
}
