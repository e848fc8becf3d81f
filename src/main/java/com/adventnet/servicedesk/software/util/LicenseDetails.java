package com.adventnet.servicedesk.software.util;

/**
 * The licences of one kind ("-1" all of the site, "-3" of upgraded-from software, "-4" company-wide,
 * else a licence type id): their count, "Unlimited" when one is unlimited.
 */
public class LicenseDetails {

    public String licenseTypeId;
    public String licenseName;
    public String licenseCount = "0";
    public boolean isUnlimitedPurchased;
}
