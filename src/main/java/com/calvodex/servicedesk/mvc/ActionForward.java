package com.calvodex.servicedesk.mvc;

/**
 * A view that the dispatcher forwards to: a path in the web application.
 */
public class ActionForward {

    private final String path;

    public ActionForward(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
