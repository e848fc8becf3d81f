package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audit lists of the scan passes that notify: the workstations audited so far, by the pass's
 * audit token, until the pass's last scan sends the notification.
 */
public class AssetNotificationUtil {

    private static AssetNotificationUtil assetNotificationUtil = null;
    private static final Map<String, ArrayList> auditLists = new ConcurrentHashMap<String, ArrayList>();

    public static synchronized AssetNotificationUtil getInstance() {
        if (assetNotificationUtil == null) {
            assetNotificationUtil = new AssetNotificationUtil();
        }
        return assetNotificationUtil;
    }

    /**
     * The pass's list, or null when the pass is finished (or has none).
     */
    public ArrayList getAuditList(String auditToken) {
        return auditLists.get(auditToken);
    }

    public void addToAuditList(String auditToken, String workstationName) {
        ArrayList list = auditLists.computeIfAbsent(auditToken, token -> new ArrayList());
        synchronized (list) {
            list.add(workstationName);
        }
    }

    /**
     * Ends the pass: its list goes.
     */
    public ArrayList removeAuditList(String auditToken) {
        return auditLists.remove(auditToken);
    }
}
