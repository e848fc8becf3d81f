// Stand-in for the outside security filter's upload rule: file name, emptiness, size (KB), extension and detected content type of one uploaded file.
package com.adventnet.iam.security;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

public class UploadFileRule {
    private final String fieldName;
    private final String contentTypeName;
    private final long maxSizeInKB;
    private final String[] allowedExtensions;
    private String[] disallowedExtensions;
    private ParameterRule fileNameRule;
    private boolean continueOnError;
    private boolean allowEmptyFile = true;
    private boolean removeExif;

    public UploadFileRule(String fieldName, String contentTypeName, long maxSizeInKB, String[] allowedExtensions, Object unused1, Object unused2) {
        this.fieldName = fieldName;
        this.contentTypeName = contentTypeName;
        this.maxSizeInKB = maxSizeInKB;
        this.allowedExtensions = allowedExtensions;
    }

    public void setFileNameRule(ParameterRule fileNameRule) {
        this.fileNameRule = fileNameRule;
    }

    public void setContinueOnError(boolean continueOnError) {
        this.continueOnError = continueOnError;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    public void setAllowEmptyFile(boolean allowEmptyFile) {
        this.allowEmptyFile = allowEmptyFile;
    }

    /** Kept for the caller; the stand-in does not rewrite image metadata. */
    public void setRemoveExif(boolean removeExif) {
        this.removeExif = removeExif;
    }

    public void setDisAllowedExtensions(String[] disallowedExtensions) {
        this.disallowedExtensions = disallowedExtensions;
    }

    /** Throws the IAMSecurityException of the first check the file fails. */
    void validate(File file, String fileName, SecurityFilterProperties properties) throws Exception {
        if (fileNameRule != null) {
            fileNameRule.validate(fileName, properties);
        }
        if (!allowEmptyFile && file.length() == 0) {
            throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED");
        }
        if (file.length() > maxSizeInKB * 1024L) {
            throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE");
        }
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if ((allowedExtensions != null && !Arrays.asList(allowedExtensions).contains(extension))
                || (disallowedExtensions != null && Arrays.asList(disallowedExtensions).contains(extension))) {
            throw new IAMSecurityException("INVALID_FILE_EXTENSION");
        }
        Pattern contentType = properties == null ? null : properties.getContentType(contentTypeName);
        if (contentTypeName != null && (contentType == null || !contentType.matcher(SecurityUtil.getMimeTypeUsingTika(file, fileName)).matches())) {
            throw new IAMSecurityException("UNMATCHED_FILE_CONTENT_TYPE");
        }
    }
}
