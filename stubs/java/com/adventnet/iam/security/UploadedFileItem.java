// Stand-in for the outside security filter's uploaded file: one file part of a multipart request, kept in a temp file, with the rule failure if any.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final String fieldName;
    private final String fileName;
    private final File uploadedFile;
    private final IAMSecurityException exception;

    public UploadedFileItem(String fieldName, String fileName, File uploadedFile, IAMSecurityException exception) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.exception = exception;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    /** Null when the file passed its upload rule. */
    public IAMSecurityException getException() {
        return exception;
    }
}
