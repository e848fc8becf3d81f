package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One call through the API pipeline, from the servlet or from SDPAPIUtil: what is asked, by whom,
 * and, after execute(), its response (er, result). Roles come from the container's sign-in of the
 * HTTP request being served; a call on a thread with no signed-in HTTP request (a scheduled task,
 * an import) is the program's own work and passes the role checks.
 */
public class APIRequest {

    private static final Logger LOGGER = Logger.getLogger(APIRequest.class.getName());

    /** How the request may be served. */
    public static class RequestPolicy {
        public boolean skipAuthorization;
        public boolean fromClient;
    }

    /** A request queued by its parent request on the entity a field of the parent refers to. */
    public static class SubApiRequest extends APIRequest {
        public Field parentField;
        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest, Field parentField) {
            this.parentRequest = parentRequest;
            this.parentField = parentField;
            this.entity = parentField.getRefEntity();
            this.userId = parentRequest.userId;
            this.requestPolicy = parentRequest.requestPolicy;
            this.clientIP = parentRequest.clientIP;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        public boolean isSubRequest() {
            return true;
        }
    }

    /** Work a listener leaves for after the write (run by the listener with the write's event). */
    public interface PostExecuteAction {
        void executePostActions(EntityEvent event);
    }

    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    public Object convenienceOperationParam;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public Long userId;
    public AuthInfo authInfo;
    public RequestPolicy requestPolicy = new RequestPolicy();
    public List<SubApiRequest> subRequest = new ArrayList<SubApiRequest>();
    public EntityOrRelationshipResponse er;
    public APIResult result;
    public String reqPath;
    public String clientIP;
    public List<PostExecuteAction> postExecuteActions = new ArrayList<PostExecuteAction>();
    private final Map<String, Object> transientValues = new HashMap<String, Object>();

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /** The signed-in user's role; true when no signed-in HTTP request is being served. */
    public boolean isUserInRole(String role) {
        try {
            return ServiceDeskUtil.getInstance().getUserId() == null || ServiceDeskUtil.getInstance().isUserContainsRole(role);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isBulkOperation() {
        return inputData != null && inputData.getEntityIDs() != null;
    }

    public boolean isSubRequest() {
        return false;
    }

    /** Queues a request on the entity parentField refers to; highestPriority puts it first. */
    public SubApiRequest addSubRequest(Field parentField, InputData data, boolean fromParent, boolean highestPriority) {
        SubApiRequest sub = new SubApiRequest(this, parentField);
        sub.inputData = data;
        sub.operation = EntityOperation.ADD;
        if (highestPriority) {
            subRequest.add(0, sub);
        } else {
            subRequest.add(sub);
        }
        return sub;
    }

    /**
     * Runs the request through its entity's handler with the request bound to the thread. A
     * failure becomes a failed response (er), never an exception.
     */
    public APIRequest execute() {
        APIRequest previous = APIContext.setAPIRequest(this);
        try {
            result = entity.getHandlerInstance().process(this);
            er = result.er;
        } catch (Exception e) {
            fail(e);
        } finally {
            APIContext.setAPIRequest(previous);
        }
        return this;
    }

    /**
     * Makes this request's response the failure of e (its error code, else 4004; a plain Exception
     * answers the code's own error text, any other exception "The operation failed."). A record
     * bean that could not read itself (EntityBeanObject.opt) answers the reading's error.
     */
    public APIRequest fail(Exception e) {
        if (e instanceof IllegalStateException && e.getCause() instanceof SDPAPIException) {
            e = (SDPAPIException) e.getCause();
        }
        int code = 4004;
        String message = e.getMessage();
        String field = null;
        if (e instanceof SDPAPIException) {
            code = ((SDPAPIException) e).getErrorCode();
            field = ((SDPAPIException) e).getField();
        } else {
            LOGGER.log(Level.WARNING, "API call on " + entity + " failed", e);
            message = e.getClass() == Exception.class && message != null ? message : "sdp.common.failed";
        }
        EntityMessages messages = new EntityMessages();
        messages.addMessage(MessageType.FAILED, code, message, field);
        er = new EntityOrRelationshipResponse(entity == null ? "response" : entity.getName(), false);
        er.addMessages(messages);
        result = new APIResult(er);
        return this;
    }
}
