package com.adventnet.servicedesk.mesolutions.sso;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sign-in tickets for the integrated endpoint-management server: one random ticket per session,
 * added to the URLs of that server that this program calls or opens in the browser.
 */
public class SDPAuthenticationUtil {

    private static SDPAuthenticationUtil authenticationUtil = null;
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

    public static synchronized SDPAuthenticationUtil getInstance() {
        if (authenticationUtil == null) {
            authenticationUtil = new SDPAuthenticationUtil();
        }
        return authenticationUtil;
    }

    /**
     * The ticket of the request's session, made when it has none yet.
     */
    public String createAuthendicationTicket(HttpServletRequest request, HttpServletResponse response) {
        return getTicket(request.getSession().getId());
    }

    private String getTicket(String sessionId) {
        return tickets.computeIfAbsent(sessionId, id -> UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * The URL with the session's ticket as its parameter ticket.
     */
    public String appendTicketToPluginURL(String url, String sessionId) {
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "ticket=" + getTicket(sessionId);
    }
}
