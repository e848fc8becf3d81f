package com.adventnet.servicedesk.common;

/**
 * String helpers: file names and notification texts.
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

    /**
     * The content of a notification without what editors leave in it and mails must not carry:
     * HTML comments (office conditional comments among them) and zero-width characters.
     */
    public String removeJunkInNotification(String content) {
        if (content == null) {
            return null;
        }
        return content.replaceAll("(?s)<!--.*?-->", "").replaceAll("[\\u200B\\uFEFF]", "");
    }
}
