package com.adventnet.servicedesk.software.util;

/**
 * The number of software of one software type.
 */
public class SoftwareTypeDetails {

    public Long softwareTypeId;
    public String softwareType;
    public int count;
}
