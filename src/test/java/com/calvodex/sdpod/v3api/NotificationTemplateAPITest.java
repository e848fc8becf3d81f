/*
 * Drives the notification template endpoints of the v3 API over HTTP as administrator, jdoe and
 * guest, and checks the JSON answers and status codes. Every request goes through call, and names
 * flattens a variable array so tests can search it as text. listGetUpdateAndDelete edits template
 * 1 and deletes template 11, so its later reads depend on its earlier writes.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The v3 API on notification templates: dollar variables, metainfo, list, get, update, delete.
 */
class NotificationTemplateAPITest extends WebTestBase {

    private static final String PATH = "/api/v3/notification_templates";

    /**
     * A null json sends no input, so inQuery is false and the body is null. For GET "/metainfo"
     * with {"for":"Request"} the URL becomes PATH + "/metainfo?input_data=" plus the URL-encoded
     * JSON, with a null body. A PUT keeps the path and sends that input_data string as the body.
     */
    private static JSONObject call(String method, String user, String path, String json) throws Exception {
        String input = json == null ? null : "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
        boolean inQuery = "GET".equals(method) && input != null;
        return new JSONObject(send(method, user, PATH + path + (inQuery ? "?" + input : ""), inQuery ? null : input).body());
    }

    private static int code(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    /**
     * Each name is followed by one space so callers can match whole names: text holding
     * "$UDF_CHAR10 " does not contain "$UDF_CHAR1 ". An empty array gives an empty string.
     */
    private static String names(JSONArray variables) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < variables.length(); i++) {
            sb.append(variables.getJSONObject(i).getString("name")).append(' ');
        }
        return sb.toString();
    }

    @Test
    void dollarVariablesOfTheModuleAndOfTheTemplatesModule() throws Exception {
        JSONObject subject = call("GET", "administrator", "/subject_dollar_variables", "{\"module\":\"request\"}");
        assertTrue(names(subject.getJSONArray("subject_dollar_variables")).contains("$RequestId "), subject.toString());
        JSONObject content = call("GET", "administrator", "/12/content_dollar_variables", "{\"module\":\"change\"}");
        assertTrue(names(content.getJSONArray("content_dollar_variables")).contains("$ReasonForChange "), content.toString());
        // Each of these three calls changes one thing in a request that passes: template 10, an id
        // with no template, and module problem. All three expect 4001.
        assertEquals(4001, code(call("GET", "administrator", "/10/subject_dollar_variables", "{\"module\":\"request\"}")));
        assertEquals(4001, code(call("GET", "administrator", "/99999/subject_dollar_variables", "{\"module\":\"request\"}")));
        assertEquals(4001, code(call("GET", "administrator", "/subject_dollar_variables", "{\"module\":\"problem\"}")));
        assertEquals(4002, code(call("GET", "guest", "/subject_dollar_variables", "{\"module\":\"request\"}")));
    }

    @Test
    void metainfoListsTheAllowedVariablesWithTheAdditionalFields() throws Exception {
        JSONObject fields = call("GET", "administrator", "/metainfo", "{\"for\":\"Request\"}").getJSONObject("metainfo").getJSONObject("fields");
        String subject = names(fields.getJSONObject("subject").getJSONArray("allowed_variables"));
        assertTrue(subject.contains("$UDF_CHAR1 ") && subject.contains("$UDF_MULTI1 "), subject);
        fields = call("GET", "administrator", "/metainfo", "{\"for\":\"change\"}").getJSONObject("metainfo").getJSONObject("fields");
        subject = names(fields.getJSONObject("subject").getJSONArray("allowed_variables"));
        String content = names(fields.getJSONObject("content").getJSONArray("allowed_variables"));
        assertTrue(subject.contains("$UDF_CHAR1 ") && content.contains("$ReasonForChange "), content);
        // $ReasonForChange is allowed in the change content but not in the change subject.
        assertFalse(subject.contains("$ReasonForChange "), subject);
        assertEquals(4002, code(call("GET", "guest", "/metainfo", "{\"for\":\"Request\"}")));
    }

    @Test
    void listGetUpdateAndDelete() throws Exception {
        String all = call("GET", "administrator", "", "{\"list_info\":{\"row_count\":100}}").getJSONArray("notification_templates").toString();
        assertTrue(all.contains("\"BR\"") && !all.contains("Approval_Request_Level2"), all);
        assertEquals(4001, code(call("GET", "administrator", "/7", null)));
        // jdoe's list holds only request templates; an empty list also passes this loop.
        JSONArray own = call("GET", "jdoe", "", null).getJSONArray("notification_templates");
        for (int i = 0; i < own.length(); i++) {
            assertEquals("request", own.getJSONObject(i).getString("module"));
        }
        assertEquals(4002, code(call("GET", "jdoe", "/10", null)));
        // The CR LF in the subject comes back as one space and the HTML comment is dropped from
        // the content. The next GET shows that the stripped content is what was stored.
        JSONObject edited = call("PUT", "administrator", "/1", "{\"notification_template\":{\"subject\":\"Re:\\r\\n$Title\",\"content\":\"<p>Hi<!-- x --></p>\"}}");
        assertEquals("Re: $Title", edited.getJSONObject("notification_template").getString("subject"), edited.toString());
        assertEquals("<p>Hi</p>", call("GET", "administrator", "/1", null).getJSONObject("notification_template").getString("content"));
        assertEquals(4001, code(call("PUT", "administrator", "/1", "{\"notification_template\":{\"subject\":{\"x\":1}}}")));
        // A null subject does not stop the update: the content is still replaced and stripped.
        call("PUT", "administrator", "/1", "{\"notification_template\":{\"subject\":null,\"content\":\"<p>Yo<!-- x --></p>\"}}");
        assertEquals("<p>Yo</p>", call("GET", "administrator", "/1", null).getJSONObject("notification_template").getString("content"));
        assertEquals(4002, code(call("PUT", "jdoe", "/1", "{\"notification_template\":{\"subject\":\"x\"}}")));
        assertEquals(4002, code(call("DELETE", "administrator", "/2", null)));
        // After template 11 is deleted, reading it gives 4001.
        assertEquals(2000, code(call("DELETE", "administrator", "/11", null)));
        assertEquals(4001, code(call("GET", "administrator", "/11", null)));
    }
}
