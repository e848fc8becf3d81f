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

    /** The HTML without scripts, event handler attributes and javascript: links. */
    public String getCleanHTML(String html) {
        if (html == null) {
            return null;
        }
        String previous;
        do {
            previous = html;
            html = html.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?i)(?<=[\\s/\"'])on\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", "")
                    .replaceAll("(?i)javascript:", "");
        } while (!html.equals(previous));
        return html;
    }

    /** The separated values with repeats (and empty values) left out, in their order; null for null. */
    public String removeDuplicateString(String values, String separator) {
        if (values == null) {
            return null;
        }
        java.util.LinkedHashSet<String> kept = new java.util.LinkedHashSet<String>();
        for (String value : values.split(java.util.regex.Pattern.quote(separator))) {
            if (!value.trim().isEmpty()) {
                kept.add(value.trim());
            }
        }
        return String.join(separator, kept);
    }
}
