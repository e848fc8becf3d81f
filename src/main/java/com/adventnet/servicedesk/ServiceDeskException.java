package com.adventnet.servicedesk;

/**
 * A failure of the program with an error code (18010: outgoing mail is not configured).
 */
public class ServiceDeskException extends Exception {

    private final int errorCode;

    public ServiceDeskException(String message) {
        this(message, 0);
    }

    public ServiceDeskException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ServiceDeskException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
