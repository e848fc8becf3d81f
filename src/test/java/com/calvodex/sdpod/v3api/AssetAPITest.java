/*
 * Drives the v3 REST endpoints over HTTP for assets, workstations, asset and workstation CIs,
 * networks and users, and checks the JSON answers against the tables through sql. call wraps the
 * JSON input in an input_data form field and parses every answer as a JSONObject; code reads the
 * status code from response_status. add creates an asset and fails the test unless the code is
 * 2000, so later steps can rely on its id and CI id. Tests create their own assets by name and use
 * fixed ids such as 501, 503 and 505 for site, role and type checks.
 */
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

    /**
     * A null json sends no input at all. GET carries input_data in the query string and other
     * methods carry it in the body; URLEncoder encodes the JSON as a UTF-8 form value.
     */
    static JSONObject call(String method, String user, String path, String json) throws Exception {
        String input = json == null ? null : "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
        HttpResponse<String> response = input == null ? send(method, user, path, null)
                : "GET".equals(method) ? send(method, user, path + "?" + input, null) : send(method, user, path, input);
        // A body that is not a JSON object fails the test here with a JSONException, before any
        // assertion.
        return new JSONObject(response.body());
    }

    /**
     * Throws when response_status or its status_code is absent, which also fails the calling test.
     */
    static int code(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    /** Adds an asset of the product in the site (state In Use); answers it. */
    static JSONObject add(String plural, String entity, String name, int product, int site) throws Exception {
        // The JSON is built by joining strings, so name must hold no quotes or backslashes. The
        // user id is fixed at 1 and the state at 501.
        JSONObject answer = call("POST", "administrator", "/api/v3/" + plural, "{\"" + entity + "\":{\"name\":\"" + name + "\",\"product\":{\"id\":" + product
                + "},\"state\":{\"id\":501},\"site\":{\"id\":" + site + "},\"user\":{\"id\":1}}}");
        assertEquals(2000, code(answer), answer.toString());
        // Answers the inner object under the same singular key that the request used.
        return answer.getJSONObject(entity);
    }

    @Test
    void addMakesTheAssetWithItsCIAndGetAnswersIt() throws Exception {
        JSONObject asset = add("assets", "asset", "Laptop-7", 1, 501);
        long id = asset.getLong("id");
        long ciId = asset.getJSONObject("ci").getLong("id");
        // Resources links the new asset to the CI answered under ci.id, and that CI carries the
        // asset's name.
        assertEquals(ciId, ((Number) sql("SELECT CIID FROM Resources WHERE RESOURCEID = ?", id).get(0)[0]).longValue());
        assertEquals("Laptop-7", sql("SELECT CINAME FROM CI WHERE CIID = ?", ciId).get(0)[0]);
        JSONObject got = call("GET", "administrator", "/api/v3/assets/" + id, null).getJSONObject("asset");
        assertEquals("Workstation", got.getJSONObject("ci").getJSONObject("ci_type").getString("name"));
        assertEquals("Head Office", got.getJSONObject("site").getString("name"));
        assertEquals(1, got.getJSONObject("user").getInt("id"));
        // Leaving out the product answers 4012, while an explicit null user is accepted with 2000.
        JSONObject missing = call("POST", "administrator", "/api/v3/assets", "{\"asset\":{\"name\":\"no product\",\"state\":{\"id\":501}}}");
        assertEquals(4012, code(missing));
        assertEquals(2000, code(call("POST", "administrator", "/api/v3/assets", "{\"asset\":{\"name\":\"no owner\",\"product\":{\"id\":1},\"state\":{\"id\":501},\"user\":null}}")));
    }

    @Test
    void listFiltersSearchesAndPages() throws Exception {
        add("assets", "asset", "Beamer-1", 4, 502);
        // The filter with id 3 answers just the asset added above, and fields_required limits the
        // fields returned. A filter named Disposed returns ws-old, which the plain list of up to
        // 100 rows leaves out.
        JSONArray byType = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"filter_by\":{\"id\":3},\"fields_required\":[\"name\"]}}").getJSONArray("assets");
        assertEquals(1, byType.length());
        assertEquals("Beamer-1", byType.getJSONObject(0).getString("name"));
        JSONArray disposed = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"filter_by\":{\"name\":\"Disposed\"}}}").getJSONArray("assets");
        assertEquals("ws-old", disposed.getJSONObject(0).getString("name"));
        String all = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"row_count\":100}}").toString();
        assertFalse(all.contains("ws-old"), "Disposed assets are left out by default");
        // The search for beam matches Beamer-1 although the cases differ.
        assertEquals(1, call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"gsearch\":\"beam\"}}").getJSONArray("assets").length());
        // start_index 2 with row_count 2 returns two rows, and has_more_rows shows that more
        // exist. An unknown filter name answers 4001.
        JSONObject page = call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"start_index\":2,\"row_count\":2}}");
        assertEquals(2, page.getJSONArray("assets").length());
        assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
        assertEquals(4001, code(call("GET", "administrator", "/api/v3/assets", "{\"list_info\":{\"filter_by\":{\"name\":\"bogus\"}}}")));
    }

    @Test
    void updateRenamesTheCIAndWorkstationAndDeleteLogs() throws Exception {
        long id = add("workstations", "workstation", "pc-9", 1, 501).getLong("id");
        // kb-9 is added with used_by_asset pointing to pc-9, which is why moving pc-9 to site 502
        // is expected to move the CI of kb-9 as well.
        long part = call("POST", "administrator", "/api/v3/assets", "{\"asset\":{\"name\":\"kb-9\",\"product\":{\"id\":5},\"state\":{\"id\":502},\"site\":{\"id\":501},\"used_by_asset\":{\"id\":" + id + "}}}").getJSONObject("asset").getLong("id");
        // One PUT renames the workstation and changes its site and owner. The checks read
        // SystemInfo, CI and the component's CI to show that the rename and the move reach each of
        // them.
        JSONObject updated = call("PUT", "administrator", "/api/v3/workstations/" + id, "{\"workstation\":{\"name\":\"pc-10\",\"site\":{\"id\":502},\"user\":{\"id\":3}}}");
        assertEquals(2000, code(updated), updated.toString());
        assertEquals("pc-10", sql("SELECT WORKSTATIONNAME FROM SystemInfo WHERE WORKSTATIONID = ?", id).get(0)[0]);
        Object[] ci = sql("SELECT c.CINAME, c.SITEID FROM CI c JOIN Resources r ON r.CIID = c.CIID WHERE r.RESOURCEID = ?", id).get(0);
        assertEquals("pc-10", ci[0]);
        assertEquals(502L, ((Number) ci[1]).longValue());
        assertEquals(502L, ((Number) sql("SELECT c.SITEID FROM CI c JOIN Resources r ON r.CIID = c.CIID WHERE r.RESOURCEID = ?", part).get(0)[0]).longValue(), "its component's CI moves too");
        assertEquals(3, updated.getJSONObject("workstation").getJSONObject("user").getInt("id"));
        long ciId = ((Number) sql("SELECT CIID FROM Resources WHERE RESOURCEID = ?", id).get(0)[0]).longValue();
        assertFalse(sql("SELECT 1 FROM CIHistory WHERE CIID = ? AND OPERATION = 2", ciId).isEmpty(), "the edit is in its CI's history");
        // After two edits, the first setting used_by_asset and the second setting only location
        // and udf_char1, exactly one relationship row remains. udf_char1 is stored in the CHAR1
        // column of Workstation.
        call("PUT", "administrator", "/api/v3/workstations/" + id, "{\"workstation\":{\"used_by_asset\":{\"id\":501}}}");
        call("PUT", "administrator", "/api/v3/workstations/" + id, "{\"workstation\":{\"location\":\"L2\",\"ci_workstation_fields\":{\"udf_char1\":\"rack7\"}}}");
        assertEquals(1, sql("SELECT 1 FROM CIRelationships WHERE CIID = ?", ciId).size(), "an edit replaces the CI's relationships");
        assertEquals("rack7", sql("SELECT CHAR1 FROM Workstation WHERE CIID = ?", ciId).get(0)[0]);
        // The delete removes the Resources row and logs a message that names the asset by its
        // latest name, pc-10.
        assertEquals(2000, code(call("DELETE", "administrator", "/api/v3/workstations/" + id, null)));
        assertTrue(sql("SELECT 1 FROM Resources WHERE RESOURCEID = ?", id).isEmpty());
        assertFalse(sql("SELECT 1 FROM SystemLog WHERE MESSAGE = 'Deleted the assets[pc-10]'").isEmpty());
    }

    @Test
    void anEditsCIHistoryListsWhatChangedWithItsOldValues() throws Exception {
        // Each later GET reads entry 0 of ci_history, so these checks rely on the newest edit
        // coming first.
        JSONObject asset = call("POST", "administrator", "/api/v3/assets", "{\"asset\":{\"name\":\"histtest1\",\"product\":{\"id\":3},\"state\":{\"id\":502},\"description\":\"d1\"}}").getJSONObject("asset");
        String path = "/api/v3/assets/" + asset.getLong("id"), history = "/api/v3/assetcis/" + asset.getJSONObject("ci").getLong("id") + "/ci_history";
        call("PUT", "administrator", path, "{\"asset\":{\"location\":\"Room 5\"}}");
        JSONArray changes = call("GET", "administrator", history, null).getJSONArray("ci_history").getJSONObject(0).getJSONArray("changes");
        // A field that had no value before shows previous as null.
        assertEquals("[{\"current\":\"Room 5\",\"field\":\"ResourceLocation.LOCATION\",\"previous\":null}]", changes.toString());
        call("PUT", "administrator", path, "{\"asset\":{\"name\":\"histtest2\"}}");
        changes = call("GET", "administrator", history, null).getJSONArray("ci_history").getJSONObject(0).getJSONArray("changes");
        // The rename lists two changes. The test pins only the count and the CI.CINAME entry with
        // its old and new names.
        assertTrue(changes.toString().contains("{\"current\":\"histtest2\",\"field\":\"CI.CINAME\",\"previous\":\"histtest1\"}") && changes.length() == 2, changes.toString());
        call("PUT", "administrator", path, "{\"asset\":{\"user\":{\"id\":3}}}"); // a new owner row: its key as stored
        changes = call("GET", "administrator", history, null).getJSONArray("ci_history").getJSONObject(0).getJSONArray("changes");
        // The current value of the owner change is the generated ResourceOwner key, so it is read
        // from the table before matching.
        Object owner = sql("SELECT RESOURCEOWNERID FROM ResourceOwner WHERE RESOURCEID = ?", asset.getLong("id")).get(0)[0];
        assertTrue(changes.toString().contains("{\"current\":\"" + owner + "\",\"field\":\"ResourceOwner.RESOURCEOWNERID\""), changes.toString());
    }

    @Test
    void aNetworkAddedWithItsAddressAloneIsListedAndOpensInTheNetworkPage() throws Exception {
        // The network is added with only its address and a description. The list shows the
        // address, and the NetworkAction edit page fills its name field with the same address.
        JSONObject added = call("POST", "administrator", "/api/v3/networks", "{\"network\":{\"networkaddress\":\"10.9.8.0\",\"description\":\"lab\"}}");
        assertEquals(2000, code(added), added.toString());
        long id = added.getJSONObject("network").getLong("id");
        assertTrue(call("GET", "administrator", "/api/v3/networks", null).toString().contains("\"networkaddress\":\"10.9.8.0\""));
        assertTrue(get("administrator", "/NetworkAction.do?action=edit&networkId=" + id).contains("name=\"name\" value=\"10.9.8.0\""));
    }

    @Test
    void restrictedAndReadOnlyUsersAreRefused() throws Exception {
        // The restricted user gets 4002 for asset 501 but 2000 for asset 503, and its list holds
        // ws-br-1 but not ws-hq-1. The guest is refused an edit with 4002.
        assertEquals(4002, code(call("GET", "jdoe", "/api/v3/assets/501", null)));
        assertEquals(2000, code(call("GET", "jdoe", "/api/v3/assets/503", null)));
        String list = call("GET", "jdoe", "/api/v3/assets", null).toString();
        assertTrue(list.contains("ws-br-1") && !list.contains("ws-hq-1"), list);
        assertEquals(4002, code(call("PUT", "guest", "/api/v3/assets/503", "{\"asset\":{\"name\":\"x\"}}")));
    }

    @Test
    void assetCIsAndWorkstationCIsAddUpdateListChangeTypeAndDelete() throws Exception {
        // Adding an asset CI also creates an asset, answered as asset_id, and Resources.CIID links
        // that asset to the CI.
        JSONObject ci = call("POST", "administrator", "/api/v3/assetcis", "{\"assetci\":{\"name\":\"printer-ci\",\"ci_type\":{\"id\":4},\"product\":{\"id\":3},\"state\":{\"id\":502},\"site\":{\"id\":502},\"description\":\"2nd floor\"}}");
        assertEquals(2000, code(ci), ci.toString());
        long ciId = ci.getJSONObject("assetci").getLong("id");
        long assetId = ci.getJSONObject("assetci").getLong("asset_id");
        assertEquals(ciId, ((Number) sql("SELECT CIID FROM Resources WHERE RESOURCEID = ?", assetId).get(0)[0]).longValue());
        // The restricted user may read the new asset because the asset takes site 502 from the CI.
        assertEquals(2000, code(call("GET", "jdoe", "/api/v3/assets/" + assetId, null)), "the asset stands in the CI's site");
        // The edit moves the CI to site 501, which the asset's ResourceLocation row follows, and
        // sets a printer field that comes back under ci_printer_fields.
        JSONObject edited = call("PUT", "administrator", "/api/v3/assetcis/" + ciId, "{\"assetci\":{\"name\":\"printer-ci-2\",\"site\":{\"id\":501},\"ci_printer_fields\":{\"udf_char1\":\"duplex\"}}}");
        assertEquals("duplex", edited.getJSONObject("assetci").getJSONObject("ci_printer_fields").getString("udf_char1"), edited.toString());
        assertEquals("printer-ci-2", sql("SELECT CINAME FROM CI WHERE CIID = ?", ciId).get(0)[0]);
        assertEquals(501L, ((Number) sql("SELECT SITEID FROM ResourceLocation WHERE RESOURCEID = ?", assetId).get(0)[0]).longValue());
        JSONArray history = call("GET", "administrator", "/api/v3/assetcis/" + ciId + "/ci_history", null).getJSONArray("ci_history");
        assertEquals("edit", history.getJSONObject(0).getString("operation"));
        // Changing the CI type to 1 updates CI.CITYPEID and leaves a BaseElement row for the CI.
        JSONObject changed = call("PUT", "administrator", "/api/v3/assetcis/" + ciId + "/modify_ci_type", "{\"assetci\":{\"ci_type\":{\"id\":1}}}");
        assertEquals("success", changed.getJSONObject("modify_ci_type").getString("response"));
        assertEquals(1L, ((Number) sql("SELECT CITYPEID FROM CI WHERE CIID = ?", ciId).get(0)[0]).longValue());
        assertFalse(sql("SELECT 1 FROM BaseElement WHERE CIID = ?", ciId).isEmpty());
        // Deleting the CI deletes its asset as well. The workstation CI list holds ws-hq-1 but not
        // the printer, and an unknown id answers 4001.
        assertEquals(2000, code(call("DELETE", "administrator", "/api/v3/assetcis/" + ciId, null)));
        assertTrue(sql("SELECT 1 FROM Resources WHERE RESOURCEID = ?", assetId).isEmpty());
        String workstations = call("GET", "administrator", "/api/v3/workstationcis", "{\"list_info\":{\"row_count\":50,\"fields_required\":[\"name\"]}}").toString();
        assertTrue(workstations.contains("ws-hq-1") && !workstations.contains("printer"), workstations);
        assertEquals(4001, code(call("GET", "administrator", "/api/v3/workstationcis/999", null)));
    }

    @Test
    void aCITypeChangeToATypeOfTheSameTableKeepsTheAttributeRow() throws Exception {
        // MERGE keyed on TYPEID makes this setup repeatable: type 901 is inserted or overwritten,
        // and it uses the Workstation table.
        sql("MERGE INTO CIType (TYPEID, TYPENAME, TABLENAME) KEY (TYPEID) VALUES (901, 'Laptop', 'Workstation')");
        JSONObject changed = call("PUT", "administrator", "/api/v3/workstationcis/505/modify_ci_type", "{\"workstationci\":{\"ci_type\":{\"id\":901}}}");
        assertEquals("success", changed.getJSONObject("modify_ci_type").getString("response"), changed.toString());
        assertFalse(sql("SELECT 1 FROM Workstation WHERE CIID = 505").isEmpty());
        // Changes CI 505 to type 2 afterwards; this answer is not checked.
        call("PUT", "administrator", "/api/v3/workstationcis/505/modify_ci_type", "{\"workstationci\":{\"ci_type\":{\"id\":2}}}");
    }

    @Test
    void assetOperationsActionsCopyDepreciationAndNavigation() throws Exception {
        // The purchase cost of 1200 and the acquisition date are the inputs of the depreciation
        // step below.
        long id = call("POST", "administrator", "/api/v3/assets", "{\"asset\":{\"name\":\"Beamer-2\",\"product\":{\"id\":4},\"state\":{\"id\":502},\"purchase_cost\":1200,\"acquisition_date\":1700000000000}}").getJSONObject("asset").getLong("id");
        JSONObject links = call("GET", "administrator", "/api/v3/assets/" + id + "/actions", null).getJSONObject("_links");
        // The actions answer offers configure_depreciation and tabs but no ci link for this asset.
        assertTrue(links.has("configure_depreciation") && !links.has("ci") && links.has("tabs"), links.toString());
        // number_copies is sent as a string. Two copies are answered, and the second is found by
        // its copy-suffixed name. Zero is refused with a message, asset 501 answers 7001, and the
        // missing asset 99999 answers 4001.
        JSONArray copies = call("POST", "administrator", "/api/v3/assets/" + id + "/copy", "{\"copy\":{\"number_copies\":\"2\"}}").getJSONArray("copy_asset");
        assertEquals(2, copies.length());
        assertEquals(1, sql("SELECT 1 FROM Resources WHERE RESOURCENAME = 'Beamer-2 - copy 2'").size());
        String none = call("POST", "administrator", "/api/v3/assets/" + id + "/copy", "{\"copy\":{\"number_copies\":\"0\"}}").toString();
        assertTrue(none.contains("The value must be greater than zero."), none);
        assertEquals(7001, code(call("POST", "administrator", "/api/v3/assets/501/copy", "{\"copy\":{\"number_copies\":\"1\"}}")));
        assertEquals(4001, code(call("POST", "administrator", "/api/v3/assets/99999/copy", "{\"copy\":{\"number_copies\":\"2\"}}")));
        // A useful life of 5 with salvage 200 must put the current cost strictly between 200 and
        // the cost of 1200. It stores 5 ResourceDepreciationValue rows, as useful life 3 gives 3
        // rows in a later test.
        JSONObject depreciation = call("PUT", "administrator", "/api/v3/assets/" + id + "/configure_depreciation", "{\"config\":{\"type\":\"asset\",\"useful_life\":5,\"salvage_value\":200}}");
        double current = depreciation.getJSONArray("configure_depreciation").getJSONObject(0).getDouble("current_cost");
        assertTrue(current > 200 && current < 1200, depreciation.toString());
        assertEquals(5, sql("SELECT 1 FROM ResourceDepreciationValue WHERE RESOURCEID = ?", id).size());
        // The restricted user is refused depreciation on asset 501 with 4002.
        assertEquals(4002, code(call("PUT", "jdoe", "/api/v3/assets/501/configure_depreciation", "{\"config\":{\"type\":\"asset\",\"useful_life\":5}}")));
        // asset_left_nav stands in the path where an id would go, and its entries include one
        // named Projector.
        assertTrue(call("GET", "administrator", "/api/v3/assets/asset_left_nav", null).getJSONArray("asset_left_nav").toString().contains("\"name\":\"Projector\""));
    }

    @Test
    void getShowsTheAssetsOwnDepreciationElseItsProducts() throws Exception {
        // The first asset gets its own setting of 10 and then a product-level setting of 4. Its
        // GET still shows 10 with type Straight Line, the second asset shows the product's 4, and
        // asset 501 has a null depreciation.
        long own = add("assets", "asset", "Beamer-3", 4, 501).getLong("id");
        long other = add("assets", "asset", "Beamer-4", 4, 501).getLong("id");
        call("PUT", "administrator", "/api/v3/assets/" + own + "/configure_depreciation", "{\"config\":{\"type\":\"asset\",\"useful_life\":10,\"salvage_value\":100}}");
        call("PUT", "administrator", "/api/v3/assets/" + own + "/configure_depreciation", "{\"config\":{\"type\":\"product\",\"useful_life\":4}}");
        JSONObject depreciation = call("GET", "administrator", "/api/v3/assets/" + own, null).getJSONObject("asset").getJSONObject("depreciation");
        assertEquals(10, depreciation.getInt("useful_life"));
        assertEquals("Straight Line", depreciation.getJSONObject("depreciation_type").getString("name"));
        assertEquals(4, call("GET", "administrator", "/api/v3/assets/" + other, null).getJSONObject("asset").getJSONObject("depreciation").getInt("useful_life"));
        assertTrue(call("GET", "administrator", "/api/v3/assets/501", null).getJSONObject("asset").isNull("depreciation"), "another product's asset has none");
    }

    @Test
    void listsHoldAnAssetWithoutCI() throws Exception {
        long id = add("workstations", "workstation", "imported-1", 1, 501).getLong("id");
        // Clearing CIID directly in the table leaves an asset with no CI, which the list of up to
        // 100 rows must still show by name.
        sql("UPDATE Resources SET CIID = NULL WHERE RESOURCEID = ?", id);
        JSONObject list = call("GET", "administrator", "/api/v3/workstations", "{\"list_info\":{\"row_count\":100}}");
        assertTrue(list.getJSONArray("workstations").toString().contains("imported-1"), list.toString());
    }

    @Test
    void theBulkFormChangesEveryAssetOfThePluralArray() throws Exception {
        JSONObject first = add("assets", "asset", "Screen-1", 4, 501), second = add("assets", "asset", "Screen-2", 4, 501);
        // The plural assets array lists the ids and config applies to each of them. The answer
        // holds two entries, and two rows store useful life 6.
        JSONObject configured = call("PUT", "administrator", "/api/v3/assets/configure_depreciation", "{\"assets\":[{\"id\":" + first.getLong("id") + "},{\"id\":" + second.getLong("id")
                + "}],\"config\":{\"type\":\"asset\",\"useful_life\":6}}");
        assertEquals(2, configured.getJSONArray("configure_depreciation").length(), configured.toString());
        assertEquals(2, sql("SELECT 1 FROM ResourceDepreciation WHERE USEFULLIFE = 6").size());
        // A bulk PUT on assetcis takes an array of partial objects keyed by CI id, and each object
        // changes only its own fields. The name change also reaches RESOURCENAME of the asset.
        JSONObject edited = call("PUT", "administrator", "/api/v3/assetcis", "{\"assetcis\":[{\"id\":" + first.getJSONObject("ci").getLong("id") + ",\"description\":\"left\"},{\"id\":"
                + second.getJSONObject("ci").getLong("id") + ",\"name\":\"Screen-2b\"}]}");
        assertEquals(2000, code(edited), edited.toString());
        assertEquals("left", sql("SELECT DESCRIPTION FROM CI WHERE CIID = ?", first.getJSONObject("ci").getLong("id")).get(0)[0]);
        assertEquals("Screen-2b", sql("SELECT RESOURCENAME FROM Resources WHERE RESOURCEID = ?", second.getLong("id")).get(0)[0]);
    }

    @Test
    void bulkConfigureOnCIsDepreciatesTheirAssetsAndAtProductLevelEveryAssetOfTheProduct() throws Exception {
        JSONObject first = add("assets", "asset", "Scanner-1", 6, 501), second = add("assets", "asset", "Scanner-2", 6, 501);
        long other = call("POST", "administrator", "/api/v3/assets", "{\"asset\":{\"name\":\"Scanner-3\",\"product\":{\"id\":6},\"state\":{\"id\":502},\"purchase_cost\":600,\"acquisition_date\":1700000000000}}")
                .getJSONObject("asset").getLong("id");
        // The bulk form on CIs configures the assets behind the CI ids. ResourceDepreciation then
        // holds the two asset ids, in id order, with useful life 7.
        JSONObject configured = call("PUT", "administrator", "/api/v3/assetcis/configure_depreciation", "{\"assetcis\":[{\"id\":" + first.getJSONObject("ci").getLong("id") + "},{\"id\":"
                + second.getJSONObject("ci").getLong("id") + "}],\"config\":{\"type\":\"asset\",\"useful_life\":7}}");
        assertEquals(2000, code(configured), configured.toString());
        assertEquals("[" + first.getLong("id") + ", " + second.getLong("id") + "]", sql("SELECT RESOURCEID FROM ResourceDepreciation WHERE USEFULLIFE = 7 ORDER BY RESOURCEID")
                .stream().map(row -> row[0].toString()).toList().toString());
        // A product-level setting given through one asset of product 6 also reaches Scanner-3,
        // which gets 3 value rows for useful life 3.
        call("PUT", "administrator", "/api/v3/assets/configure_depreciation", "{\"assets\":[{\"id\":" + first.getLong("id") + "}],\"config\":{\"type\":\"product\",\"useful_life\":3}}");
        assertEquals(3, sql("SELECT 1 FROM ResourceDepreciationValue WHERE RESOURCEID = ?", other).size());
    }

    @Test
    void metainfoFollowsTheTemplate() throws Exception {
        // Template 6 brings ci_server_fields with udf_char1 and drops product_type, and bios_date
        // of computer_system is not searchable. An unknown input key and a template id sent as a
        // string both still answer 2000.
        JSONObject fields = call("GET", "administrator", "/api/v3/workstations/metainfo", "{\"template\":{\"id\":6}}").getJSONObject("metainfo").getJSONObject("fields");
        assertTrue(fields.has("ci_server_fields") && !fields.has("product_type"), fields.keySet().toString());
        assertTrue(fields.getJSONObject("ci_server_fields").getJSONObject("fields").has("udf_char1"), fields.get("ci_server_fields").toString());
        assertFalse(fields.getJSONObject("computer_system").getJSONObject("fields").getJSONObject("bios_date").getBoolean("searchable"));
        assertEquals(2000, code(call("GET", "administrator", "/api/v3/assets/metainfo", "{\"other\":1}")));
        assertEquals(2000, code(call("GET", "administrator", "/api/v3/assets/metainfo", "{\"template\":{\"id\":\"6\"}}")));
    }

    @Test
    void userOperationsOnAssetsAndCIs() throws Exception {
        // User 1 owns ws-hq-1 but not ws-br-1, and licence 511 comes first among the user's
        // licences.
        String owned = call("GET", "administrator", "/api/v3/users/1/associated_assets", null).getJSONArray("associated_assets").toString();
        assertTrue(owned.contains("ws-hq-1") && !owned.contains("ws-br-1"), owned);
        assertEquals(511, call("GET", "administrator", "/api/v3/users/1/software_licenses", null).getJSONArray("software_licenses").getJSONObject(0).getInt("id"));
        // The CI type change is checked through PortalUsers.CIID, and associate_owners stores user
        // id 3 as a string in GlobalConfig. associate_to_instance answers 4007, and the guest is
        // refused with 4002.
        call("PUT", "administrator", "/api/v3/users/3/modify_ci_type", "{\"user\":{\"citype\":{\"id\":1}}}");
        assertEquals(1L, ((Number) sql("SELECT c.CITYPEID FROM PortalUsers p JOIN CI c ON c.CIID = p.CIID WHERE p.USERID = 3").get(0)[0]).longValue());
        // reset_password answers the link /, and acknowledge answers true.
        assertEquals("/", call("PUT", "administrator", "/api/v3/users/3/reset_password", null).getJSONObject("reset_password").getString("link"));
        assertTrue(call("PUT", "administrator", "/api/v3/users/3/acknowledge", null).getJSONObject("acknowledge").getBoolean("acknowledged"));
        assertTrue(call("PUT", "administrator", "/api/v3/users/3/associate_owners", null).getJSONObject("associate_owners").getBoolean("is_owner"));
        assertEquals("3", sql("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'MDH' AND PARAMETER = 'PortalOwner'").get(0)[0]);
        assertEquals(4007, code(call("PUT", "administrator", "/api/v3/users/3/associate_to_instance", null)));
        assertEquals(4002, code(call("PUT", "guest", "/api/v3/users/3/reset_password", null)));
    }
}
