/*
 * Runs v3 API operations inside the server process instead of over HTTP. getRequestForPath turns a
 * URL path into an APIRequest, and the private build and run pair fill a request from an entity
 * name, id, input and options and then execute it. Every public invoke method ends in run, so an
 * error while building a request comes back as a failed request rather than an exception.
 * Parameters named unused, and isImport, are not passed on. The rest are helpers for messages, the
 * client address, file logging, the success test, operation and authorization lookup, and partial
 * record data.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-process calls of the v3 API: each builds the request the servlet would build and runs it
 * through the same pipeline. The answer is the request after the call (er and result filled); a
 * failure is a failed response, not an exception.
 */
public class SDPAPIUtil {

    /**
     * Resolves /<plural>[/<id>][/<sub-plural>[/<sub-id>]][/<field of a reference>][/<operation>]
     * into a request: entity, id, navigation (parent, its id, the field leading here) and operation name.
     */
    public static APIRequest getRequestForPath(String path, EntityOperation operation) throws SDPAPIException {
        // Leading and trailing slashes are stripped and runs of slashes collapse, so "/x//5/"
        // gives ["x","5"]. A null path gives no segments and so error 4007 below.
        String[] segments = path == null ? new String[0] : path.replaceAll("^/+|/+$", "").split("/+");
        // The first segment must be an entity's plural name; anything else is error 4007.
        Entity entity = segments.length == 0 ? null : Entity.getByPluralName(segments[0]);
        if (entity == null) {
            throw new SDPAPIException("No such resource: " + path, 4007);
        }
        APIRequest request = new APIRequest();
        request.operation = operation;
        request.reqPath = path;
        // i walks the segments. An all-digit segment right after an entity name is that entity's
        // id.
        int i = 1;
        if (i < segments.length && segments[i].matches("\\d+")) {
            request.entityId = Long.valueOf(segments[i++]);
        }
        // Each pass uses one segment, or two when an id follows. The segment is tried in order as
        // the plural name of a related entity, a reference field, and finally a trailing operation
        // name.
        while (i < segments.length) {
            String segment = segments[i];
            Entity sub = Entity.getByPluralName(segment);
            Field field = entity.getFieldByName(segment);
            // A sub-resource needs a relationship field from the current entity. The current
            // entity and its id become the parent in the navigation chain, which links to any
            // earlier parent, and the sub-entity becomes current with its own optional id.
            if (sub != null) {
                if (EntityFields.getRelationshipField(entity, sub) == null) {
                    throw new SDPAPIException("No such resource: " + path, 4007);
                }
                request.navigationInfo = new NavigationInfo(entity, request.entityId, EntityFields.getRelationshipField(entity, sub), request.navigationInfo);
                entity = sub;
                request.entityId = null;
                if (++i < segments.length && segments[i].matches("\\d+")) {
                    request.entityId = Long.valueOf(segments[i++]);
                }
            } else if (field != null && field.getRefEntity() != null && i + 1 < segments.length) {
                request.navigationInfo = new NavigationInfo(entity, request.entityId, field, request.navigationInfo);
                entity = field.getRefEntity();
                request.entityId = null;
                i++;
            } else if (i == segments.length - 1) {
                request.convenienceOperationName = segment;
                i++;
            } else {
                // An unknown segment before the end is error 4007.
                throw new SDPAPIException("No such resource: " + path, 4007);
            }
        }
        // The entity kept is the last one reached, not necessarily the first segment's.
        request.entity = entity;
        return request;
    }

