/*
 * Tests the v3 user endpoints over HTTP, and the in-process API call, checking both the JSON
 * answers and the database rows behind them. call sends input_data in the query for GET and in the
 * body for other methods. add creates a user in department 602 as administrator and fails the test
 * unless the answer is success. Some tests write through DataAccess or sql directly, and
 * listInAMultiHelpDeskSetup turns a GlobalConfig flag on only around its own call. rows turns
 * table rows into text so that the rows written by the two add paths can be compared.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.WebTestBase;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The v3 API on users: add, get, list, update, delete, metainfo, allowed values, refusals, and
 * the in-process call.
 */
class UserAPITest extends WebTestBase {

    private static String input(String json) {
        return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
    }

    /**
     * A null json sends no input. GET carries the input in the query string and other methods
     * carry it in the body.
     */
    private static JSONObject call(String method, String user, String path, String json) throws Exception {
        HttpResponse<String> response = json == null ? send(method, user, path, null)
                : "GET".equals(method) ? send(method, user, path + "?" + input(json), null) : send(method, user, path, input(json));
        return new JSONObject(response.body());
    }

    private static String status(JSONObject answer) {
        return answer.getJSONObject("response_status").getString("status");
    }

    private static int code(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    private static long add(String name, String email) throws Exception {
        JSONObject answer = call("POST", "administrator", "/api/v3/users", "{\"user\":{\"name\":\"" + name + "\",\"email_id\":\"" + email + "\",\"department\":{\"id\":602}}}");
        assertEquals("success", status(answer), answer.toString());
        return answer.getJSONObject("user").getLong("id");
    }

    @Test
    void addAnswersTheNewUserAndMissingNameFails() throws Exception {
        long id = add("Ann Lee", "ann@example.com");
        // The new id is above 4, and its email is found in the whole AaaContactInfo table read
        // without criteria.
        assertTrue(id > 4);
        DataObject rows = DataAccess.get("AaaContactInfo", null);
        assertTrue(rows.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "ann@example.com", 0)) != null);
        // Without a name the add fails with 4012, and the first message names the field "name".
        JSONObject failed = call("POST", "administrator", "/api/v3/users", "{\"user\":{\"email_id\":\"x@example.com\"}}");
        assertEquals("failed", status(failed));
        assertEquals(4012, code(failed));
        assertEquals("name", failed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
    }

    @Test
    void getAnswersTheStoredUser() throws Exception {
        long id = add("Bo Chen", "bo@example.com");
        JSONObject user = call("GET", "administrator", "/api/v3/users/" + id, null).getJSONObject("user");
        assertEquals("Bo Chen", user.getString("name"));
        assertEquals("bo@example.com", user.getString("email_id"));
        assertEquals("Sales", user.getJSONObject("department").getString("name"));
        assertEquals("ACTIVE", user.getString("status"));
        assertFalse(user.getBoolean("is_technician"));
    }

    @Test
    void listSearchesSortsAndPages() throws Exception {
        add("Zed One", "z1@example.com");
        // Zed Two also gets a UserDepartment row for department 601, written straight to the
        // database, so that user has two department rows. The add runs inside set, so the user
        // exists before the row is built.
        DataObject second = DataAccess.constructDataObject();
        Row department = new Row("UserDepartment");
        department.set("USERID", add("Zed Two", "z2@example.com"));
        department.set("DEPTID", 601L);
        second.addRow(department);
        DataAccess.add(second);
        add("Zed Three", "z3@example.com");
        // Names starting with Zed, sorted descending, give Zed Two, Zed Three, Zed One.
        // start_index 2 with row_count 1 picks Zed Three, and has_more_rows is true because Zed
        // One follows. total_count is 3, so Zed Two's second department row adds no duplicate.
        String listInfo = "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"Zed\"},"
                + "\"sort_field\":\"name\",\"sort_order\":\"desc\",\"start_index\":2,\"row_count\":1,\"get_total_count\":true}}";
        JSONObject answer = call("GET", "administrator", "/api/v3/users", listInfo);
        JSONArray users = answer.getJSONArray("users");
        assertEquals(1, users.length());
        assertEquals("Zed Three", users.getJSONObject(0).getString("name"));
        assertTrue(answer.getJSONObject("list_info").getBoolean("has_more_rows"));
        assertEquals(3, answer.getJSONObject("list_info").getInt("total_count"));
    }

    @Test
    void aLoneWildcardSearchListsTheUsers() throws Exception {
        JSONObject answer = call("GET", "administrator", "/api/v3/users", "{\"list_info\":{\"search_fields\":{\"name\":\"*\"}}}");
        assertEquals("success", status(answer), answer.toString());
        assertTrue(answer.getJSONArray("users").length() >= 3, answer.toString());
    }

