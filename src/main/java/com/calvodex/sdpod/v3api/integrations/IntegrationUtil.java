package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Integrations with other applications; an application is integrated when its GlobalConfig row
 * (category Integrations) holds true.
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
}
