package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts.
 */
public class DateTime {

    /**
     * The time (milliseconds) in the pattern of SimpleDateFormat.
     */
    public static String longdateToString(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
