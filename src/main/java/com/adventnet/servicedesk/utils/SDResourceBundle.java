package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's messages (ServiceDeskResources.properties) in the request's locale. A key that
 * the bundle lacks is returned as it is.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        Locale locale = (request != null) ? request.getLocale() : Locale.getDefault();
        bundle = ResourceBundle.getBundle("ServiceDeskResources", locale);
    }

    public SDResourceBundle(Locale locale) {
        bundle = ResourceBundle.getBundle("ServiceDeskResources", locale);
    }

    /** The messages for a user (the installation's locale: users have no locale of their own here). */
    public SDResourceBundle(Long userId) {
        bundle = ResourceBundle.getBundle("ServiceDeskResources", Locale.getDefault());
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public String getString(String key, Object[] args) {
        return MessageFormat.format(getString(key), args);
    }
}
