/*
 * Reads the login page's domain dropdown switches from the Authentication category of the global
 * configuration. Only the text "true", in any case, turns a switch on.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Login page settings for the domain dropdown.
 */
public class AuthenticationUtil {

    private static boolean isEnabled(String parameter) {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "Authentication"));
        } catch (Exception e) {
            // Any exception while reading the setting counts as off.
            return false;
        }
    }

    public static boolean isDomainDropdownEnabled() {
        return isEnabled("DomainDropdown");
    }

    public static boolean isDomainFilteringEnabled() {
        return isEnabled("DomainFiltering");
    }
}
