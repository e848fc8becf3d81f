package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * What the calling thread works on: its help desk and extra flags.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> helpdesk = new ThreadLocal<Long>();
    private static final ThreadLocal<Map<String, String>> additionalInfo = ThreadLocal.withInitial(HashMap::new);

    public static void setAdditionalInfo(String key, String value) {
        additionalInfo.get().put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        additionalInfo.get().remove(key);
    }

    public static void loadHelpdeskDetails(Long helpdeskId) {
        helpdesk.set(helpdeskId);
    }

    /**
     * Forgets the thread's help desk and flags.
     */
    public static void remove() {
        helpdesk.remove();
        additionalInfo.remove();
    }
}
