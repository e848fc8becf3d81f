/*
 * Maps forward names to views for one action; DispatchServlet fills it at init. Adding a name
 * again replaces its path, and findForward returns null for a name never added.
 */
package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * The named forwards of one action.
 */
public class ActionMapping {

    private final Map<String, ActionForward> forwards = new HashMap<String, ActionForward>();

    void addForward(String name, String path) {
        forwards.put(name, new ActionForward(path));
    }

    public ActionForward findForward(String name) {
        return forwards.get(name);
    }
}
