package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The integrated endpoint-management product.
 */
public class DCBundlingUtil {

    private static DCBundlingUtil dcBundlingUtil = null;

    /** Display name of the integrated product's remote control, by product name. */
    public static final Map<String, String> PRODUCT_TO_KEY_MAP = new HashMap<String, String>();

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
}
