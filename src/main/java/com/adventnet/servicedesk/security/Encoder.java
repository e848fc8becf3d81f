package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The reversible encoding of stored secrets such as directory bind passwords (base 64 of the
 * UTF-8 text); null stays null.
 */
public class Encoder {

    public static String convertToNewBase(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String convertFromBase(String encoded) {
        return encoded == null ? null : new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
