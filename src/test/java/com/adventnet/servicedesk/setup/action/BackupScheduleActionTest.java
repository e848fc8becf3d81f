/*
 * Exercises the backup schedule endpoint over HTTP against the running server, then checks the
 * responses and also the database rows, configuration values, mails and files each request leaves
 * behind. Most tests start from save, which posts a full schedule form whose password is RSA-OAEP
 * encrypted with the server's public key. runScheduleNow then moves the stored next run time into
 * the past and polls the system log until a new run entry appears. Mail checks point the server's
 * mail settings at an in-process SMTP server that keeps its messages across all tests of the
 * class, so each check counts from the number received just before the action.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.tools.SDBackUp;
import com.calvodex.servicedesk.WebTestBase;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class BackupScheduleActionTest extends WebTestBase {

    static {
        // Set in the static initializer, so it is in place before any test runs; the scheduled-run
        // tests expect a due schedule to be picked up within about a second, well inside
        // runScheduleNow's wait.
        System.setProperty("taskengine.poll.seconds", "1");
    }

    /**
     * One SMTP server on a free port, shared by all tests because the per-method lifecycle is off;
     * received messages pile up from test to test, hence the before counts in the mail tests.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort()).withPerMethodLifecycle(false);

    private static final String URL = "/BackupScheduleAction.do";
    /**
     * Start date for every saved schedule; being tomorrow, it stays clear of the refusal of past
     * start times, and SCHEDULE_TIME is compared against it.
     */
    private static final String TOMORROW = LocalDate.now().plusDays(1).toString();
    /**
     * Negated default time-zone offset in milliseconds at this instant, sent as
     * clientTimeZoneOffset; for example, a zone at UTC+02:00 gives "-7200000" and UTC-05:00 gives
     * "18000000". With this value the stored first run reads back as 02:30 on TOMORROW.
     */
    private static final String OFFSET = String.valueOf(-TimeZone.getDefault().getOffset(System.currentTimeMillis()));


    /**
     * Encrypts text with the RSA public key under server.home/conf and returns Base64, the form
     * the password fields are posted in; LDAPPageTest reuses it for bind passwords.
     */
    static String encrypt(String text) throws Exception {
        String pem = Files.readString(new File(System.getProperty("server.home"), "conf/rsa_public.pem").toPath());
        // Strips the PEM header and footer lines and decodes the rest with the MIME decoder, which
        // skips the line breaks inside the body; the bytes are the X.509 key the spec below
        // expects.
        byte[] key = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // The OAEP parameters are given explicitly because the bare OAEPPadding transformation
        // otherwise uses SHA-1 for both digest and MGF1; the server can only decrypt if it uses
        // the same SHA-256 settings.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Upserts the server name and port keyed on category and parameter, so several tests can call
     * it without creating duplicate rows.
     */
    static void useGreenMail() throws Exception {
        sql("MERGE INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) KEY (CATEGORY, PARAMETER) VALUES ('MailServer', 'SERVERNAME', '127.0.0.1'), ('MailServer', 'PORT', ?)",
                String.valueOf(greenMail.getSmtp().getPort()));
    }

    /** Saves an enabled daily schedule from tomorrow 02:30 into the folder, with the password. */
    static HttpResponse<String> save(String location, String days, String password, String notifyPassword) throws Exception {
        // days is the period in days (2 is stored as a TIME_PERIOD of 48), cleanupInterval is left
        // empty, and notifyPassword "Yes" is the case that sends the password mails checked in
        // passwordChangeIsStoredAndMailed.
        return send("POST", "administrator", URL, form("module", "save_schedule", "backupstatus", "enabled", "backupLocation", location,
                "days", days, "hours", "2", "minutes", "30", "backupStartDate", TOMORROW, "clientTimeZoneOffset", OFFSET, "database", "database",
                "mailto", "ops@servicedesk.example", "cleanupInterval", "", "notifyPassword", notifyPassword,
                "passwordMailto", "audit@servicedesk.example", "backupPassword", encrypt(password)));
    }

    /**
     * A new, empty temporary folder on each call, so every save can point at a location of its
     * own.
     */
    static String backupFolder() throws Exception {
        return Files.createTempDirectory("backups").toString();
    }

    static Object scheduleTime() throws Exception {
        // Next run time of the task joined to the schedule named BackupSchedule; null when no such
        // task row exists yet.
        List<Object[]> rows = sql("SELECT t.SCHEDULE_TIME FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'BackupSchedule'");
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** Makes the backup schedule due now and waits for the task engine to take a backup. */
    static void runScheduleNow() throws Exception {
        // Baseline count of matching log entries, taken first because earlier tests may already
        // have logged runs.
        long before = (Long) sql("SELECT COUNT(*) FROM SystemLog WHERE MESSAGE LIKE 'Schedule backup %ed%'").get(0)[0];
        // A next run one second before now makes the task due at the engine's next poll.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('SECOND', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID IN (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'BackupSchedule')");
        // Polls every 200 ms, at most 100 times (about 20 seconds), until the count rises; if it
        // never rises the loop just ends and the caller's assertions fail instead.
        for (int i = 0; i < 100 && (Long) sql("SELECT COUNT(*) FROM SystemLog WHERE MESSAGE LIKE 'Schedule backup %ed%'").get(0)[0] == before; i++) {
            Thread.sleep(200);
        }
        // Fixed half-second pause after the log entry appears, before the caller inspects files,
        // rows and mails.
        Thread.sleep(500);
    }

    @Test
    void viewShowsTheScheduleAndGetSaveIsRefused() throws Exception {
        assertTrue(save(backupFolder(), "3", "View#1", "No").body().startsWith("success#"));
        String page = get("administrator", URL);
        assertTrue(page.contains("name=\"days\" value=\"3\""), page);
        // A saved schedule must show a real next run, not the dash that a disabled save answers
        // with.
        assertTrue(page.contains("Next backup: ") && !page.contains("Next backup: -"), page);
        // A guest is shown the refusal page instead of the form.
        assertTrue(get("guest", URL).contains("Not allowed"));
        // A save sent as GET, with the module in the query string, must be refused with 400.
        assertEquals(400, send("GET", "administrator", URL + "?module=save_schedule&backupLocation=/tmp/x", null).statusCode());
    }

    @Test
    void saveRegistersTheSchedule() throws Exception {
        HttpResponse<String> response = save(backupFolder(), "2", "Save#1", "No");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().startsWith("success#"), response.body());
        // With OFFSET sent, the first run is stored as tomorrow at 02:30, shown in the JDBC
        // timestamp's string form.
        assertEquals(TOMORROW + " 02:30:00.0", String.valueOf(scheduleTime()));
        // days=2 comes back as 48, that is 2 × 24.
        assertEquals(48L, sql("SELECT p.TIME_PERIOD FROM Periodic p JOIN Schedule s ON s.SCHEDULE_ID = p.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'BackupSchedule'").get(0)[0]);
        assertEquals("enabled", sql("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'STATUS'").get(0)[0]);
    }

    @Test
    void aRejectedSaveWritesNothingAndKeepsTheSchedule() throws Exception {
        String folder = backupFolder();
        // The state after this good save is kept so that each refusal below can be shown to change
        // nothing.
        assertTrue(save(folder, "1", "Keep#1", "No").body().startsWith("success#"));
        Object time = scheduleTime();
        // days=0 is refused with 400 even though the folder and password also differ; none of the
        // schedule time, stored folder or stored password may move.
        HttpResponse<String> response = save(backupFolder(), "0", "Keep#2", "No");
        assertEquals(400, response.statusCode());
        assertEquals(time, scheduleTime());
        assertEquals(folder, sql("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'BACKUPDIR'").get(0)[0]);
        assertEquals("Keep#1", new SDBackUp().getScheduledBackupConfiguredPassword());
        // Each following save is refused with its own message: the default password value, a
        // folder below server.home, then an empty location.
        assertEquals("errorBackupPassword#Backup password cannot be the default password.Kindly change it...", save(folder, "1", "SDPbackup", "No").body());
        assertEquals("error#Invalid Backup Location.", save(System.getProperty("server.home") + "/elsewhere", "1", "Keep#1", "No").body());
        assertEquals("error#Backup location can't be empty...", save("", "1", "Keep#1", "No").body());
        // A start date in the past, posted without password fields, is refused with a plain
        // message that has no prefix.
        assertEquals("The start date and time must not be in the past.", post("administrator", URL, form("module", "save_schedule", "backupstatus", "enabled",
                "backupLocation", folder, "days", "1", "hours", "0", "minutes", "0", "backupStartDate", "2020-01-01", "clientTimeZoneOffset", OFFSET, "database", "database")));
        // After all the refusals, the next run time is still the one from the first save.
        assertEquals(time, scheduleTime());
    }

    @Test
    void disablingStopsTheScheduledTask() throws Exception {
        assertTrue(save(backupFolder(), "1", "Off#1", "No").body().startsWith("success#"));
        // Disabling posts no days or time and an empty password; the answer carries the dash
        // instead of a next run time.
        assertEquals("success#-", post("administrator", URL, form("module", "save_schedule", "backupstatus", "disabled", "backupLocation", backupFolder(), "database", "database", "backupPassword", "", "clientTimeZoneOffset", OFFSET)));
        // The task row remains, and its ADMIN_STATUS reads 4 after disabling.
        assertEquals(4, sql("SELECT t.ADMIN_STATUS FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'BackupSchedule'").get(0)[0]);
    }

    @Test
    void passwordChangeIsStoredAndMailed() throws Exception {
        useGreenMail();
        // Counted after the mail server is set and before the save, so only this save's mails are
        // counted.
        int before = greenMail.getReceivedMessages().length;
        assertTrue(save(backupFolder(), "1", "Mail#1", "Yes").body().startsWith("success#"));
        assertEquals("Mail#1", new SDBackUp().getScheduledBackupConfiguredPassword());
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Exactly two mails: the first to the administrator, the second to the passwordMailto
        // address given in save.
        assertEquals(before + 2, mails.length);
        assertEquals("administrator@servicedesk.example", mails[before].getAllRecipients()[0].toString());
        assertEquals("audit@servicedesk.example", mails[before + 1].getAllRecipients()[0].toString());
        assertTrue(mails[before].getSubject().startsWith("Backup password updated in CalvoDex ServiceDesk"));
    }

    @Test
    void scheduledRunLeavesAnEncryptedBackupAndItsRow() throws Exception {
        String folder = backupFolder();
        assertTrue(save(folder, "1", "Run#1", "No").body().startsWith("success#"));
        runScheduleNow();
        // The newest row by BACKUPID is the run just triggered.
        Object[] row = sql("SELECT BACKUPFILEPATH, STATUS, PASSWORD FROM BackupSchedule ORDER BY BACKUPID DESC").get(0);
        File file = new File((String) row[0]);
        // Canonical paths are compared so that symbolic links or relative parts in either path do
        // not matter.
        assertEquals(new File(folder).getCanonicalPath(), file.getParentFile().getCanonicalPath());
        assertEquals("OK", row[1]);
        assertEquals("Run#1", row[2]);
        // zip4j opens the archive with the stored password; reading database.sql below succeeds
        // only if that password decrypts it.
        ZipFile zip = new ZipFile(file, "Run#1".toCharArray());
        assertTrue(zip.isEncrypted());
        String script = new String(zip.getInputStream(zip.getFileHeader("database.sql")).readAllBytes(), StandardCharsets.UTF_8);
        // The dump must hold table definitions, including the backup schedule's own table.
        assertTrue(script.contains("CREATE") && script.contains("BACKUPSCHEDULE"));
        // After the run, the next run time again reads tomorrow 02:30 rather than the past time
        // runScheduleNow wrote.
        assertEquals(TOMORROW + " 02:30:00.0", String.valueOf(scheduleTime()));
        // The page lists the new backup by its file name.
        assertTrue(get("administrator", URL).contains(file.getName()));
    }

    @Test
    void failedRunMailsTheLog() throws Exception {
        useGreenMail();
        // A regular file as the backup location: the save accepts it, and the run then fails.
        File notAFolder = File.createTempFile("backup", ".txt");
        assertTrue(save(notAFolder.getPath(), "1", "Fail#1", "No").body().startsWith("success#"));
        // Counted after the save, so only mails sent by the run are counted.
        int before = greenMail.getReceivedMessages().length;
        runScheduleNow();
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // Exactly one failure mail, sent to the mailto address, with the log attached as the
        // second body part.
        assertEquals(before + 1, mails.length);
        assertEquals("Critical : Error while invoking backup", mails[before].getSubject());
        assertEquals("ops@servicedesk.example", mails[before].getAllRecipients()[0].toString());
        assertEquals("SDPbackup.log", ((MimeMultipart) mails[before].getContent()).getBodyPart(1).getFileName());
    }

    @Test
    void deleteBackupRemovesFilesAndRows() throws Exception {
        // A hand-made backup row with the fixed id 900, pointing at a one-character file.
        File file = new File(backupFolder(), "old.zip");
        Files.writeString(file.toPath(), "x");
        sql("INSERT INTO BackupSchedule (BACKUPID, BACKUPFILEPATH, CREATEDDATE, STATUS, VERSION) VALUES (900, ?, 1, 'OK', '14000')", file.getPath());
        // One delete removes both the file and the row.
        assertEquals("success#Deleted successfully", post("administrator", URL, form("module", "delete_backup", "backup_ids", "900")));
        assertFalse(file.exists());
        assertTrue(sql("SELECT * FROM BackupSchedule WHERE BACKUPID = 900").isEmpty());
        // Deleting the same id again fails, because neither the file nor the row is left.
        assertEquals("error#Unable to delete the selected backup file(s)...", post("administrator", URL, form("module", "delete_backup", "backup_ids", "900")));
    }
}
