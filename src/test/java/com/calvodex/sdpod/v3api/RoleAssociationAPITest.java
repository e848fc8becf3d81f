/*
 * Exercises the v3 role association endpoints over HTTP and checks the JSON answers and the
 * AdminAuditHistory rows that each change writes. Requests go through call, which puts input_data
 * in the query for GET and in the body otherwise, and the inherited sql helper reads or clears
 * tables directly. The support group tests add rows through addGroupAssociation and then delete
 * every QueueRoleToUserMapping row, because other tests count associations on the assumption that
 * the table starts empty.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The v3 API on the region, site, department, organization and support group role associations:
 * changes with their admin audit rows, the support group scope, refusals and operations.
 */
class RoleAssociationAPITest extends WebTestBase {

    private static JSONObject call(String method, String user, String path, String json) throws Exception {
        String input = json == null ? null : "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
        HttpResponse<String> response = input == null ? send(method, user, path, null)
                : "GET".equals(method) ? send(method, user, path + "?" + input, null) : send(method, user, path, input);
        return new JSONObject(response.body());
    }

    private static int code(JSONObject answer) {
        return answer.getJSONObject("response_status").getInt("status_code");
    }

    /**
     * Posts an association as administrator for the given user and queue with group role 505 and
     * returns its id. The status is not checked, so a refused add shows up as a JSON exception
     * when the association object is read.
     */
    private static long addGroupAssociation(long userId, long queueId) throws Exception {
        JSONObject answer = call("POST", "administrator", "/api/v3/support_group_role_associations", "{\"support_group_role_association\":"
                + "{\"user\":{\"id\":" + userId + "},\"group_role\":{\"id\":505},\"support_group\":{\"id\":" + queueId + "}}}");
        return answer.getJSONObject("support_group_role_association").getLong("id");
    }

    /** The audit rows of an association entity after a history id: operation, entity id, previous and current user. */
    private static List<Object[]> audit(String entity, Object afterId) throws Exception {
        // Only the diff on the user column is kept, so each change gives one row. Ordering by
        // HISTORYID returns the rows in the order the changes were made.
        return sql("SELECT h.OPERATION, h.ENTITYID, d.PREV_VALUE, d.CURRENT_VALUE FROM AdminAuditHistory h JOIN AdminAuditHistoryDiff d"
                + " ON d.HISTORYID = h.HISTORYID WHERE h.ENTITY = ? AND h.HISTORYID > ? AND d.COLUMNNAME = 'user' ORDER BY h.HISTORYID", entity, afterId);
    }

    @Test
    void eachAssociationIsAddedReadChangedAndDeletedWithItsAuditRows() throws Exception {
        // Each case holds the association name prefix, the role key, the role id, the key of the
        // entity the role is tied to, and that entity's id. The organization case ties to
        // organization_detail, so its request key, response key and audit entity differ from its
        // prefix.
        String[][] cases = {{"region", "org_role", "501", "region", "501"}, {"site", "org_role", "502", "site", "502"},
            {"department", "org_role", "503", "department", "501"}, {"organization", "org_role", "504", "organization_detail", "1"},
            {"support_group", "group_role", "505", "support_group", "502"}};
        for (String[] c : cases) {
            String name = c[0] + "_role_association";
            String path = "/api/v3/" + name + "s";
            // The highest history id before this case's calls bounds the audit query, so rows from
            // earlier cases are not counted. COALESCE gives 0 when the table is empty.
            Object lastHistory = sql("SELECT COALESCE(MAX(HISTORYID), 0) FROM AdminAuditHistory").get(0)[0];
            JSONObject added = call("POST", "administrator", path, "{\"" + name + "\":{\"user\":{\"id\":3},\"" + c[1] + "\":{\"id\":" + c[2]
                    + "},\"" + c[3] + "\":{\"id\":" + c[4] + "}}}").getJSONObject(name);
            long id = added.getLong("id");
            assertEquals(Long.parseLong(c[4]), added.getJSONObject(c[3]).getLong("id"), name);
            assertEquals(3, call("GET", "administrator", path + "/" + id, null).getJSONObject(name).getJSONObject("user").getLong("id"));
            JSONArray list = call("GET", "administrator", path, null).getJSONArray(name + "s");
            // The new association is expected as the last entry of the unpaged default list.
            assertEquals(id, list.getJSONObject(list.length() - 1).getLong("id"));
            JSONObject updated = call("PUT", "administrator", path + "/" + id, "{\"" + name + "\":{\"user\":{\"id\":2}}}").getJSONObject(name);
            assertEquals(2, updated.getJSONObject("user").getLong("id"));
            assertEquals(2000, code(call("DELETE", "administrator", path + "/" + id, null)));
            assertEquals(4001, code(call("GET", "administrator", path + "/" + id, null)));
            String auditEntity = c[0].equals("organization") ? "organization_detail" : c[0];
            List<Object[]> rows = audit(auditEntity, lastHistory);
            // One audit row is expected per change. For region these are
            // region_role_association_add_501 on entity 501 with current user "3", then _edit_501
            // from "3" to "2", then _delete_501 with previous user "2". The user values are
            // compared as strings and the entity id as a Long.
            assertEquals(3, rows.size(), name);
            assertEquals(name + "_add_" + c[2], rows.get(0)[0]);
            assertEquals(Long.parseLong(c[4]), rows.get(0)[1]);
            assertEquals("3", rows.get(0)[3]);
            assertEquals(name + "_edit_" + c[2], rows.get(1)[0]);
            assertEquals("3", rows.get(1)[2]);
            assertEquals("2", rows.get(1)[3]);
            assertEquals(name + "_delete_" + c[2], rows.get(2)[0]);
            assertEquals("2", rows.get(2)[2]);
        }
    }

