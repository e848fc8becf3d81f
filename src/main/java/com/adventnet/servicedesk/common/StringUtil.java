package com.adventnet.servicedesk.common;

/**
 * String helpers.
 */
public class StringUtil {

    private static StringUtil stringUtil = null;

    public static synchronized StringUtil getInstance() {
        if (stringUtil == null) {
            stringUtil = new StringUtil();
        }
        return stringUtil;
    }

    /** The file name with the characters no file system takes (\ / : * ? " < > | and controls) as "_". */
    public String replaceSpecialCharactersInFileName(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }
}