    @Test
    void updateChangesTheGivenFieldsAndWritesHistory() throws Exception {
        long id = add("Cy Park", "cy@example.com");
        JSONObject answer = call("PUT", "administrator", "/api/v3/users/" + id, "{\"user\":{\"email_id\":\"cy.park@example.com\",\"jobtitle\":\"Clerk\"}}");
        assertEquals("cy.park@example.com", answer.getJSONObject("user").getString("email_id"));
        assertEquals("Clerk", answer.getJSONObject("user").getString("jobtitle"));
        assertEquals("Cy Park", answer.getJSONObject("user").getString("name"));
        // History comes newest first: the edit, then the add.
        JSONArray history = call("GET", "administrator", "/api/v3/users/" + id + "/history", null).getJSONArray("history");
        assertEquals("edit", history.getJSONObject(0).getString("operation"));
        assertEquals("add", history.getJSONObject(1).getString("operation"));
        JSONObject invalid = call("PUT", "administrator", "/api/v3/users/" + id, "{\"user\":{\"department\":{\"id\":999}}}");
        assertEquals(4001, code(invalid));
    }

    @Test
    void historyIdsComeFromOneCounterAndADepartmentChangeShowsBothDepartments() throws Exception {
        // User 3 becomes a technician and then a user again, with another user's add in between.
        // The newer history entry of user 3 still has the larger id.
        assertEquals("success", status(call("PUT", "administrator", "/api/v3/users/3/change_as_technician", null)));
        long id = add("Ed Hale", "ed@example.com");
        assertEquals("success", status(call("PUT", "administrator", "/api/v3/users/3/change_as_user", null)));
        JSONArray history = call("GET", "administrator", "/api/v3/users/3/history", null).getJSONArray("history");
        assertTrue(history.getJSONObject(0).getLong("id") > history.getJSONObject(1).getLong("id"), history.toString());
        // Moving the user from 602 to 601 is recorded as one change on UserDepartment.DEPTID that
        // carries both department ids.
        call("PUT", "administrator", "/api/v3/users/" + id, "{\"user\":{\"department\":{\"id\":601}}}");
        JSONObject change = call("GET", "administrator", "/api/v3/users/" + id + "/history", null).getJSONArray("history").getJSONObject(0).getJSONArray("changes").getJSONObject(0);
        assertEquals("UserDepartment.DEPTID 602 601", change.getString("field") + " " + change.getString("previous") + " " + change.getString("current"));
    }

    @Test
    void listInAMultiHelpDeskSetup() throws Exception {
        // MERGE inserts the flag or updates it by its key. The finally block sets it back to false
        // even when the assertion fails, so other tests do not run in that mode.
        sql("MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('MDH', 'MDHSetup', 'true')");
        try {
            assertEquals("success", status(call("GET", "administrator", "/api/v3/users", null)));
        } finally {
            sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'MDH' AND PARAMETER = 'MDHSetup'");
        }
    }

