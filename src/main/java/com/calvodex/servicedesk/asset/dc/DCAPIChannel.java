package com.calvodex.servicedesk.asset.dc;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Calls the endpoint-management server's API with the integration's API key: the meta data of
 * the product and of the key's user.
 */
public class DCAPIChannel {

    public static final String PRODUCT_META_URL = "/dcapi/productMeta";
    public static final String USER_META_URL = "/dcapi/userMeta";

    /** True once the administrator has been set up as a user of the endpoint-management server. */
    public static boolean isAdminSynched = false;

    private static DCAPIChannel dcAPIChannel = null;

    public static synchronized DCAPIChannel getInstance() {
        if (dcAPIChannel == null) {
            dcAPIChannel = new DCAPIChannel();
        }
        return dcAPIChannel;
    }

    public JSONObject getProductMeta(String apiKey) throws Exception {
        return get(PRODUCT_META_URL, apiKey);
    }

    public JSONObject getUserMeta(String apiKey) throws Exception {
        return get(USER_META_URL, apiKey);
    }

    /**
     * The JSON answer of a GET, or null when the integration is off. A refused key throws
     * "Authorization failure".
     */
    private JSONObject get(String url, String apiKey) throws Exception {
        URLConnection connection = DCCommonUtil.getInstance().createSDPURLConnection(url, "application/json", true, false, false, apiKey);
        if (connection == null) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
