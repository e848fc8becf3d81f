/*
 * Defines the conditions a rule criterion can use, how each is named in criteria JSON, and how
 * each compares a field value with one given value.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.Locale;

/**
 * The comparisons a criterion of a rule may make.
 */
public class Operation {

    public enum Conditions {
        IS("is"), IS_NOT("is not"), CONTAINS("contains"), NOT_CONTAINS("not contains"), STARTS_WITH("starts with"),
        ENDS_WITH("ends with"), GREATER_THAN("greater than"), LESSER_THAN("lesser than");

        private final String text;

        Conditions(String text) {
            this.text = text;
        }

        public String toString() {
            return text;
        }

        public static Conditions getValueForString(String text) {
            for (Conditions condition : values()) {
                // Accepts either the display text or the constant name, in any case, so "starts
                // with" and "STARTS_WITH" both give STARTS_WITH. A null text matches nothing and
                // reaches the throw.
                if (condition.text.equalsIgnoreCase(text) || condition.name().equalsIgnoreCase(text)) {
                    return condition;
                }
            }
            throw new IllegalArgumentException("Unknown condition " + text);
        }

        /** Whether the value (as text or number) satisfies this condition against one given value. */
        public boolean test(Object value, Object given) {
            // Both sides become lower-case text and null becomes "", so text tests ignore case and
            // a missing value compares like an empty string. This also makes CONTAINS with an
            // empty given value always true.
            String left = value == null ? "" : value.toString().toLowerCase(Locale.ROOT);
            String right = given == null ? "" : given.toString().toLowerCase(Locale.ROOT);
            switch (this) {
                case IS: return left.equals(right);
                case IS_NOT: return !left.equals(right);
                case CONTAINS: return left.contains(right);
                case NOT_CONTAINS: return !left.contains(right);
                case STARTS_WITH: return left.startsWith(right);
                case ENDS_WITH: return left.endsWith(right);
                default:
                    // Numeric conditions fail on an empty side instead of parsing it. Text that is
                    // not a number makes parseDouble throw NumberFormatException. "10" greater
                    // than "9" is true because the comparison is numeric, not textual.
                    if (left.isEmpty() || right.isEmpty()) {
                        return false;
                    }
                    int compared = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
                    return this == GREATER_THAN ? compared > 0 : compared < 0;
            }
        }

        /** Negative conditions must hold for every given value, the others for one. */
        public boolean isNegative() {
            return this == IS_NOT || this == NOT_CONTAINS;
        }
    }
}
