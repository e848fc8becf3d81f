package com.adventnet.servicedesk.software;

/**
 * Status codes of the software operations.
 */
public class SoftwareConstants {

    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;
}
