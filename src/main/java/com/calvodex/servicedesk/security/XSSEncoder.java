package com.calvodex.servicedesk.security;

/**
 * Encodes text for safe output in HTML: every character other than letters, digits, space and
 * . , - _ is written as a hexadecimal character reference (so "|" becomes "&#x7c;").
 */
public class XSSEncoder {

    private static XSSEncoder xssEncoder = null;

    public static synchronized XSSEncoder getInstance() {
        if (xssEncoder == null) {
            xssEncoder = new XSSEncoder();
        }
        return xssEncoder;
    }

    public String encodeHTML(String value) {
        return encode(value, "&#x%x;");
    }

    /**
     * Encodes text for a JavaScript string: characters other than letters, digits, space and
     * . , - _ become \\uXXXX escapes.
     */
    public String encodeJS(String value) {
        return encode(value, "\\u%04x");
    }

    /**
     * Keeps letters, digits, space and . , - _ and writes every other character in the format.
     */
    private static String encode(String value, String format) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == ',' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append(String.format(format, (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Encodes text for XML content or attributes: &amp; &lt; &gt; &quot; &apos;.
     */
    public String encodeXML(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
