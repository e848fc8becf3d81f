package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Integrations with other applications; an application is integrated when its GlobalConfig row
 * (category Integrations) holds true. Its service settings are the GlobalConfig rows of the
 * category named after it: SERVICE_ENABLED, PROTOCOL, SERVER, PORT and API_KEY.
 */
public class IntegrationUtil {

    private static IntegrationUtil integrationUtil = null;

    public static synchronized IntegrationUtil getInstance() {
        if (integrationUtil == null) {
            integrationUtil = new IntegrationUtil();
        }
        return integrationUtil;
    }

    public boolean isMEAppIntegrated(String appName) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(appName, "Integrations"));
    }

    public boolean isServiceEnabled(String appName) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVICE_ENABLED", appName));
    }

    /**
     * The application's server, port (a number) and protocol (http by default).
     */
    public JSONObject getIntegrationServiceConfiguration(String appName) throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        JSONObject configuration = new JSONObject();
        configuration.put("protocol", config.getGlobalConfigValue("PROTOCOL", appName, "http"));
        configuration.put("server", config.getGlobalConfigValue("SERVER", appName));
        configuration.put("port", Integer.parseInt(config.getGlobalConfigValue("PORT", appName)));
        return configuration;
    }

    /**
     * The application's base URL, protocol://server:port, without a trailing /.
     */
    public String getMEAppURL(String appName) throws Exception {
        JSONObject configuration = getIntegrationServiceConfiguration(appName);
        return configuration.getString("protocol") + "://" + configuration.getString("server") + ":" + configuration.getInt("port");
    }

    /**
     * The service: its one action's request settings and its configuration with the API key.
     */
    public JSONObject getIntegrationService(String appName) throws Exception {
        JSONObject action = new JSONObject().put("request_configs", new JSONObject().put("auth_details", new JSONObject()));
        JSONObject configuration = new JSONObject().put("apiKey", GlobalConfigUtil.getInstance().getGlobalConfigValue("API_KEY", appName, ""));
        return new JSONObject().put("actions", new JSONArray().put(action)).put("configuration", configuration);
    }
}
