// Stand-in for the outside security filter's exception: a rejected request or file, named by its error code.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {
    private final String errorCode;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
