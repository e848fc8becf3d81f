/*
 * Builds one action object when the servlet starts and routes every request to one of its methods
 * by reflection. init creates the action and copies the forward init-params into the single
 * ActionMapping. service looks up the named public method, calls it with that shared mapping and a
 * fresh empty ActionForm, and forwards to the view it returns. The action and the mapping are
 * shared by all requests.
 */
package com.calvodex.servicedesk.mvc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves one action class (init-param "type"; forwards as init-params "forward.NAME" = view path).
 * The request parameter "method" names the action method to call (absent: unspecified); each takes
 * (ActionMapping, ActionForm, request, response). A returned forward is followed; a method that
 * returns nothing has written the response.
 */
public class DispatchServlet extends HttpServlet {

    private final ActionMapping mapping = new ActionMapping();
    private Object action;

    public void init() throws ServletException {
        try {
            // getDeclaredConstructor() requires a no-argument constructor. A missing class, a
            // missing constructor or a constructor that throws becomes a ServletException, so the
            // servlet does not start.
            action = Class.forName(getInitParameter("type")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException("Cannot create the action " + getInitParameter("type"), e);
        }
        for (Enumeration<String> names = getInitParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            if (name.startsWith("forward.")) {
                // For example, the init-param forward.success=/view.jsp registers the forward
                // "success" with the path "/view.jsp".
                mapping.addForward(name.substring("forward.".length()), getInitParameter(name));
            }
        }
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String methodName = request.getParameter("method");
        Method method;
        try {
            // getMethod finds only public methods, inherited ones included, with exactly this
            // parameter list. Any other name gets a 400 response instead of an exception.
            method = action.getClass().getMethod(methodName == null ? "unspecified" : methodName,
                    ActionMapping.class, ActionForm.class, HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown method");
            return;
        }
        Object forward;
        try {
            forward = method.invoke(action, mapping, new ActionForm(), request, response);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the container sees the action's own exception as
            // the cause.
            throw new ServletException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
        if (forward instanceof ActionForward) {
            request.getRequestDispatcher(((ActionForward) forward).getPath()).forward(request, response);
        }
    }
}
