/*
 * Runs the v3 attachment REST endpoints end to end by sending real HTTP requests to the server of
 * WebTestBase, then checks the replies, the database rows and the files on disk. The static
 * helpers build on one another: upload adds "/upload" to the path and calls multipart, multipart
 * builds the form body and calls call, and call adds Basic authentication and sends the request.
 * json and message read the JSON reply, and stored turns an attachment id into its file under
 * server.home. Tests that change shared settings (the size limit, protected storage, the
 * attachment path) put them back in finally blocks so later tests see the usual values.
 */
package com.calvodex.servicedesk.v3api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.WebTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import net.lingala.zip4j.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AttachmentAPITest extends WebTestBase {

    static {
        // Set when the class initialises, so it is in place before any test here runs; runWatchdog
        // waits at most 100 × 200 ms = 20 seconds for the scheduled check to take effect.
        System.setProperty("taskengine.poll.seconds", "1");
    }

    /** PUT <path>/upload with the files (name, content pairs) as multipart parts "file". */
    static HttpResponse<byte[]> upload(String user, String path, String... files) throws Exception {
        return multipart(user, path + "/upload", files);
    }

    /**
     * Sends the files to the path exactly as given, with nothing appended, so callers can reach
     * other endpoints such as /images or add a query string.
     */
    static HttpResponse<byte[]> multipart(String user, String path, String... files) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // files holds pairs: a name at each even index and its content at the next index. An odd
        // count makes files[i + 1] throw ArrayIndexOutOfBoundsException, and zero files send only
        // the closing boundary.
        for (int i = 0; i < files.length; i += 2) {
            body.write(("--XYZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + files[i]
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + files[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter is the boundary followed by "--"; it must match the boundary=XYZ
        // in the Content-Type below.
        body.write("--XYZ--\r\n".getBytes(StandardCharsets.UTF_8));
        return call("PUT", user, path, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()), "multipart/form-data; boundary=XYZ");
    }

    static HttpResponse<byte[]> call(String method, String user, String path, HttpRequest.BodyPublisher body, String type) throws Exception {
        // The password is the user name itself, so user "guest" sends the Base64 of "guest:guest".
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, body)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        // A null type leaves out Content-Type, as the GET and DELETE calls do; they have no body.
        if (type != null) {
            builder.header("Content-Type", type);
        }
        // The status is not checked here: message asserts 400 itself, and other callers read
        // status_code from the JSON body.
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static JSONObject json(HttpResponse<byte[]> response) {
        return new JSONObject(new String(response.body(), StandardCharsets.UTF_8));
    }

    static File stored(long id) throws Exception {
        // get(0) throws when no row has this id. The first three characters of ATTACHMENTPATH are
        // dropped, and the rest is resolved against the server.home directory.
        return new File(System.getProperty("server.home"), ((String) sql("SELECT ATTACHMENTPATH FROM SDeskAttachment WHERE ATTACHMENTID = ?", id).get(0)[0]).substring(3));
    }

    @Test
    void uploadListDownloadAndDeleteAssetAttachments() throws Exception {
        JSONObject one = json(upload("administrator", "/api/v3/assets/501", "a.txt", "first file")).getJSONObject("attachment");
        // "first file" is 10 ASCII characters, so the reported size is 10 bytes.
        assertEquals(10, one.getJSONObject("size").getLong("value"));
        assertFalse(one.has("path"));
        JSONArray two = json(upload("administrator", "/api/v3/assets/501", "a.txt", "second", "b.txt", "third file")).getJSONArray("attachments");
        // a.txt already exists on asset 501, so the second a.txt gets the name a(1).txt, while
        // b.txt keeps its own name.
        assertEquals("a(1).txt", two.getJSONObject(0).getString("name"));
        JSONArray list = new JSONObject(get("administrator", "/api/v3/assets/501/attachments")).getJSONArray("attachments");
        assertEquals(3, list.length());
        assertFalse(list.getJSONObject(0).has("path") || list.getJSONObject(0).has("key"), list.toString());
        assertFalse(new JSONObject(get("administrator", "/api/v3/assets/501/attachments/" + one.getLong("id"))).getJSONObject("attachment").has("attachmentsize"));
        String[] contents = {"first file", "second", "third file"};
        // The loop pairs list entries with contents by index, so it expects the listing in upload
        // order.
        for (int i = 0; i < 3; i++) {
            HttpResponse<byte[]> file = call("GET", "administrator", "/api/v3/assets/501/attachments/" + list.getJSONObject(i).getLong("id") + "/download", HttpRequest.BodyPublishers.noBody(), null);
            assertArrayEquals(contents[i].getBytes(StandardCharsets.UTF_8), file.body());
        }
        long id = one.getLong("id");
        File file = stored(id);
        assertTrue(file.exists());
        // The file is checked to exist before the delete, so the assertFalse below proves that the
        // delete removed it.
        assertEquals("success", json(call("DELETE", "administrator", "/api/v3/assets/501/attachments/" + id, HttpRequest.BodyPublishers.noBody(), null))
                .getJSONObject("response_status").getString("status"));
        assertFalse(file.exists());
        assertTrue(sql("SELECT * FROM SDeskAttachment WHERE ATTACHMENTID = ?", id).isEmpty());
        assertTrue(sql("SELECT * FROM ResourceAttachments WHERE ATTACHMENTID = ?", id).isEmpty());
        // The "for" parameter carries a relative path; the next line checks that the stored file
        // still resolves, after canonicalisation, inside server.home/fileAttachments.
        long other = json(multipart("administrator", "/api/v3/assets/501/upload?for=../../x", "d.txt", "elsewhere")).getJSONObject("attachment").getLong("id");
        assertTrue(stored(other).getCanonicalPath().startsWith(new File(System.getProperty("server.home"), "fileAttachments").getCanonicalPath()));
        long userFile = json(upload("administrator", "/api/v3/users/2", "c.txt", "of a user")).getJSONObject("attachment").getLong("id");
        // An attachment uploaded to /users/2 is linked through UserAttachments, not
        // ResourceAttachments.
        assertEquals(2L, sql("SELECT USERID FROM UserAttachments WHERE ATTACHMENTID = ?", userFile).get(0)[0]);
    }

    @Test
    void refusedExtensionOversizeAndEmptyFiles() throws Exception {
        // One request carries an allowed file and a refused one. The reply is the extension error,
        // yet the next line and the count at the end show that ok.txt was still stored.
        assertEquals("Files of this type cannot be attached.", message(upload("administrator", "/api/v3/assets/502", "ok.txt", "kept", "run.exe", "MZ")));
        assertEquals("ok.txt", sql("SELECT a.ATTACHMENTNAME FROM SDeskAttachment a JOIN ResourceAttachments r ON r.ATTACHMENTID = a.ATTACHMENTID WHERE r.RESOURCEID = 502").get(0)[0]);
        // The limit is counted in MB, as the message below shows ("1 MB").
        sql("UPDATE AttachmentConfig SET PARAMVALUE = '1' WHERE PARAMETER = 'FileAttachmentSize'");
        try {
            // 1024 × 1024 + 1 = 1,048,577 bytes, one byte over 1 MB.
            assertEquals("The file is larger than the allowed size of 1 MB.", message(upload("administrator", "/api/v3/assets/502", "big.txt", "x".repeat(1024 * 1024 + 1))));
        } finally {
            // Sets the limit to 10 whatever it was before, so later tests run with 10 MB.
            sql("UPDATE AttachmentConfig SET PARAMVALUE = '10' WHERE PARAMETER = 'FileAttachmentSize'");
        }
        assertEquals("Empty files cannot be attached.", message(upload("administrator", "/api/v3/assets/502", "empty.txt", "")));
        assertEquals("The file name has characters that are not allowed.", message(upload("administrator", "/api/v3/assets/502", "a&b.txt", "x")));
        // Only ok.txt from the first request is linked to asset 502; none of the refused uploads
        // added a row.
        assertEquals(1, sql("SELECT * FROM ResourceAttachments WHERE RESOURCEID = 502").size());
    }

    static String message(HttpResponse<byte[]> response) {
        // Every refusal checked through message must come back as HTTP 400; otherwise the test
        // fails here before the JSON is read.
        assertEquals(400, response.statusCode());
        return json(response).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
    }

    @Test
    void guestAndUsersOfOtherSitesAreRefusedUploads() throws Exception {
        assertEquals(4002, json(upload("guest", "/api/v3/assets/503", "a.txt", "x")).getJSONObject("response_status").getInt("status_code"));
        assertEquals(4002, json(upload("jdoe", "/api/v3/assets/501", "a.txt", "x")).getJSONObject("response_status").getInt("status_code"));
        assertEquals(4002, json(upload("guest", "/api/v3/users/1", "a.txt", "x")).getJSONObject("response_status").getInt("status_code"));
        assertEquals(4002, json(upload("guest", "/api/v3/technicians/1", "a.txt", "x")).getJSONObject("response_status").getInt("status_code"));
        // Checked after the four refusals: no attachment row was left by attaching users 2 or 3.
        assertTrue(sql("SELECT * FROM SDeskAttachment WHERE ATTACHEDBY IN (2, 3)").isEmpty());
        // The same user is refused on asset 501 above but accepted on asset 503, so the refusal
        // depends on the asset and not on the user alone.
        assertEquals("a.txt", json(upload("jdoe", "/api/v3/assets/503", "a.txt", "x")).getJSONObject("attachment").getString("name"));
        assertEquals("a.txt", json(upload("guest", "/api/v3/users/2", "a.txt", "x")).getJSONObject("attachment").getString("name"));
    }

    @Test
    void profileImageOfOnesOwnUserUploadedAndRemoved() throws Exception {
        assertEquals(4002, json(multipart("guest", "/api/v3/users/1/images", "me.png", "x")).getJSONObject("response_status").getInt("status_code"));
        // The /images endpoint is called through multipart so that no "/upload" is appended. guest
        // may add an image to user 2 but not to user 1.
        long id = json(multipart("guest", "/api/v3/users/2/images", "me.gif", "GIF89a")).getJSONObject("attachment").getLong("id");
        File file = stored(id);
        assertTrue(file.exists());
        assertEquals(id, new JSONObject(get("guest", "/api/v3/users/2")).getJSONObject("user").getJSONArray("images").getJSONObject(0).getLong("id"));
        // Another user may not remove guest's images; only guest's own DELETE below returns 2000.
        assertEquals(4002, json(call("DELETE", "jdoe", "/api/v3/users/2/profile_images", HttpRequest.BodyPublishers.noBody(), null)).getJSONObject("response_status").getInt("status_code"));
        assertEquals(2000, json(call("DELETE", "guest", "/api/v3/users/2/profile_images", HttpRequest.BodyPublishers.noBody(), null)).getJSONObject("response_status").getInt("status_code"));
        assertFalse(file.exists());
        assertTrue(sql("SELECT * FROM SDUserProfile WHERE USERID = 2").isEmpty());
    }

    @Test
    void passwordProtectedStorageKeepsAZipOpenedWithTheHelpdeskKey() throws Exception {
        protect(true);
        try {
            long id = json(upload("administrator", "/api/v3/assets/505", "secret.txt", "top secret")).getJSONObject("attachment").getLong("id");
            File plain = stored(id);
            // With protection on, the stored path names the plain file, but the bytes sit in the
            // same path with ".zip" added.
            File zip = new File(plain.getPath() + ".zip");
            assertFalse(plain.exists());
            // The zip password is the AUTHENTICATIONKEY row that the attachment's AUTHENTICATIONID
            // points to.
            String key = (String) sql("SELECT k.AUTHENTICATIONKEY FROM AttachmentAuthConfig k JOIN SDeskAttachment a ON a.AUTHENTICATIONID = k.ID WHERE a.ATTACHMENTID = ?", id).get(0)[0];
            File out = Files.createTempDirectory("unzip").toFile();
            try (ZipFile zipFile = new ZipFile(zip, key.toCharArray())) {
                assertTrue(zipFile.isEncrypted());
                zipFile.extractAll(out.getPath());
            }
            assertEquals("top secret", Files.readString(new File(out, "secret.txt").toPath()));
            // The download endpoint returns the decrypted original bytes, not the zip.
            assertArrayEquals("top secret".getBytes(StandardCharsets.UTF_8),
                    call("GET", "administrator", "/api/v3/assets/505/attachments/" + id + "/download", HttpRequest.BodyPublishers.noBody(), null).body());
            // The duplicate-name check still finds secret.txt although the file on disk is
            // secret.txt.zip, so the new upload becomes secret(1).txt.
            assertEquals("secret(1).txt", json(upload("administrator", "/api/v3/assets/505", "secret.txt", "another")).getJSONObject("attachment").getString("name"));
        } finally {
            protect(false);
        }
    }

    /** Through the persistence layer, so that the cached setting is dropped. */
    static void protect(boolean on) throws Exception {
        // No criteria is set, so the update carries no row filter on ESMSecureAttachmentConfig.
        UpdateQueryImpl query = new UpdateQueryImpl("ESMSecureAttachmentConfig");
        query.setUpdateColumn("ISPASSWORDPROTECTED", on);
        DataAccess.update(query);
    }

    @Test
    void watchdogFlipsTheSettingAndSchedulesTheNotification() throws Exception {
        File folder = Files.createTempDirectory("attachments").toFile();
        // The attachment folder is pointed at a fresh temp directory so the test can delete and
        // recreate it.
        sql("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = 'AttachmentPath'", folder.getPath());
        try {
            // With the folder gone, the check must write "no" and leave the notify task's
            // ADMIN_STATUS at 3; after mkdir it must read "yes" and 4.
            assertTrue(folder.delete());
            runWatchdog("no[3]");
            assertTrue(folder.mkdir());
            runWatchdog("yes[4]");
        } finally {
            sql("UPDATE GlobalConfig SET PARAMVALUE = '' WHERE PARAMETER = 'AttachmentPath'");
        }
    }

    /** Makes the hourly storage check due now and waits until the setting and the notify task's admin status read expected. */
    static void runWatchdog(String expected) throws Exception {
        // Moves task instance 170's SCHEDULE_TIME one second into the past so the task engine
        // finds it due on its next poll.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = DATEADD('SECOND', -1, CURRENT_TIMESTAMP) WHERE INSTANCE_ID = 170");
        String state = null;
        // Each pass joins the setting's value with the list of ADMIN_STATUS values, for example
        // "no" + "[3]" = "no[3]". The state is assigned inside the condition, so a match on the
        // first read skips the sleep.
        for (int i = 0; i < 100 && !expected.equals(state = "" + sql("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'Attachment_Path_available'").get(0)[0]
                + sql("SELECT t.ADMIN_STATUS FROM Task_Input t JOIN Schedule s ON s.SCHEDULE_ID = t.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'AttachmentPathNotAvblNotifySchedule'").stream().map(row -> row[0]).toList()); i++) {
            Thread.sleep(200);
        }
        // Reached on a match or after 100 tries; on a timeout the failure shows the last state
        // that was read.
        assertEquals(expected, state);
    }
}
