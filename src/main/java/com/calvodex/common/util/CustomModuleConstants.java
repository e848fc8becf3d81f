package com.calvodex.common.util;

public class CustomModuleConstants {

    /**
     * The kind of a custom module: a tab of its own, or a configuration listed in the admin home.
     */
    public enum CustomEntityType {
        WEB_TAB, CONFIGURATION
    }
}