    @Test
    void roleOfAnotherKindAndOrganizationWithoutDetailAreRefused() throws Exception {
        // Role 501, which the region case uses, is refused on a site association.
        JSONObject wrongRole = call("POST", "administrator", "/api/v3/site_role_associations",
                "{\"site_role_association\":{\"user\":{\"id\":3},\"org_role\":{\"id\":501},\"site\":{\"id\":502}}}");
        assertEquals(4001, code(wrongRole));
        // An organization association with no organization_detail gets 4004 and "Invalid
        // entityId". The count query then shows that the refusal left no OrgRoleToUserMapping row
        // with a null ORG_ID.
        JSONObject noDetail = call("POST", "administrator", "/api/v3/organization_role_associations",
                "{\"organization_role_association\":{\"user\":{\"id\":3},\"org_role\":{\"id\":504}}}");
        assertEquals(4004, code(noDetail));
        assertEquals("Invalid entityId", noDetail.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM OrgRoleToUserMapping WHERE ORG_ID IS NULL").get(0)[0]);
    }

    @Test
    void siteAssociationWithoutSiteIsChangedAndDeleted() throws Exception {
        // A site association posted with no site still gets an id, and updating it and deleting it
        // both succeed.
        long id = call("POST", "administrator", "/api/v3/site_role_associations",
                "{\"site_role_association\":{\"user\":{\"id\":3},\"org_role\":{\"id\":502}}}").getJSONObject("site_role_association").getLong("id");
        assertEquals(2000, code(call("PUT", "administrator", "/api/v3/site_role_associations/" + id, "{\"site_role_association\":{\"user\":{\"id\":2}}}")));
        assertEquals(2000, code(call("DELETE", "administrator", "/api/v3/site_role_associations/" + id, null)));
    }

    @Test
    void supportGroupAssociationsAreScopedToTheUsersSitesLiveQueues() throws Exception {
        // This adds user 3 on queue 502 and user 1 on queues 501 and 503. jdoe's list holds only
        // the first of these, and jdoe gets 4001 when reading either of the others by id. The
        // administrator sees all three.
        long branch = addGroupAssociation(3, 502);
        long head = addGroupAssociation(1, 501);
        long deletedQueue = addGroupAssociation(1, 503);
        JSONArray seen = call("GET", "jdoe", "/api/v3/support_group_role_associations", null).getJSONArray("support_group_role_associations");
        assertEquals(1, seen.length());
        assertEquals(branch, seen.getJSONObject(0).getLong("id"));
        assertEquals(2000, code(call("GET", "jdoe", "/api/v3/support_group_role_associations/" + branch, null)));
        assertEquals(4001, code(call("GET", "jdoe", "/api/v3/support_group_role_associations/" + head, null)));
        assertEquals(4001, code(call("GET", "jdoe", "/api/v3/support_group_role_associations/" + deletedQueue, null)));
        assertEquals(3, call("GET", "administrator", "/api/v3/support_group_role_associations", null).getJSONArray("support_group_role_associations").length());
        // Clears every group association so that other tests start from an empty table.
        sql("DELETE FROM QueueRoleToUserMapping");
    }

    @Test
    void groupedListCountsTheGroups() throws Exception {
        // The three associations fall into two queues, 502 once and 501 twice. Grouped by
        // support_group, total_count is 2, the number of groups, and row_count 1 returns a single
        // row, the Hardware Support group.
        addGroupAssociation(3, 502);
        addGroupAssociation(1, 501);
        addGroupAssociation(2, 501);
        JSONObject grouped = call("GET", "administrator", "/api/v3/support_group_role_associations",
                "{\"list_info\":{\"get_total_count\":true,\"group_by\":[\"support_group\"],\"row_count\":1}}");
        assertEquals(2, grouped.getJSONObject("list_info").getInt("total_count"));
        assertEquals(1, grouped.getJSONArray("support_group_role_associations").length());
        assertEquals("Hardware Support", grouped.getJSONArray("support_group_role_associations").getJSONObject(0).getJSONObject("support_group").getString("name"));
        // Adding sort_field user to the grouped request makes total_count 3 and returns all three
        // rows. The ungrouped request gives the same total.
        JSONObject sorted = call("GET", "administrator", "/api/v3/support_group_role_associations",
                "{\"list_info\":{\"get_total_count\":true,\"group_by\":[\"support_group\"],\"sort_field\":\"user\"}}");
        assertEquals(3, sorted.getJSONObject("list_info").getInt("total_count"));
        assertEquals(3, call("GET", "administrator", "/api/v3/support_group_role_associations",
                "{\"list_info\":{\"group_by\":[\"support_group\"],\"sort_field\":\"user\"}}").getJSONArray("support_group_role_associations").length());
        JSONObject plain = call("GET", "administrator", "/api/v3/support_group_role_associations", "{\"list_info\":{\"get_total_count\":true}}");
        assertEquals(3, plain.getJSONObject("list_info").getInt("total_count"));
        sql("DELETE FROM QueueRoleToUserMapping");
    }

    @Test
    void supportGroupMetainfoAndAllowedValuesNeedAnAdmin() throws Exception {
        assertEquals(4002, code(call("GET", "guest", "/api/v3/support_group_role_associations/metainfo", null)));
        assertEquals(4002, code(call("GET", "guest", "/api/v3/support_group_role_associations/group_role/allowed_values", null)));
        assertTrue(call("GET", "administrator", "/api/v3/support_group_role_associations/metainfo", null).getJSONObject("metainfo")
                .getJSONObject("fields").has("group_role"));
        // The allowed group roles come back under org_roles and hold only Group Lead.
        JSONArray roles = call("GET", "administrator", "/api/v3/support_group_role_associations/group_role/allowed_values", null).getJSONArray("org_roles");
        assertEquals(1, roles.length());
        assertEquals("Group Lead", roles.getJSONObject(0).getString("name"));
    }

    @Test
    void operationsRemoveAUsersGroupRolesAndListUnassociatedGroups() throws Exception {
        // With user 1 on queue 501 and user 3 on queue 502, no group is unassociated. Removing
        // user 1's group roles deletes one id and leaves one group, Hardware Support, without
        // associations. The kept association is then listed first, and jdoe is refused the
        // operation with 4002.
        addGroupAssociation(1, 501);
        long kept = addGroupAssociation(3, 502);
        JSONArray unassociated = call("GET", "administrator", "/api/v3/support_group_role_associations/get_unassociated_supportgroups", null).getJSONArray("support_groups");
        assertEquals(0, unassociated.length());
        JSONObject removed = call("DELETE", "administrator", "/api/v3/support_group_role_associations/remove_grouproletouser_associations",
                "{\"support_group_role_association\":{\"user\":{\"id\":1}}}");
        assertEquals(1, removed.getJSONObject("remove_grouproletouser_associations").getJSONArray("deleted_ids").length());
        unassociated = call("GET", "administrator", "/api/v3/support_group_role_associations/get_unassociated_supportgroups", null).getJSONArray("support_groups");
        assertEquals(1, unassociated.length());
        assertEquals("Hardware Support", unassociated.getJSONObject(0).getString("name"));
        assertEquals(kept, call("GET", "administrator", "/api/v3/support_group_role_associations", null)
                .getJSONArray("support_group_role_associations").getJSONObject(0).getLong("id"));
        assertEquals(4002, code(call("GET", "jdoe", "/api/v3/support_group_role_associations/get_unassociated_supportgroups", null)));
        sql("DELETE FROM QueueRoleToUserMapping");
    }
}
