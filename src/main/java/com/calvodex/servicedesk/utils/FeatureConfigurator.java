/*
 * Reads feature switches from the Features category of the global configuration. The two public
 * fields are read once, at class initialization, so a later configuration change is not seen
 * unless they are reassigned. Only the text "true", in any case, enables a feature.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Optional features, switched by GlobalConfig rows of the category Features.
 */
public class FeatureConfigurator {

    public static boolean IS_FLOWAGENT_ENABLED = isEnabled("FlowAgent");

    public static boolean IS_BACKUP_APPROVER_ENABLED = isEnabled("BackupApprover");

    private static FeatureConfigurator featureConfigurator = null;

    public static synchronized FeatureConfigurator getInstance() {
        if (featureConfigurator == null) {
            featureConfigurator = new FeatureConfigurator();
        }
        return featureConfigurator;
    }

    private static boolean isEnabled(String feature) {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(feature, "Features"));
        } catch (Exception e) {
            // Any exception while reading counts as disabled.
            return false;
        }
    }
}