    public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
        if (path == null) {
            return null;
        }
        // Only the navigation of the parsed path is kept. A path to a top-level entity has none
        // and gives null, and a path that does not resolve throws.
        APIRequest request = getRequestForPath(path, EntityOperation.GET);
        if (request.navigationInfo == null) {
            return null;
        }
        return request.navigationInfo;
    }

    private static APIRequest build(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            String reqPath, String operationName, boolean skipAuthorization, Long userId, HashMap transientValues) throws SDPAPIException {
        APIRequest request = new APIRequest();
        // Looked up by entity name, not by the plural name used in paths.
        request.entity = Entity.getByName(entityName);
        if (request.entity == null) {
            throw new SDPAPIException("No such entity: " + entityName, 4007);
        }
        request.entityId = id;
        request.operation = operation;
        // An explicit navigation wins; otherwise it is derived from reqPath, and a null reqPath
        // leaves none. A reqPath that does not resolve throws here, which run turns into a failed
        // request.
        request.navigationInfo = navigationInfo != null ? navigationInfo : getNavigationInfo(reqPath);
        request.reqPath = reqPath;
        request.convenienceOperationName = operationName;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        request.userId = userId;
        // input is used as given; the public methods wrap it under the entity name first where the
        // API expects that.
        request.inputData = new InputData(input, request.entity, null);
        request.inputData.setEntityId(id);
        // Each transient value is copied onto the request under the string form of its key. A null
        // map adds none.
        if (transientValues != null) {
            for (Object entry : transientValues.entrySet()) {
                request.setTransientValue(String.valueOf(((Map.Entry) entry).getKey()), ((Map.Entry) entry).getValue());
            }
        }
        return request;
    }

    private static JSONObject wrap(String entityName, JSONObject data) {
        // Puts a copy of data under the entity name: entity "x" with {"a":1} gives {"x":{"a":1}}.
        // Copying through toString keeps later changes to the caller's object out of the request.
        // Null stays null.
        return data == null ? null : new JSONObject().put(entityName, new JSONObject(data.toString()));
    }

    private static APIRequest run(String entityName, Long id, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            String reqPath, String operationName, boolean skipAuthorization, Long userId, HashMap transientValues) throws Exception {
        APIRequest request;
        // A request that cannot be built is still returned, carrying only the operation and the
        // failure recorded by fail, so callers test isAPICallSuccessfull instead of catching.
        // Exceptions thrown by execute itself are not caught here.
        try {
            request = build(entityName, id, operation, input, navigationInfo, reqPath, operationName, skipAuthorization, userId, transientValues);
        } catch (Exception e) {
            request = new APIRequest();
            request.operation = operation;
            return request.fail(e);
        }
        return request.execute();
    }

    /** Add or update (or a named operation) with the entity's data unwrapped. */
    public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject data, NavigationInfo navigationInfo, String reqPath,
            String operationName, boolean skipAuthorization, boolean unused1, boolean unused2, Long userId, boolean isImport, HashMap transientValues, boolean unused3) throws Exception {
        // isImport and the unused flags are not passed on.
        return run(entityName, id, operation, wrap(entityName, data), navigationInfo, reqPath, operationName, skipAuthorization, userId, transientValues);
    }

    public static APIRequest invokeAPICall(String entityName, Long id, EntityOperation operation, JSONObject data, NavigationInfo navigationInfo, String reqPath,
            String operationName, boolean skipAuthorization, boolean unused1, boolean unused2, Long userId, boolean isImport, HashMap transientValues, boolean unused3, boolean unused4) throws Exception {
        // The extra trailing flag is dropped.
        return invokeAPICall(entityName, id, operation, data, navigationInfo, reqPath, operationName, skipAuthorization, unused1, unused2, userId, isImport, transientValues, unused3);
    }

    public static APIRequest invokeAddAPI(String entityName, String reqPath, JSONObject data, Long userId, boolean skipAuthorization, boolean unused1,
            boolean unused2, boolean unused3, HashMap transientValues, boolean unused4, boolean unused5) throws Exception {
        return run(entityName, null, EntityOperation.ADD, wrap(entityName, data), null, reqPath, null, skipAuthorization, userId, transientValues);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long id, String reqPath, JSONObject data, Long userId, boolean skipAuthorization, boolean unused1,
            boolean unused2, boolean unused3, HashMap transientValues, boolean unused4, boolean unused5) throws Exception {
        return run(entityName, id, EntityOperation.UPDATE, wrap(entityName, data), null, reqPath, null, skipAuthorization, userId, transientValues);
    }

    /** A named operation; its data comes wrapped under the entity name as a client sends it. */
    public static APIRequest invokeConvenienceOperation(String entityName, Long id, NavigationInfo navigationInfo, EntityOperation operation, JSONObject data,
            String reqPath, String operationName, Long userId, boolean skipAuthorization, boolean unused1, boolean unused2, boolean unused3, HashMap transientValues, boolean unused4) throws Exception {
        // Unlike invokeAPICall, data is not wrapped, because it already carries the entity-name
        // key.
        return run(entityName, id, operation, data, navigationInfo, reqPath, operationName, skipAuthorization, userId, transientValues);
    }

    public static APIRequest invokeDeleteAPI(String entityName, Long id, String reqPath, Long userId, boolean skipAuthorization, boolean unused1, boolean unused2, HashMap transientValues) throws Exception {
        return run(entityName, id, EntityOperation.DELETE, null, null, reqPath, null, skipAuthorization, userId, transientValues);
    }

    public static APIRequest invokeGetAPI(String entityName, Long id, String reqPath, Long userId, boolean skipAuthorization, boolean unused1, boolean unused2, HashMap transientValues) throws Exception {
        return run(entityName, id, EntityOperation.GET, null, null, reqPath, null, skipAuthorization, userId, transientValues);
    }

    /** A list; input is {"list_info": {...}} or the list info itself. */
    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String reqPath, String parentEntityName,
            Long userId, boolean skipAuthorization, boolean unused1, Object unused2, Object unused3, HashMap transientValues, boolean unused4) throws Exception {
        // Bare list info is wrapped as {"list_info": input}. Null input, or input that already
        // holds list_info, is passed as is.
        JSONObject listInput = input == null || input.has("list_info") ? input : new JSONObject().put("list_info", input);
        return run(entityName, null, EntityOperation.GET, listInput, navigationInfo, reqPath, null, skipAuthorization, userId, transientValues);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, NavigationInfo navigationInfo, Long userId, Boolean skipAuthorization, Boolean unused1) throws Exception {
        // A null skipAuthorization counts as false. reqPath is null, so only navigationInfo can
        // supply a parent.
        return invokeListAPICall(entityName, listInfo, navigationInfo, null, null, userId, Boolean.TRUE.equals(skipAuthorization), false, false, false, null, false);
    }

    /**
     * One call per id (ids given) or per element of input (each with its id); the first failed
     * call, else the last.
     */
    public static APIRequest invokeBulkOperation(String entityName, Long[] ids, EntityOperation operation, JSONArray input, NavigationInfo navigationInfo, Object unused1,
            Object unused2, boolean skipAuthorization, boolean unused3, Object unused4, Object unused5, Object unused6, boolean unused7, boolean unused8, HashMap transientValues, boolean unused9, boolean unused10) throws Exception {
        APIRequest last = null;
        // ids wins when both are given; when ids is null, input must not be null. An empty array
        // makes no calls and returns null.
        int count = ids != null ? ids.length : input.length();
        for (int i = 0; i < count; i++) {
            JSONObject data = ids != null ? null : input.getJSONObject(i);
            // In input mode each element must have a numeric "id"; otherwise getLong throws and
            // the remaining elements are not tried.
            Long id = ids != null ? ids[i] : data.getLong("id");
            // Each call gets the element wrapped under the entity name, with no request path and
            // no user id. In ids mode the data is null.
            last = run(entityName, id, operation, wrap(entityName, data), navigationInfo, null, null, skipAuthorization, null, transientValues);
            // Stops at the first failure, so later items are not processed while earlier calls
            // stay done.
            if (!isAPICallSuccessfull(last)) {
                return last;
            }
        }
        return last;
    }

    /** The message of the key in the messages bundle. */
    public static String getI18NString(String key) {
        // A new bundle is built on each call, without a servlet request.
        return new SDResourceBundle((HttpServletRequest) null).getString(key);
    }

    public static String getI18NString(String key, Object[] args) {
        // The key's message is a MessageFormat pattern: "{0} of {1}" with ["a","b"] gives "a of
        // b". Quotes in the message follow MessageFormat rules.
        return MessageFormat.format(getI18NString(key), args);
    }

    /** The address of the request's client. */
    public static String getClientIP(javax.servlet.http.HttpServletRequest request) {
        // getRemoteAddr is the address of the direct peer, so behind a proxy it is the proxy's
        // address.
        return request.getRemoteAddr();
    }

    /** Logs a file written (upload) or read. */
    public static void logFileIO(String reqPath, String fileName, Long size, String directory, Long userId, String module, String clientIP, boolean upload) {
        // The array order matches the placeholders, with {0} being "Uploaded" or "Read". Logged at
        // INFO.
        Logger.getLogger(SDPAPIUtil.class.getName()).log(Level.INFO, "{0} {1} ({2} bytes) in {3} by user {4} from {5}, module {6}, request {7}",
                new Object[] {upload ? "Uploaded" : "Read", fileName, size, directory, userId, clientIP, module, reqPath});
    }

    public static void logFileOperationError(String fileName, String message) {
        // Logged at WARNING with the file name and the reason.
        Logger.getLogger(SDPAPIUtil.class.getName()).log(Level.WARNING, "File {0} refused: {1}", new Object[] {fileName, message});
    }

    /** True when the call answered response_status.status "success". */
    public static boolean isAPICallSuccessfull(APIRequest request) {
        // A request with no er counts as failed. Otherwise the status is read from the result JSON
        // for the request's operation, and a missing response_status or status throws a
        // JSONException.
        return request.er != null && "success".equals(request.er.getResultJSON(request.operation).getJSONObject("response_status").getString("status"));
    }

    /** The entity's operation of that name (get_list, add, ... or a custom one) with its roles, or null. */
    public static Operation getEntityOperation(Entity entity, String operationName) {
        // Roles come from the entity under the same name. An operation the entity lacks gives
        // null, not an error.
        return entity.hasOperation(operationName) ? new Operation(operationName, entity.getRoles(operationName)) : null;
    }

    /** What a named operation is authorized as: the operation, its name, the parent navigation. */
    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isCustom) {
        // entity and isCustom are not used; the result rests only on the operation, its name and
        // the navigation.
        return new AuthInfo(operation, operationName, navigationInfo);
    }

    /** {id, name, ...} of a record of the entity. */
    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        // The cast expects the entity's handler to be a DefaultEntityHandler; any other handler
        // type throws a ClassCastException.
        return ((DefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
    }
}
