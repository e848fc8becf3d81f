package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The help desk that the running request or task works for: per-thread context of the help desk being served: the help desk id, the acting user id and
 * additional flags set by one step for a later one.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> helpdesk = new ThreadLocal<Long>();
    private static final ThreadLocal<Long> user = new ThreadLocal<Long>();
    private static final ThreadLocal<Map<String, Object>> additionalInfo = ThreadLocal.withInitial(HashMap::new);

    /**
     * The help desk set for the thread, else the installation's one help desk (GlobalConfig
     * MDH/HelpdeskId).
     */
    public static Long getHelpdesk() throws Exception {
        Long id = helpdesk.get();
        return id != null ? id : Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("HelpdeskId", "MDH", "1"));
    }

    public static void setHelpdeskId(Long helpdeskId) {
        helpdesk.set(helpdeskId);
    }

    public static void removeHelpdesk() {
        helpdesk.remove();
    }

    public static Long getUserId() {
        return user.get();
    }

    public static void setUserId(Long userId) {
        user.set(userId);
    }

    public static void removeUser() {
        user.remove();
    }

    public static void setAdditionalInfo(String key, Object value) {
        additionalInfo.get().put(key, value);
    }

    public static Object getAdditionalInfo(String key) {
        return additionalInfo.get().get(key);
    }

    public static void removeAdditionalInfo(String key) {
        additionalInfo.get().remove(key);
    }

    /** True while an organization admin operation runs (flag "orgAdminOperation"). */
    public static boolean isOrgAdminOperationEnabled() {
        return "true".equals(String.valueOf(getAdditionalInfo("orgAdminOperation")));
    }

    /** The common directory of several help desks exists only in a multi-help-desk setup. */
    public static boolean isESMDirectory() {
        return false;
    }

    public static void loadHelpdeskDetails(Long helpdeskId) {
        helpdesk.set(helpdeskId);
    }

    /**
     * Forgets the thread's help desk and flags.
     */
    public static void remove() {
        helpdesk.remove();
        user.remove();
        additionalInfo.remove();
    }
}
