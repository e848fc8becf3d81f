package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The v3 API on assets: add with its CI, get, list, update, delete, site checks and refusals.
 */
class AssetAPITest extends WebTestBase {

    static JSONObject call(String method, String user, String path, String json) throws Exception {
        String input = json == null ? null : "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
        HttpResponse<String> response = input == null ? send(method, user, path, null)
                : "GET".equals(method) ? send(method, user, path + "?" + input, null) : send(method, user, path, input);
        return new JSONObject(response.body());
    }

    static int code(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    /** Adds an asset of the product in the site (state In Use); answers it. */
    static JSONObject add(String plural, String entity, String name, int product, int site) throws Exception {
        JSONObject answer = call("POST", "administrator", "/api/v3/" + plural, "{\"" + entity + "\":{\"name\":\"" + name + "\",\"product\":{\"id\":" + product
                + "},\"state\":{\"id\":501},\"site\":{\"id\":" + site + "},\"user\":{\"id\":1}}}");
        assertEquals(2000, code(answer), answer.toString());
        return answer.getJSONObject(entity);
    }

    @Test
    void addMakesTheAssetWithItsCIAndGetAnswersIt() throws Exception {
        JSONObject asset = add("assets", "asset", "Laptop-7", 1, 501);
        long id = asset.getLong("id");
        long ciId = asset.getJSONObject("ci").getLong("id");
        assertEquals(ciId, ((Number) sql("SELECT CIID FROM Resources WHERE RESOURCEID = ?", id).get(0)[0]).longValue());
        assertEquals("Laptop-7", sql("SELECT CINAME FROM CI WHERE CIID = ?", ciId).get(0)[0]);
        JSONObject got = call("GET", "administrator", "/api/v3/assets/" + id, null).getJSONObject("asset");
        assertEquals("Workstation", got.getJSONObject("ci").getJSONObject("ci_type").getString("name"));
        assertEquals("Head Office", got.getJSONObject("site").getString("name"));
        assertEquals(1, got.getJSONObject("user").getInt("id"));
        JSONObject missing = call("POST", "administrator", "/api/v3/assets", "{\"asset\":{\"name\":\"no product\",\"state\":{\"id\":501}}}");
        assertEquals(4012, code(missing));
    }

    @Test
    void listFiltersSearchesAndPages() throws Exception {
        add("assets", "asset", "Beamer-1", 4, 502);
        JSONArray byType = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"filter_by\":{\"id\":3},\"fields_required\":[\"name\"]}}").getJSONArray("assets");
        assertEquals(1, byType.length());
        assertEquals("Beamer-1", byType.getJSONObject(0).getString("name"));
        JSONArray disposed = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"filter_by\":{\"name\":\"Disposed\"}}}").getJSONArray("assets");
        assertEquals("ws-old", disposed.getJSONObject(0).getString("name"));
        String all = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"row_count\":100}}").toString();
        assertFalse(all.contains("ws-old"), "Disposed assets are left out by default");
        assertEquals(1, call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"gsearch\":\"beam\"}}").getJSONArray("assets").length());
        JSONObject page = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"start_index\":2,\"row_count\":2}}");
        assertEquals(2, page.getJSONArray("assets").length());
        assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
        assertEquals(4001, code(call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"filter_by\":{\"name\":\"bogus\"}}}")));
    }

    @Test
    void updateRenamesTheCIAndWorkstationAndDeleteLogs() throws Exception {
        long id = add("workstations", "workstation", "pc-9", 1, 501).getLong("id");
        JSONObject updated = call("PUT", "administrator", "/api/v3/workstations/" + id, "{\"workstation\":{\"name\":\"pc-10\",\"site\":{\"id\":502},\"user\":{\"id\":3}}}");
        assertEquals(2000, code(updated), updated.toString());
        assertEquals("pc-10", sql("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = ?", id).get(0)[0]);
        Object[] ci = sql("SELECT c.CINAME, c.SITEID FROM CI c JOIN Resources r ON r.CIID = c.CIID WHERE r.RESOURCEID = ?", id).get(0);
        assertEquals("pc-10", ci[0]);
        assertEquals(502L, ((Number) ci[1]).longValue());
        assertEquals(3, updated.getJSONObject("workstation").getJSONObject("user").getInt("id"));
        assertEquals(2000, code(call("DELETE", "administrator", "/api/v3/workstations/" + id, null)));
        assertTrue(sql("SELECT 1 FROM Resources WHERE RESOURCEID = ?", id).isEmpty());
        assertFalse(sql("SELECT 1 FROM SystemLog WHERE MESSAGE = 'Deleted the assets[pc-10]'").isEmpty());
    }

    @Test
    void restrictedAndReadOnlyUsersAreRefused() throws Exception {
        assertEquals(4002, code(call("GET", "jdoe", "/api/v3/assets/501", null)));
        assertEquals(2000, code(call("GET", "jdoe", "/api/v3/assets/503", null)));
        String list = call("GET", "jdoe", "/api/v3/assets", null).toString();
        assertTrue(list.contains("ws-br-1") && !list.contains("ws-hq-1"), list);
        assertEquals(4002, code(call("PUT", "guest", "/api/v3/assets/503", "{\"asset\":{\"name\":\"x\"}}")));
    }
}
