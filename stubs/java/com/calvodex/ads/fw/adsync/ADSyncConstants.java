// Stand-in for the outside AD-sync framework: the IS_DELETED states of synced directory objects.
package com.calvodex.ads.fw.adsync;

public class ADSyncConstants {

    public static final Integer NOT_DELETED = 0;
    public static final Integer DELETED = 1;
    public static final Integer UNKNOWN = 2;
}
