/*
 * Gives the login API a lazily created shared instance. Its one query, whether Active Directory
 * authentication is enabled, is passed straight to ADAuthenticationUtil.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.utils.ADAuthenticationUtil;

/**
 * Answers of the login API.
 */
public class SDPAPIUtil {

    private static SDPAPIUtil sdpAPIUtil = null;

    public static synchronized SDPAPIUtil getInstance() {
        if (sdpAPIUtil == null) {
            sdpAPIUtil = new SDPAPIUtil();
        }
        return sdpAPIUtil;
    }

    public boolean isADAuthenticationEnabled() {
        return ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
    }
}
