package com.adventnet.servicedesk.servlet;

import com.adventnet.persistence.Transaction;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Makes the signed-in request the current one of its thread while it is served, so that
 * ServiceDeskUtil answers the current user and roles.
 */
public class UserFilter implements Filter {

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        ServiceDeskUtil.setCurrentRequest((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            // Like a container, a transaction that the request left open is rolled back.
            if (ResourcesUtil.getInstance().getUserTransaction().getStatus() == Transaction.STATUS_ACTIVE) {
                ServiceDeskUtil.rollback("Request ended with an open transaction");
            }
            ServiceDeskUtil.setCurrentRequest(null);
        }
    }

    public void destroy() {
    }
}
