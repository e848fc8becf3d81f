package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;

/**
 * A failure in a workflow; with toBeThrown it aborts the operation (its cause reaches the caller).
 */
public class WorkFlowException extends RuntimeException {

    private final Exception exception;
    private final boolean toBeThrown;

    public WorkFlowException(String message) {
        this(null, false, message);
    }

    public WorkFlowException(Exception exception, boolean toBeThrown, String message) {
        super(message, exception);
        this.exception = exception;
        this.toBeThrown = toBeThrown;
    }

    public boolean hasExceptionToBeThrown() {
        return toBeThrown;
    }

    public Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }
}
