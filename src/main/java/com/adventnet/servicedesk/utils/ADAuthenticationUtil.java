/*
 * Keeps one lazily created shared instance, whose check reads the ADAuthentication setting of the
 * Authentication group on each call.
 */
package com.adventnet.servicedesk.utils;

/**
 * Active Directory authentication: whether logins are checked against the domains.
 */
public class ADAuthenticationUtil {

    private static ADAuthenticationUtil adAuthenticationUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ADAuthenticationUtil getInstance() {
        if (adAuthenticationUtil == null) {
            adAuthenticationUtil = new ADAuthenticationUtil();
        }
        return adAuthenticationUtil;
    }

    public boolean isADAuthenticationEnabled() {
        return ServiceDeskUtil.isSettingEnabled("ADAuthentication", "Authentication");
    }
}
