package com.calvodex.sdpod.v3api;

/**
 * A refused or failed API call: its status code (4001 invalid field, 4002 no permission, 4004
 * internal failure, 4007 operation not available, 4012 mandatory value missing, 7001 licence
 * limit) and its message or message key, with the field concerned when there is one.
 */
public class SDPAPIException extends Exception {

    private final int errorCode;
    private final String field;

    public SDPAPIException(int errorCode) {
        this(null, errorCode, null);
    }

    /** The second argument names the field concerned (or is the message when it has spaces). */
    public SDPAPIException(int errorCode, String fieldOrMessage) {
        this(fieldOrMessage, errorCode, fieldOrMessage);
    }

    public SDPAPIException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    public SDPAPIException(String message, int errorCode, String field) {
        super(message);
        this.errorCode = errorCode;
        this.field = field;
    }

    public SDPAPIException(String message, int errorCode, String field, boolean isLocalized) {
        this(message, errorCode, field);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getField() {
        return field;
    }
}
