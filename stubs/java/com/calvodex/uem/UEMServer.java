package com.calvodex.uem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the endpoint-management server (it commands other machines and is not rebuilt),
 * over the JDK's HTTP server on 127.0.0.1. It answers the calls the integration makes, from what
 * each request carries, and keeps what it was sent; GET /state shows it as JSON.
 * <ul>
 * <li>/servlets/DCPluginServelet: action=addRemoteOffice (remoteOfficeName, oldRemoteOfficeName
 * renames) answers DCStatus; POST action=updateMailSettings keeps the mail settings (and the
 * ticket of the URL) and answers MailerStatus running.</li>
 * <li>/DCRequestServlet (API key in Authorization, else 401): action=updateRdsPromptSettings keeps
 * isPromptEnabled per wsDomainName\computerName and answers ServerStatus.</li>
 * <li>/dcapi/productMeta, /dcapi/userMeta (API key): the product's build, code and edition, and
 * the key's user with its roles; POST /dcapi/technicians keeps the technician sent.</li>
 * </ul>
 * Start: java -cp target/classes com.calvodex.uem.UEMServer PORT API_KEY [BUILD [EDITION]]
 */
public class UEMServer {

    private final HttpServer server;
    private final String apiKey;
    private final String build;
    private final String edition;
    public final List<String> remoteOffices = new ArrayList<String>();
    public final Map<String, String> mailSettings = new LinkedHashMap<String, String>();
    public final Map<String, String> promptSettings = new LinkedHashMap<String, String>();
    public final List<String> technicians = new ArrayList<String>();

    public UEMServer(int port, String apiKey, String build, String edition) throws IOException {
        this.apiKey = apiKey;
        this.build = build;
        this.edition = edition;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String json(Map<String, String> map) {
        List<String> items = new ArrayList<String>();
        map.forEach((key, value) -> items.add(quote(key) + ":" + quote(value)));
        return "{" + String.join(",", items) + "}";
    }

    private static String json(List<String> list) {
        List<String> items = new ArrayList<String>();
        list.forEach(item -> items.add(quote(item)));
        return "[" + String.join(",", items) + "]";
    }

    private static String status(String element, boolean success, String value) {
        return "<Response><" + element + " status=\"" + (success ? value : "failed") + "\"/></Response>";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String action = String.valueOf(params.get("action"));
        boolean authorized = apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization"));
        int code = 200;
        String answer;
        if (path.equals("/state")) {
            answer = "{\"remoteOffices\":" + json(remoteOffices) + ",\"mailSettings\":" + json(mailSettings)
                    + ",\"promptSettings\":" + json(promptSettings) + ",\"technicians\":" + json(technicians) + "}";
        } else if (path.equals("/servlets/DCPluginServelet") && action.equals("addRemoteOffice")) {
            String name = params.get("remoteOfficeName");
            String oldName = params.get("oldRemoteOfficeName");
            if (name != null && oldName != null && remoteOffices.contains(oldName)) {
                remoteOffices.set(remoteOffices.indexOf(oldName), name);
            } else if (name != null && !remoteOffices.contains(name)) {
                remoteOffices.add(name);
            }
            answer = status("DCStatus", name != null, "success");
        } else if (path.equals("/servlets/DCPluginServelet") && action.equals("updateMailSettings")) {
            mailSettings.clear();
            mailSettings.putAll(params);
            answer = status("MailerStatus", params.get("smtpHost") != null, "running");
        } else if (!authorized && (path.equals("/DCRequestServlet") || path.startsWith("/dcapi/"))) {
            code = 401;
            answer = "Authorization failure";
        } else if (path.equals("/DCRequestServlet") && action.equals("updateRdsPromptSettings")) {
            promptSettings.put(params.get("wsDomainName") + "\\" + params.get("computerName"), params.get("isPromptEnabled"));
            answer = status("ServerStatus", params.get("isPromptEnabled") != null, "success");
        } else if (path.equals("/DCRequestServlet")) {
            answer = status("ServerStatus", true, "success");
        } else if (path.equals("/dcapi/productMeta")) {
            answer = "{\"buildNumber\":" + quote(build) + ",\"productCode\":\"DCEE\",\"productEdition\":" + quote(edition) + ",\"addonsEnabled\":[\"Tools\"]}";
        } else if (path.equals("/dcapi/userMeta")) {
            answer = "{\"name\":\"admin\",\"allRoles\":[\"Integ_Asset\",\"Integ_Full\",\"Integ_RMC\"]}";
        } else if (path.equals("/dcapi/technicians")) {
            technicians.add(params.get("name") + " <" + params.get("email") + ">");
            answer = "{\"status\":\"success\"}";
        } else {
            code = 404;
            answer = "Not found";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        UEMServer uem = new UEMServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "112230401", args.length > 3 ? args[3] : "Enterprise");
        System.out.println("Endpoint-management stand-in on http://127.0.0.1:" + uem.getPort());
    }
}
