/*
 * Answers permission checks from the servlet container's roles, through one lazily created shared
 * instance.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Permission checks: a permission is a role of the signed-in user.
 */
public class SDAuthorizationUtil {

    private static SDAuthorizationUtil sdAuthorizationUtil = null;

    public static synchronized SDAuthorizationUtil getInstance() {
        if (sdAuthorizationUtil == null) {
            sdAuthorizationUtil = new SDAuthorizationUtil();
        }
        return sdAuthorizationUtil;
    }

    public boolean isUserPermitted(HttpServletRequest request, String permission) {
        // The request must not be null; with nobody signed in, the container answers false.
        return request.isUserInRole(permission);
    }
}
