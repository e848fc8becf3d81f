package com.calvodex.servicedesk.asset.dc;

/**
 * A failed call to the endpoint-management server's API, with its error code.
 */
public class DCAPIException extends Exception {

    private final Long errorCode;

    public DCAPIException(String message, Long errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
}
