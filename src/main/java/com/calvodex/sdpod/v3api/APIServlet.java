/*
 * Turns each HTTP request into an API call and writes back its answer. The method picks the
 * operation, and parameters() gathers input_data and the other parameters. The path gives an
 * APIRequest whose InputData carries the parsed JSON, bulk ids, uploaded files and parameters, and
 * execute() fills in its result. The result JSON is written back with an HTTP status taken from
 * response_status, but a download that finds its attachment streams the file through download()
 * instead. Any exception becomes one failed message in a new response, so errors get the same
 * status mapping.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 API at /api/v3/*: POST adds, PUT updates, GET gets or lists, DELETE deletes; the input is
 * JSON in the input_data parameter (query string or form body); the answer is JSON with
 * response_status. Multipart files (the security filter's MULTIPART_FORM_REQUEST) go on the input's
 * file list; GET .../attachments/<id>/download answers the attachment's file.
 */
public class APIServlet extends HttpServlet {

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String method = request.getMethod();
        // Any method other than POST, PUT or DELETE, HEAD and OPTIONS included, is handled as GET.
        EntityOperation operation = "POST".equals(method) ? EntityOperation.ADD : "PUT".equals(method) ? EntityOperation.UPDATE
                : "DELETE".equals(method) ? EntityOperation.DELETE : EntityOperation.GET;
        JSONObject answer;
        int httpStatus = HttpServletResponse.SC_OK;
        // The pattern is matched against the URI without the context path; download.group(1) is
        // read later as the attachment id.
        Matcher download = AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(request.getRequestURI().substring(request.getContextPath().length()));
        // Only GET downloads; a matching path under another method is handled as an ordinary call.
        boolean isDownload = operation == EntityOperation.GET && download.matches();
        try {
            Map<String, String[]> params = parameters(request, operation);
            String input = params.containsKey("input_data") ? params.get("input_data")[0] : null;
            JSONObject inputJSON;
            try {
                // Missing or blank input_data gives a null inputJSON, not an empty object;
                // malformed JSON fails with 4001, naming input_data as the field.
                inputJSON = input == null || input.trim().isEmpty() ? null : new JSONObject(input);
            } catch (JSONException e) {
                throw new SDPAPIException("input_data is not valid JSON", 4001, "input_data");
            }
            // For a download the trailing "/download" (and any slashes after it) is cut off, so
            // the path resolves as a plain GET of the attachment record.
            APIRequest apiRequest = SDPAPIUtil.getRequestForPath(isDownload ? request.getPathInfo().replaceAll("/download/*$", "") : request.getPathInfo(), operation);
            // The ids of a change on the plural path: those of the elements of its array {"<plural>": [{"id": ...}, ...]}.
            JSONArray bulk = apiRequest.entityId == null && operation != EntityOperation.ADD && inputJSON != null ? inputJSON.optJSONArray(apiRequest.entity.getPluralName()) : null;
            // An element without a numeric id makes getLong throw a JSONException, which the catch
            // below turns into a 4004 failure.
            Long[] ids = bulk == null ? null : new Long[bulk.length()];
            for (int i = 0; ids != null && i < ids.length; i++) {
                ids[i] = bulk.getJSONObject(i).getLong("id");
            }
            apiRequest.inputData = new InputData(inputJSON, apiRequest.entity, ids);
            // Files that the filter left under this attribute are added to the input's file list;
            // without the attribute the list stays empty.
            List<UploadedFileItem> files = (List<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
            if (files != null) {
                apiRequest.inputData.getFileList().addAll(files);
            }
            // Set after construction; InputData.getCurrentEntityID falls back to this id when no
            // current id has been set.
            apiRequest.inputData.setEntityId(apiRequest.entityId);
            apiRequest.inputData.setParams(params);
            apiRequest.userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            apiRequest.requestPolicy.fromClient = true;
            apiRequest.clientIP = request.getRemoteAddr();
            apiRequest.execute();
            // APIResult caches this JSON, so later reads return the same object.
            answer = apiRequest.result.getResultJSON(operation);
            // The download streams only when the answer holds "attachment", which getResultJSON
            // puts in only on success; a failed lookup falls through and is written as JSON with
            // its error status.
            if (isDownload && answer.has("attachment")) {
                download(response, Long.valueOf(download.group(1)), answer.getJSONObject("attachment"));
                // Returning skips the JSON writing below, because the body has already been
                // streamed.
                return;
            }
        } catch (Exception e) {
            // Exceptions other than SDPAPIException report 4004 with their own message and no
            // field.
            int code = e instanceof SDPAPIException ? ((SDPAPIException) e).getErrorCode() : 4004;
            EntityMessages messages = new EntityMessages();
            messages.addMessage(MessageType.FAILED, code, e.getMessage(), e instanceof SDPAPIException ? ((SDPAPIException) e).getField() : null);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("response");
            er.addMessages(messages);
            answer = er.getResultJSON(operation);
        }
        JSONObject status = answer.getJSONObject("response_status");
        if ("failed".equals(status.getString("status"))) {
            int code = status.getInt("status_code");
            // Success stays 200. On failure, 4002 gives 403, 4007 gives 404 and 4004 gives 500.
            // Every other code gives 400, including 4001, 4012, 7001 and the 4000 of a response
            // with several messages.
            httpStatus = code == 4002 ? HttpServletResponse.SC_FORBIDDEN : code == 4007 ? HttpServletResponse.SC_NOT_FOUND
                    : code == 4004 ? HttpServletResponse.SC_INTERNAL_SERVER_ERROR : HttpServletResponse.SC_BAD_REQUEST;
        }
        response.setStatus(httpStatus);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
    }

    /** Streams the stored file of the attachment (unzipped when stored password protected). */
    private static void download(HttpServletResponse response, Long id, JSONObject attachment) throws Exception {
        // The finally block deletes the temporary file even when the copy fails partway.
        File file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(id);
        try {
            response.setContentType(attachment.optString("content_type", "application/octet-stream"));
            // Quotes are removed from the name so it cannot close the header's quoted filename
            // early.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
        } finally {
            AttachmentAPIUtil.getInstance().deleteTmpFile(file);
        }
    }

    /**
     * The request's parameters. PUT and DELETE bodies (application/x-www-form-urlencoded) are read
     * here, as the container parses form bodies of POST only.
     */
    private static Map<String, String[]> parameters(HttpServletRequest request, EntityOperation operation) throws IOException {
        // POST, GET and multipart requests use the container's map; only PUT and DELETE with a
        // form body are parsed by hand.
        if (operation == EntityOperation.ADD || operation == EntityOperation.GET || request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
            return request.getParameterMap();
        }
        Map<String, List<String>> values = new HashMap<String, List<String>>();
        // Reading the stream consumes the body, so nothing else can read it again.
        String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
        // The query string is read before the body, so for a repeated name the query value comes
        // first, and service() takes only index 0.
        for (String text : Arrays.asList(request.getQueryString(), body)) {
            // Empty pairs are skipped; "a=1&&b" gives a=["1"] and b=[""].
            for (String pair : text == null ? new String[0] : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                // URLDecoder turns "+" into a space; a malformed % escape throws, and service()
                // reports it as 4004.
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                values.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
            }
        }
        // The lists become arrays so the result has the same shape as getParameterMap().
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            params.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
        return params;
    }
}
