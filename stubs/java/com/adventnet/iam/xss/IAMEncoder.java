// Stand-in for the outside security library's encoder: HTML escaping, handed on to commons-lang3.
package com.adventnet.iam.xss;

import org.apache.commons.lang3.StringEscapeUtils;

public final class IAMEncoder {
    private IAMEncoder() { }

    public static String encodeHTML(String text) { return text == null ? null : StringEscapeUtils.escapeHtml4(text); }
}
