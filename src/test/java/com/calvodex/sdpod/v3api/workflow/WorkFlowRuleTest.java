/*
 * Tests that workflow rules stored as rows of the WF* tables run on add, update and delete calls
 * to the v3 asset API, and that their actions take effect: notification mails, field updates,
 * negate refusals, scripts and custom functions. Each test first builds its rules through rule()
 * or actionRule(), then drives the API through add(), rename() or call(), then checks the mails
 * GreenMail caught, the API answers or the database rows. clearRulesAndUseGreenMail runs before
 * each test. It empties every workflow table, points the program's mail server at GreenMail's port
 * and purges earlier mail. The static ids counter gives every inserted row a fresh key.
 */
package com.calvodex.sdpod.v3api.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.WebTestBase;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Workflow rules on records of the v3 API, defined as rows of the WF* tables, mailing through
 * their notification actions to GreenMail.
 */
class WorkFlowRuleTest extends WebTestBase {

    /**
     * ENTITY serves as both the JSON wrapper key and the NotificationContent MODULE, and PLURAL is
     * the path segment; MODULE is the WFRule MODULEID.
     */
    static final String PLURAL = "assets", ENTITY = "asset";
    static final long MODULE = 1;

    /**
     * withPerMethodLifecycle(false) keeps one GreenMail server for the whole class, so mail from
     * an earlier test stays until the purge in clearRulesAndUseGreenMail.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    /**
     * Shared and only ever incremented, so keys stay unique across all tests in the class; this
     * matters for NotificationContent, which is never emptied between tests.
     */
    private static long ids = 5000;

    @BeforeEach
    void clearRulesAndUseGreenMail() throws Exception {
        // Rules left by an earlier test would otherwise fire too and add mails to the counts
        // asserted.
        for (String table : new String[] {"WFRule", "WFRule_Event_Map", "WFGroup", "WFAction", "WFRule_Action_Map", "WFNotificationAction", "WF_Notify_Users"}) {
            sql("DELETE FROM " + table);
        }
        // H2's MERGE ... KEY inserts or replaces the two mail server settings, so the program
        // sends to the dynamic GreenMail port even if earlier values exist.
        sql("MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('MailServer', 'SERVERNAME', '127.0.0.1'), ('MailServer', 'PORT', ?)",
                String.valueOf(greenMail.getSmtp().getPort()));
        greenMail.purgeEmailFromAllMailboxes();
    }

