package com.calvodex.servicedesk.mvc;

import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.MultipartRequestHandler;

/**
 * Struts' multipart handling for the program: the security filter has already parsed the parts (the
 * files are on the request attribute MULTIPART_FORM_REQUEST), so the form gets the request's text
 * fields as they are.
 */
public class FilterMultipartRequestHandler implements MultipartRequestHandler {

    private ActionServlet servlet;
    private ActionMapping mapping;
    private final Hashtable<String, String[]> textElements = new Hashtable<String, String[]>();

    public void setServlet(ActionServlet servlet) { this.servlet = servlet; }
    public void setMapping(ActionMapping mapping) { this.mapping = mapping; }
    public ActionServlet getServlet() { return servlet; }
    public ActionMapping getMapping() { return mapping; }

    public void handleRequest(HttpServletRequest request) {
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            textElements.put(e.getKey(), e.getValue());
        }
    }

    public Hashtable getTextElements() { return textElements; }
    public Hashtable getFileElements() { return new Hashtable(); }
    public Hashtable getAllElements() { return textElements; }
    public void rollback() { }
    public void finish() { }
}
