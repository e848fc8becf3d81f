/*
 * Wraps in-process v3 API calls for workflow code. A static factory of InternalAPICallBuilder
 * fixes the entity, id, operation and input; optional setters add the URL, convenience operation,
 * transient map, user and authorization flag; buildAndInvoke then picks the SDPAPIUtil entry point
 * and wraps the APIRequest in an InternalAPICallResult. GetListAPICallBuilder builds the
 * search-criteria arrays those list calls take, and the result object reads success, result JSON
 * and output data from the request.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A call of the v3 API made in-process by the workflows (through SDPAPIUtil): built, then run.
 */
public class InternalAPICallDetail {

    /** Builds and runs one call: a get, a list, or an add. */
    public static class InternalAPICallBuilder {

        /**
         * A null entity marks a call made by URL path; entity, id and operation cannot change
         * after construction.
         */
        private final Entity entity;
        private final Long id;
        private final EntityOperation operation;
        private JSONObject input;
        private String url;
        private String convenienceOperation;
        private HashMap transientObj;
        private Long userId;
        /**
         * Authorization is skipped unless a caller sets this to false.
         */
        private boolean skipAuthorization = true;

        private InternalAPICallBuilder(Entity entity, Long id, EntityOperation operation, JSONObject input) {
            this.entity = entity;
            this.id = id;
            this.operation = operation;
            this.input = input;
        }

        public static InternalAPICallBuilder getBuilderForGetAPI(Entity entity, Long id) {
            return new InternalAPICallBuilder(entity, id, EntityOperation.GET, null);
        }

        public static InternalAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONArray searchCriteria) {
            // The input becomes {"list_info":{"search_criteria":[...]}}, the shape
            // invokeListAPICall receives as its input.
            return new InternalAPICallBuilder(entity, null, EntityOperation.GET, new JSONObject().put("list_info", new JSONObject().put("search_criteria", searchCriteria)));
        }

        public static InternalAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo) {
            return new InternalAPICallBuilder(entity, null, EntityOperation.GET, new JSONObject().put("list_info", listInfo));
        }

        /** A list by its URL (/<plural>/<id>/<sub-plural>). */
        public static InternalAPICallBuilder getBuilderForGetListAPI(String url) {
            // With no entity, invoke resolves the request from this URL instead of from an entity
            // name.
            return new InternalAPICallBuilder(null, null, EntityOperation.GET, null).setAPIURL(url);
        }

        public static InternalAPICallBuilder getBuilderForAddAPI(Entity entity, EntityBeanObject bean) {
            // The bean itself is the add's input JSON.
            return new InternalAPICallBuilder(entity, null, EntityOperation.ADD, bean);
        }

        public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
            this.convenienceOperation = convenienceOperation;
            return this;
        }

        public InternalAPICallBuilder setAPIURL(String url) {
            this.url = url;
            return this;
        }

        public InternalAPICallBuilder setTransientObj(HashMap transientObj) {
            this.transientObj = transientObj;
            return this;
        }

        public InternalAPICallBuilder setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        public InternalAPICallBuilder setSkipAuthorization(boolean skipAuthorization) {
            this.skipAuthorization = skipAuthorization;
            return this;
        }

        public InternalAPICallBuilder setTrackKeys(Boolean trackKeys) {
            return this;
        }

        /** Runs the call; a call that cannot be made answers as failed. */
        public InternalAPICallResult buildAndInvoke() {
            try {
                return new InternalAPICallResult(invoke());
            } catch (Exception e) {
                // A failure, including one thrown by SDPAPIUtil, is turned into a bare APIRequest
                // that holds only the operation and is marked through fail(e), so callers test
                // isAPICallSuccessfull instead of catching.
                APIRequest failed = new APIRequest();
                failed.operation = operation;
                return new InternalAPICallResult(failed.fail(e));
            }
        }

        private APIRequest invoke() throws Exception {
            APIRequest request;
            // The branches are tried in this order: URL path, add, get by id, convenience
            // operation, and list. For example, getBuilderForGetListAPI(entity, criteria) has an
            // entity, GET and no id or convenience operation, so it ends in invokeListAPICall.
            // Because the id is checked first, a get builder with a convenience operation still
            // makes a plain get.
            if (entity == null) {
                request = SDPAPIUtil.getRequestForPath(url, operation);
                // The path-based request gets an InputData that names only the entity the path
                // resolved to.
                request.inputData = new com.calvodex.sdpod.v3api.InputData(null, request.entity, null);
                request.requestPolicy.skipAuthorization = skipAuthorization;
                request.userId = userId;
                request.execute();
            } else if (operation == EntityOperation.ADD) {
                request = SDPAPIUtil.invokeAddAPI(entity.getName(), url, input, userId, skipAuthorization, false, false, false, transientObj, false, false);
            } else if (id != null) {
                request = SDPAPIUtil.invokeGetAPI(entity.getName(), id, url, userId, skipAuthorization, false, false, transientObj);
            } else if (convenienceOperation != null) {
                request = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), null, null, operation, input, url, convenienceOperation, userId,
                        skipAuthorization, false, false, false, transientObj, false);
            } else {
                request = SDPAPIUtil.invokeListAPICall(entity.getName(), input, null, url, null, userId, skipAuthorization, false, false, false, transientObj, false);
            }
            return request;
        }
    }

    /** Search criteria of a list call. */
    public static class GetListAPICallBuilder {

        /**
         * For field f and values ["a"] this gives a one-element array
         * [{"field":"f","condition":<condition text>,"values":["a"]}].
         */
        public static JSONArray constructSearchCriteria(String field, Operation.Conditions condition, JSONArray values) {
            return new JSONArray().put(new JSONObject().put("field", field).put("condition", condition.toString()).put("values", values));
        }

        public static JSONArray constructSearchCriteria(String field, Operation.Conditions condition, String value, JSONArray previous, String logicalOperator, boolean asGroup) {
            // The previous array, when given, is changed in place and returned, so chained calls
            // build one criteria list; each added entry has a single "value" and its
            // logical_operator.
            JSONArray criteria = previous == null ? new JSONArray() : previous;
            return criteria.put(new JSONObject().put("field", field).put("condition", condition.toString()).put("value", value).put("logical_operator", logicalOperator));
        }
    }

    /** The outcome of a call. */
    public static class InternalAPICallResult {

        private final APIRequest request;

        InternalAPICallResult(APIRequest request) {
            this.request = request;
        }

        public boolean isAPICallSuccessfull() {
            return SDPAPIUtil.isAPICallSuccessfull(request);
        }

        public JSONObject getResultJSON() {
            // Reads the result JSON from the request's er for the request's own operation.
            return request.er.getResultJSON(request.operation);
        }

        /** The bean of a get, the beans of a list (JSONObject[]). */
        public Object getOutputData() {
            // A request without er yields null. A List or JSONArray (a list call) becomes a
            // JSONObject[], and anything else, such as a get's bean, is returned as is. For a
            // JSONArray, getJSONObject throws when an element is not an object.
            Object data = request.er == null ? null : request.er.getData();
            if (data instanceof List) {
                return ((List) data).toArray(new JSONObject[0]);
            }
            if (data instanceof JSONArray) {
                JSONArray array = (JSONArray) data;
                JSONObject[] beans = new JSONObject[array.length()];
                for (int i = 0; i < beans.length; i++) {
                    beans[i] = array.getJSONObject(i);
                }
                return beans;
            }
            return data;
        }

        public APIRequest getApiRequest() {
            return request;
        }
    }
}
