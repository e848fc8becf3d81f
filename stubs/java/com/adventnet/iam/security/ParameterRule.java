// Stand-in for the outside security filter's parameter rule: a value must match a named regex (SecurityFilterProperties) and stay within a length.
package com.adventnet.iam.security;

public class ParameterRule {
    private String allowedValueRegex;
    private int maxLength = -1;

    public void setAllowedValueRegex(String regexName) {
        this.allowedValueRegex = regexName;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /** Throws MORE_THAN_MAX_LENGTH or PATTERN_NOT_MATCHED. */
    void validate(String value, SecurityFilterProperties properties) {
        if (maxLength >= 0 && value.length() > maxLength) {
            throw new IAMSecurityException("MORE_THAN_MAX_LENGTH");
        }
        if (allowedValueRegex != null && !SecurityFilterProperties.getRegex(allowedValueRegex).matcher(value).matches()) {
            throw new IAMSecurityException("PATTERN_NOT_MATCHED");
        }
    }
}
