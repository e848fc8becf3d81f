package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The integrated endpoint-management product.
 */
public class DCBundlingUtil {

    private static DCBundlingUtil dcBundlingUtil = null;

    /** Display name of the integrated product's remote control, by product name. */
    public static final Map<String, String> PRODUCT_TO_KEY_MAP = new HashMap<String, String>();

    /** The User-Agent of this program's calls to the endpoint-management server. */
    public static final String DC_USER_AGENT = "ServiceDesk-UEM-Integration";

    /** The URL that sets up a technician of this program as a user of that server. */
    public static final String SYNC_TECH_URL = "/dcapi/technicians";

    public static synchronized DCBundlingUtil getInstance() {
        if (dcBundlingUtil == null) {
            dcBundlingUtil = new DCBundlingUtil();
        }
        return dcBundlingUtil;
    }

    /**
     * The name of the integrated product (GlobalConfig Integrations/ProductName).
     */
    public String getIntegProdName() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ProductName", "Integrations");
    }

    /**
     * The settings page tests the saved server only: no server or port typed on a page stands in
     * for it.
     */
    public static boolean isDCConfigurationValueOverriddenForUI() {
        return false;
    }

    public static String getOverridenDCConfigurationForUIOperation(String key) {
        return null;
    }

    /**
     * True when the server answers at all; false when nothing listens there. A certificate the
     * program cannot trust throws.
     */
    public boolean testDCConnection() throws Exception {
        try {
            HttpURLConnection connection = (HttpURLConnection) DCCommonUtil.getInstance().createSDPURLConnection(DCCommonUtil.SERVLET_URL, null, true, false, true, null);
            return connection != null && connection.getResponseCode() > 0;
        } catch (ConnectException e) {
            return false;
        }
    }

    /**
     * "true" when the server accepts the integration's API key, "false" when it refuses it, null
     * when it cannot tell.
     */
    public String requestValidateAPIKey() {
        try {
            if (DCAPIChannel.getInstance().getProductMeta(DCCommonUtil.getInstance().getDCApiKey(true)) == null) {
                return null;
            }
            return "true";
        } catch (Exception e) {
            return "Authorization failure".equals(e.getMessage()) ? "false" : null;
        }
    }

    /**
     * Sets up the technician (login name and e-mail address) as a user of the server.
     */
    public void syncTechToDC(Long userId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        String body = "name=" + URLEncoder.encode(String.valueOf(sdUtil.getUserName(userId)), StandardCharsets.UTF_8)
                + "&email=" + URLEncoder.encode(String.valueOf(sdUtil.getUserEMailID(userId)), StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) DCCommonUtil.getInstance().createSDPURLConnection(SYNC_TECH_URL, "application/x-www-form-urlencoded", true, true, true, DCCommonUtil.getInstance().getDCApiKey(true));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
    }
}
