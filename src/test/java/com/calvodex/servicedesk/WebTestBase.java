/*
 * Starts the web application in the test JVM once per test class and gives subclasses helpers to
 * call it and read its database. startServer points the program at an in-memory H2 database, a
 * short task-engine poll interval and a temporary home, then runs Jetty over src/main/webapp on a
 * free local port with the realm file for basic authentication. send builds requests signed in as
 * a user whose password equals the name, with get and post as shortcuts. sql runs statements
 * through the program's own DataAccess connection, so tests see and change the same rows the
 * server uses.
 */
package com.calvodex.servicedesk;

import com.adventnet.persistence.DataAccess;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Base64;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the program in-process for a test class: Jetty over src/main/webapp on a free port, the
 * realm of stubs/realm.properties, and an in-memory database of its own (each test class runs in
 * a JVM of its own).
 */
public abstract class WebTestBase {

    /**
     * Set in startServer; baseUrl is known only after start, once the chosen port exists.
     */
    protected static Server server;
    protected static String baseUrl;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void startServer() throws Exception {
        // System properties are set before the server starts so the program reads them while
        // starting; DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is
        // open.
        System.setProperty("db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1");
        System.setProperty("taskengine.poll.seconds", "1");
        System.setProperty("server.home", Files.createTempDirectory("sdhome").toString());
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back with getLocalPort after start.
        connector.setPort(0);
        server.addConnector(connector);
        HashLoginService loginService = new HashLoginService("ServiceDesk", "stubs/realm.properties");
        server.addBean(loginService);
        // Adds annotation scanning ahead of jetty-web.xml processing, so annotated servlets and
        // listeners are found.
        Configuration.ClassList.setServerDefault(server).addBefore(
                "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading takes classes present on the test classpath from there, rather than
        // from the webapp.
        context.setParentLoaderPriority(true);
        // Restricts which container jars are scanned to the apache-jsp ones.
        context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp[^/]*\\.jar$");
        context.getSecurityHandler().setLoginService(loginService);
        server.setHandler(context);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /** Form-encodes name/value pairs. */
    protected static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        // Pairs are read two at a time; an odd count throws on pairs[i + 1]. Example: form("a",
        // "1", "b", "x y") gives "a=1&b=x+y".
        for (int i = 0; i < pairs.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
              .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** Sends a request signed in as user (password = user name) and answers the response. */
    protected static HttpResponse<String> send(String method, String user, String path, String body) throws Exception {
        // The Basic credential is user:user in Base64, e.g. "administrator:administrator".
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        // Without a body no Content-Type is sent; with one the body is sent as a form.
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            builder.header("Content-Type", "application/x-www-form-urlencoded")
                   .method(method, HttpRequest.BodyPublishers.ofString(body));
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static String get(String user, String path) throws Exception {
        return send("GET", user, path, null).body();
    }

    protected static String post(String user, String path, String body) throws Exception {
        return send("POST", user, path, body).body();
    }

    /** Runs SQL on the program's database; the rows of a query. */
    protected static List<Object[]> sql(String statement, Object... params) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = DataAccess.getConnection().prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters count from 1.
                ps.setObject(i + 1, params[i]);
            }
            // execute is true only for a result set; for updates, inserts and deletes the list
            // stays empty.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
