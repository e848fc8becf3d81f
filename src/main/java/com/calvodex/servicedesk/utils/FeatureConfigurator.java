package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Optional features, switched by GlobalConfig rows of the category Features.
 */
public class FeatureConfigurator {

    public static boolean IS_FLOWAGENT_ENABLED = isEnabled("FlowAgent");

    private static boolean isEnabled(String feature) {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(feature, "Features"));
        } catch (Exception e) {
            return false;
        }
    }
}
