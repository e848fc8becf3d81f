package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The help desk that the running request or task works for.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> helpdesk = new ThreadLocal<Long>();
    private static final ThreadLocal<Map<String, String>> additionalInfo = ThreadLocal.withInitial(HashMap::new);

    /**
     * The id of the help desk loaded on this thread, else of the installation's one help desk
     * (GlobalConfig MDH/HelpdeskId).
     */
    public static Long getHelpdesk() throws Exception {
        return (helpdesk.get() != null) ? helpdesk.get() : Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("HelpdeskId", "MDH", "1"));
    }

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