    /** A rule on the event with the criteria, mailing the template (subject, content) to the users; its id. */
    static long rule(String event, String criteria, boolean firstMatch, boolean cascade, Long group, String subject, String content, Long... users) throws Exception {
        // Four consecutive keys per call; starting from 5000 the first call uses rule 5001, action
        // 5002, template 5003 and notification 5004.
        long rule = ++ids, action = ++ids, template = ++ids, notification = ++ids;
        sql("INSERT INTO NotificationContent (NOTIFICATIONID, NAME, NOTIFICATIONTYPE, MODULE, MODE, SUBJECT, CONTENT) VALUES (?, ?, ?, ?, 'E-Mail', ?, ?)",
                template, "Rule " + rule, "BusinessRule_EMail_" + rule, ENTITY, subject, content);
        // ORDERID equals the rule id, so rules created later order after earlier ones; a null
        // group leaves the rule outside every group.
        sql("INSERT INTO WFRule (RULEID, NAME, GROUPID, MODULEID, IS_CASCADE, EXECUTE_ON_FIRST_MATCH, CRITERIAJSON, ORDERID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                rule, "Rule " + rule, group, MODULE, cascade, firstMatch, criteria, rule);
        // INSERT ... SELECT adds no row when no WFEvent has that name, and the rule then never
        // fires.
        sql("INSERT INTO WFRule_Event_Map (RULEID, EVENTID) SELECT ?, ID FROM WFEvent WHERE NAME = ?", rule, event);
        sql("INSERT INTO WFAction (ACTIONID, TYPE, NAME) VALUES (?, 'notification', ?)", action, "Mail of " + rule);
        sql("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) VALUES (?, ?)", rule, action);
        sql("INSERT INTO WFNotificationAction (NOTIFICATIONACTIONID, ACTIONID, NOTIFICATIONCONTENTID) VALUES (?, ?, ?)", notification, action, template);
        // With no users passed, no recipient row is written.
        for (Long user : users) {
            sql("INSERT INTO WF_Notify_Users (NOTIFICATIONACTIONID, TYPE, USERID) VALUES (?, 'to', ?)", notification, user);
        }
        return rule;
    }

    static String startsWith(String text) {
        // The text is pasted into the JSON unescaped, so it must hold no quote or backslash.
        return "[{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"" + text + "\"}]";
    }

    static JSONObject call(String method, String path, String json) throws Exception {
        // A null json sends no body at all, as GET and DELETE need.
        String input = json == null ? null : "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject(send(method, "administrator", path, input).body());
        // The whole answer is the failure message, so a refused call shows the server's reason.
        assertEquals("success", answer.getJSONObject("response_status").getString("status"), answer.toString());
        return answer;
    }

    static long add(String name) throws Exception {
        // Fixed product, state and site ids fill in the rest of the record; the new record's id is
        // read from the answer.
        return call("POST", "/api/v3/" + PLURAL, "{\"" + ENTITY + "\":{\"name\":\"" + name + "\",\"product\":{\"id\":1},\"state\":{\"id\":501},\"site\":{\"id\":501}}}")
                .getJSONObject(ENTITY).getLong("id");
    }

    static void rename(long id, String name) throws Exception {
        call("PUT", "/api/v3/" + PLURAL + "/" + id, "{\"" + ENTITY + "\":{\"name\":\"" + name + "\"}}");
    }

    static MimeMessage[] mails() {
        return greenMail.getReceivedMessages();
    }

    @Test
    void addOfAMatchingRecordMailsTheRuleUsersWithTheTemplateFilledIn() throws Exception {
        // The assertion below shows ${product} rendered as the product's name and ${RuleName} as
        // the rule's NAME, "Rule " plus its id.
        long rule = rule("add", startsWith("PC"), false, true, null, "Added ${name}", "<p>New: ${name} of ${product} (${RuleName})</p>", 1L);
        add("PC-0042");
        assertEquals(1, mails().length);
        assertEquals("Added PC-0042", mails()[0].getSubject());
        assertEquals("administrator@servicedesk.example", mails()[0].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(mails()[0]).contains("New: PC-0042 of Dell OptiPlex 7090 (Rule " + rule + ")"), GreenMailUtil.getBody(mails()[0]));
        // A name not starting with "PC" fails the criteria, so the count stays at 1.
        add("Laptop-7");
        assertEquals(1, mails().length);
        // Turning off IS_ENABLED stops the rule even though "PC-0043" matches.
        sql("UPDATE WFRule SET IS_ENABLED = FALSE WHERE RULEID = ?", rule);
        add("PC-0043");
        assertEquals(1, mails().length);
    }

    @Test
    void updateWithFirstMatchMailsOnlyWhenTheCriteriaBecomeTrueAndListsTheChanges() throws Exception {
        long id = add("Spare-1");
        rule("update", startsWith("Prod"), true, true, null, "Now in production", "${UpdatedProperties}", 1L);
        // Name and description change in one PUT, so ${UpdatedProperties} must list both.
        call("PUT", "/api/v3/" + PLURAL + "/" + id, "{\"" + ENTITY + "\":{\"name\":\"Prod-1\",\"description\":\"moved\"}}");
        assertEquals(1, mails().length);
        String body = GreenMailUtil.getBody(mails()[0]);
        // The body must carry old and new name and the new description, without doubled bold tags
        // and without the untouched is_loaned field.
        assertTrue(body.contains("Spare-1") && body.contains("Prod-1") && body.contains("moved") && !body.contains("<b><b>") && !body.contains("is_loaned"), body);
        // The criteria were already true before this rename, so with first match on no second mail
        // goes out.
        rename(id, "Prod-2");
        assertEquals(1, mails().length);
    }

    @Test
    void deleteMailsDirectly() throws Exception {
        long id = add("Old-9");
        // The rule is added after the record exists, so only the delete can set it off.
        rule("delete", startsWith("Old"), false, true, null, "Deleted ${name}", "gone", 1L);
        call("DELETE", "/api/v3/" + PLURAL + "/" + id, null);
        assertEquals(1, mails().length);
        assertEquals("Deleted Old-9", mails()[0].getSubject());
    }

    @Test
    void inAGroupARuleThatDoesNotCascadeStopsTheNextOneButNotTheRulesOutsideGroups() throws Exception {
        sql("INSERT INTO WFGroup (ID, NAME, ORDERID) VALUES (1, 'Group', 1)");
        rule("add", startsWith("Grp"), false, false, 1L, "First", "first", 1L);
        rule("add", startsWith("Grp"), false, true, 1L, "Second", "second", 1L);
        rule("add", startsWith("Grp"), false, true, null, "Outside the group", "outside", 1L);
        // Of the two group rules only the first, non-cascading one mails; the rule outside the
        // group still mails, and its mail arrives first.
        add("Grp-1");
        assertEquals(2, mails().length);
        assertEquals("Outside the group", mails()[0].getSubject());
        assertEquals("First", mails()[1].getSubject());
    }

    @Test
    void aFieldUpdateWithoutOverrideFillsAnEmptyField() throws Exception {
        // Without override the field update may only fill an empty field.
        long action = actionRule(startsWith("Fill"), "field_update", false, "add");
        // The update row shares the action's id, so it belongs to that action.
        sql("INSERT INTO WFFieldUpdateAction (ACTIONID, FIELD_NAME, FIELD_VALUE) VALUES (?, 'location', 'Store')", action);
        long id = add("Fill-1");
        assertEquals("Store", call("GET", "/api/v3/" + PLURAL + "/" + id, null).getJSONObject(ENTITY).getString("location"));
    }

    @Test
    void onAnUpdateAFieldUpdateWithoutOverrideSeesTheStoredFieldsTheInputDoesNotName() throws Exception {
        long action = actionRule(startsWith("Desc"), "field_update", false, "update");
        sql("INSERT INTO WFFieldUpdateAction (ACTIONID, FIELD_NAME, FIELD_VALUE) VALUES (?, 'description', 'FillDesc')", action);
        long filled = call("POST", "/api/v3/" + PLURAL, "{\"" + ENTITY + "\":{\"name\":\"Desc-1\",\"description\":\"own\",\"product\":{\"id\":1},\"state\":{\"id\":501},\"site\":{\"id\":501}}}")
                .getJSONObject(ENTITY).getLong("id");
        long empty = add("Desc-2");
        // Both PUTs name only location, which makes the update event fire while description is
        // absent from the input.
        for (long id : new long[] {filled, empty}) {
            call("PUT", "/api/v3/" + PLURAL + "/" + id, "{\"" + ENTITY + "\":{\"location\":\"Shelf\"}}");
        }
        // The stored "own" counts as filled, so the non-override update leaves it.
        assertEquals("own", call("GET", "/api/v3/" + PLURAL + "/" + filled, null).getJSONObject(ENTITY).getString("description"));
        assertEquals("FillDesc", call("GET", "/api/v3/" + PLURAL + "/" + empty, null).getJSONObject(ENTITY).getString("description"));
    }

    @Test
    void aCustomFunctionActionWithoutItsFunctionLeavesTheRulesMailGoing() throws Exception {
        // The rule's own mail action is created by rule(); a second, custom-function action
        // follows on the next id.
        long rule = rule("add", startsWith("CF"), false, true, null, "Added ${name}", "added", 1L), action = ++ids;
        sql("INSERT INTO WFAction (ACTIONID, TYPE, NAME) VALUES (?, 'custom_function', 'Gone')", action);
        sql("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) VALUES (?, ?)", rule, action);
        // CFDETAILID reuses the action id and no custom-function detail row is inserted, so that
        // action has no function to run.
        sql("INSERT INTO WFRuleCFMapping (WFRULEACTIONID, CFDETAILID) VALUES (?, ?)", action, action);
        add("CF-1");
        assertEquals(1, mails().length);
    }

    /** A rule on the events with the criteria and one action of the type (IS_OVERRIDE as given); the action's id. */
    static long actionRule(String criteria, String type, boolean override, String... events) throws Exception {
        long rule = ++ids, action = ++ids;
        sql("INSERT INTO WFRule (RULEID, NAME, MODULEID, CRITERIAJSON, ORDERID) VALUES (?, ?, ?, ?, ?)", rule, "Rule " + rule, MODULE, criteria, rule);
        for (String event : events) {
            sql("INSERT INTO WFRule_Event_Map (RULEID, EVENTID) SELECT ?, ID FROM WFEvent WHERE NAME = ?", rule, event);
        }
        sql("INSERT INTO WFAction (ACTIONID, TYPE, NAME, IS_OVERRIDE) VALUES (?, ?, ?, ?)", action, type, type + " of " + rule, override);
        sql("INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) VALUES (?, ?)", rule, action);
        return action;
    }

    @Test
    void aNegateRuleRefusesTheAddBeforeTheWriteAndAnEarlierRuleMailsNothing() throws Exception {
        rule("add", startsWith("MN"), false, true, null, "New asset ${name}", "added", 1L);
        // a script rule whose answer is a notification
        Path script = Files.createTempFile("notify", ".sh");
        Files.writeString(script, "echo '{\"operation\":[{\"OPERATIONNAME\":\"NOTIFICATION\",\"INPUT_DATA\":[{\"to\":\"ops@example.com\",\"subject\":\"Script\",\"content\":\"ran\"}]}]}'");
        // actionRule returns the action id, which keys the script command; override on and event
        // "add".
        sql("INSERT INTO WFExternalAction (ACTIONID, COMMAND) VALUES (?, ?)", actionRule(startsWith("MN"), "script", true, "add"), "sh " + script);
        long negate = actionRule("[{\"field\":\"state\",\"condition\":\"is\",\"value\":\"In Use\"}]", "negate", true, "add");
        // NEGATEID is the action's own id.
        sql("INSERT INTO WFNegateAction (ACTIONID, NEGATEID, COMMENTS) VALUES (?, ?, 'No assets in use')", negate, negate);
        String input = "{\"" + ENTITY + "\":{\"name\":\"MN-1\",\"product\":{\"id\":1},\"state\":{\"id\":501},\"site\":{\"id\":501}}}";
        // send is called directly because call would fail the test on the expected refusal.
        JSONObject answer = new JSONObject(send("POST", "administrator", "/api/v3/" + PLURAL, "input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8)).body());
        // The add is refused with status code 4002: state 501 meets the negate criteria.
        assertEquals(4002, answer.getJSONObject("response_status").getInt("status_code"), answer.toString());
        assertEquals(0, mails().length);
        // H2 returns COUNT(*) as a BIGINT, hence 0L; no row shows the refusal came before the
        // write.
        assertEquals(0L, sql("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME = 'MN-1'").get(0)[0]);
        // With state 502 the negate criteria fail, so both the mail rule and the script's
        // notification send, making 2 mails.
        call("POST", "/api/v3/" + PLURAL, input.replace("MN-1", "MN-2").replace("\"state\":{\"id\":501}", "\"state\":{\"id\":502}"));
        assertEquals(2, mails().length);
    }

    @Test
    void aScriptThatExitsWithAnErrorFailsAndItsAnswerSendsNothing() throws Exception {
        Path script = Files.createTempFile("fail", ".sh");
        // The script prints a valid notification answer and then exits with code 3; the test
        // expects the non-zero exit to void that answer.
        Files.writeString(script, "echo '{\"operation\":[{\"OPERATIONNAME\":\"NOTIFICATION\",\"INPUT_DATA\":[{\"to\":\"ops@example.com\",\"subject\":\"Script\",\"content\":\"ran\"}]}]}'; exit 3");
        sql("INSERT INTO WFExternalAction (ACTIONID, COMMAND) VALUES (?, ?)", actionRule(startsWith("Fail"), "script", true, "add"), "sh " + script);
        add("Fail-1");
        assertEquals(0, mails().length);
    }

    @Test
    void aFieldUpdateIsInTheAddAndUpdateAnswersAndStored() throws Exception {
        // Override on and mapped to both add and update, so the action replaces the location given
        // in either call.
        long action = actionRule(startsWith("Set"), "field_update", true, "add", "update");
        sql("INSERT INTO WFFieldUpdateAction (ACTIONID, FIELD_NAME, FIELD_VALUE) VALUES (?, 'location', 'Store')", action);
        JSONObject added = call("POST", "/api/v3/" + PLURAL, "{\"" + ENTITY + "\":{\"name\":\"Set-1\",\"location\":\"Desk\",\"product\":{\"id\":1},\"state\":{\"id\":501},\"site\":{\"id\":501}}}");
        assertEquals("Store", added.getJSONObject(ENTITY).getString("location"));
        String path = "/api/v3/" + PLURAL + "/" + added.getJSONObject(ENTITY).getLong("id");
        // The PUT asks for "Shelf" but the answer already shows the overriding "Store".
        assertEquals("Store", call("PUT", path, "{\"" + ENTITY + "\":{\"location\":\"Shelf\"}}").getJSONObject(ENTITY).getString("location"));
        assertEquals("Store", call("GET", path, null).getJSONObject(ENTITY).getString("location"));
    }

    @Test
    void anActionWithoutRecipientsRecordsEmptyAddressAndSendsNothing() throws Exception {
        List<String> logged = new ArrayList<>();
        // Collects the message of each record published to the logger it is added to.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Attached by the name of the logger the test expects to record the failed send.
        Logger.getLogger("com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil").addHandler(handler);
        // No users follow the content, so the notification has no recipient rows.
        rule("add", startsWith("Nobody"), false, true, null, "Unsent", "unsent");
        add("Nobody-1");
        assertEquals(0, mails().length);
        // The assertion message lists everything logged, so a miss shows what was recorded
        // instead.
        assertTrue(logged.stream().anyMatch(line -> line.contains("Failure: Empty address")), logged.toString());
    }
}