    @Test
    void deleteRemovesTheUserButNotOneself() throws Exception {
        long id = add("Di Ross", "di@example.com");
        assertEquals("success", status(call("DELETE", "administrator", "/api/v3/users/" + id, null)));
        assertEquals(4001, code(call("GET", "administrator", "/api/v3/users/" + id, null)));
        // Besides the 4001 on read, the SDUser row itself is gone: a DataObject without the SDUser
        // table means no row matched.
        assertFalse(DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), id, 0)).containsTable("SDUser"));
        // User 1, the one the admin* search below returns, gets 4002 when it tries to delete
        // itself.
        assertEquals(4002, code(call("DELETE", "administrator", "/api/v3/users/1", null)));
    }

    @Test
    void metainfoDescribesTheFields() throws Exception {
        JSONObject fields = call("GET", "administrator", "/api/v3/users/metainfo", null).getJSONObject("metainfo").getJSONObject("fields");
        assertTrue(fields.getJSONObject("name").getBoolean("mandatory"));
        assertEquals("department", fields.getJSONObject("department").getString("entity"));
        JSONObject guestFields = call("GET", "guest", "/api/v3/users/metainfo", null).getJSONObject("metainfo").getJSONObject("fields");
        assertFalse(guestFields.has("login_name"));
    }

    @Test
    void allowedValuesOfAReferenceField() throws Exception {
        JSONArray departments = call("GET", "administrator", "/api/v3/users/department/allowed_values", null).getJSONArray("departments");
        assertTrue(departments.toString().contains("\"Sales\""));
        JSONArray managers = call("GET", "administrator", "/api/v3/users/reporting_to/allowed_values",
                "{\"list_info\":{\"search_fields\":{\"name\":\"admin*\"}}}").getJSONArray("users");
        assertEquals(1, managers.length());
        assertEquals(1, managers.getJSONObject(0).getLong("id"));
    }

    @Test
    void guestIsRefusedWhereTheCodeRefuses() throws Exception {
        // Guest gets 4002 for adding a user but 4007 for adding a department, and the
        // administrator gets 4002 listing orgusers. Guest can read its own record, user 2, and the
        // users it lists carry no login_name.
        assertEquals(4002, code(call("POST", "guest", "/api/v3/users", "{\"user\":{\"name\":\"Eve\"}}")));
        assertEquals(4007, code(call("POST", "guest", "/api/v3/departments", "{\"department\":{\"name\":\"X\"}}")));
        assertEquals(4002, code(call("GET", "guest", "/api/v3/users/1", null)));
        assertEquals(4002, code(call("GET", "administrator", "/api/v3/orgusers", null)));
        JSONObject own = call("GET", "guest", "/api/v3/users/2", null).getJSONObject("user");
        assertEquals("guest", own.getString("name"));
        JSONArray listed = call("GET", "guest", "/api/v3/users", null).getJSONArray("users");
        assertFalse(listed.getJSONObject(0).has("login_name"));
    }

    /**
     * Reads every row of table whose column equals id and appends the named columns' values, each
     * followed by a comma, then a semicolon per row. Called with no names, a user with two rows
     * gives just ";;", so only row counts are compared.
     */
    private static String rows(String table, String column, long id, String... compared) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Iterator<?> it = DataAccess.get(table, new Criteria(Column.getColumn(table, column), id, 0)).getRows(table); it.hasNext();) {
            Row row = (Row) it.next();
            for (String name : compared) {
                text.append(row.get(name)).append(',');
            }
            text.append(';');
        }
        return text.toString();
    }

    @Test
    void internalAddGivesTheSameRows() throws Exception {
        // Gil Ray is added over HTTP and Fay Kim in process with the same fields, so their rows
        // can be compared table by table.
        JSONObject answer = call("POST", "administrator", "/api/v3/users", "{\"user\":{\"name\":\"Gil Ray\",\"email_id\":\"gil@example.com\",\"login_name\":\"gray\"}}");
        long http = answer.getJSONObject("user").getLong("id");
        JSONObject data = new JSONObject().put("name", "Fay Kim").put("email_id", "fay@example.com").put("login_name", "fkim");
        APIRequest request = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, data, null, null, null, false, false, false, 1L, true, null, true, true);
        assertTrue(SDPAPIUtil.isAPICallSuccessfull(request));
        long id = ((JSONObject) request.er.getData()).getLong("id");
        for (String table : new String[] {"AaaUser", "SDUser", "PortalUsers", "AaaUserContactInfo", "AaaLogin", "UserDepartment"}) {
            // SDUser, PortalUsers and UserDepartment key rows by USERID, and the other tables by
            // USER_ID.
            String column = table.equals("SDUser") || table.equals("PortalUsers") || table.equals("UserDepartment") ? "USERID" : "USER_ID";
            assertEquals(rows(table, column, http), rows(table, column, id), table);
        }
        // CIHistory rows are found by a CIID equal to the user id and compared only on operation,
        // table name and USERID.
        assertEquals(rows("CIHistory", "CIID", http, "OPERATION", "TABLENAME", "USERID"), rows("CIHistory", "CIID", id, "OPERATION", "TABLENAME", "USERID"));
        assertEquals("fkim", call("GET", "administrator", "/api/v3/users/" + id, null).getJSONObject("user").getString("login_name"));
        // Repeating the same add in process fails, read from the ADD result JSON.
        APIRequest duplicate = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, data, null, null, null, false, false, false, 1L, true, null, true, true);
        assertEquals("failed", duplicate.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getString("status"));
    }

    @Test
    void unknownResourceAndBrokenInputFail() throws Exception {
        // Uses send directly because call keeps only the body, while the HTTP status, 404 here, is
        // on the response.
        HttpResponse<String> unknown = send("GET", "administrator", "/api/v3/widgets", null);
        assertEquals(404, unknown.statusCode());
        assertEquals(4007, code(new JSONObject(unknown.body())));
        // Truncated JSON input and a search on an unknown field both give 4001.
        assertEquals(4001, code(call("POST", "administrator", "/api/v3/users", "{\"user\":")));
        assertEquals(4001, code(call("GET", "administrator", "/api/v3/users", "{\"list_info\":{\"search_criteria\":{\"field\":\"shoe_size\",\"value\":1}}}")));
    }
}
