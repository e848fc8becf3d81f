/*
 * Answers AJAX calls from the login and header pages with a single plain-text or XML body. doGet
 * picks a branch from the action and search parameters: domain lookups for a login name through
 * AjaxUtil, the AD authentication flag, a session preference for mobile-app redirection, or hiding
 * of login details. Each branch only fills value, and the shared tail writes it and closes the
 * writer. Any exception is printed and turns into a 500 status.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AJaxDomainServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AJaxDomainServlet.class.getName());

    /**
     * POST requests get exactly the same handling as GET.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, " AJaxDomainServlet's doPost called ... ");
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            String action = request.getParameter("action");
            String search = request.getParameter("search");

            // Stays null when no branch sets it, for example a domain action with a blank search,
            // and the writer then prints the text null.
            String value = null;

            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            // Domain searches need a non-blank search. Any request with a non-blank search never
            // reaches the other actions, so isADEnabled and the rest only run when search is
            // absent or blank.
            if ((search != null) && !search.trim().equals("")) {
                if ((action != null) && action.trim().equals("searchDomain")) {
                    logger.log(Level.FINE, "AjaxDomainServlet >> Domain Search");
                    response.setContentType("text/xml");
                    value = AjaxUtil.getInstance().searchDomain(search);
                    if(value!=null) {
                    	// Puts back pipes that the HTML encoding wrote as the &#x7c; entity, so
                    	// the client can still split the domain list on |.
                    	value = XSSEncoder.getInstance().encodeHTML(value).replaceAll("&#x7c;","|");
                    }
                } else if ((action != null) && action.trim().equals("searchLocalAuthDomain")) {
                    logger.log(Level.FINE, "AjaxDomainServlet >> searchLocalAuthDomain");
                    response.setContentType("text/xml");
                    value = AjaxUtil.getInstance().searchLocalAuthDomain(search);
                    if(value!=null) {
                    	value = XSSEncoder.getInstance().encodeHTML(value).replaceAll("&#x7c;","|");
                    }
                }
            } else if ((action != null) && action.trim().equals("isADEnabled")) {
                logger.log(Level.FINE, "AjaxDomainServlet >> is Ad Authentication Enabled");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                value = SDPAPIUtil.getInstance().isADAuthenticationEnabled() + "";
            } else if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_MOBILE_APP_REDIRECTION_ENABLED && (action != null) && action.trim().equals("saveOpenInMobileAppPreference")) {
                if (request.getParameter("fromPage").equals("LoginPage")) {
                    request.getSession().setAttribute("openInMobileAppLoginPage", "no");
                } else if (request.getParameter("fromPage").equals("ReqHeaderPage")) {
                    request.getSession().setAttribute("openInMobileAppReqHeaderPage", "no");
                }
            }else if ((action != null) && "hideLoginDetails".equals(action.trim())) {
				response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
				value = ServiceDeskUtil.getInstance().hideLoginDetails();	
			}
            // Single write point for every branch; closing the writer ends the response.
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
