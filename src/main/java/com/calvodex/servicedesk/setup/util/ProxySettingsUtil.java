/*
 * Reads the stored proxy from the NetworkProxyDetails table through ResourcesUtil and wraps it in
 * a ProxySettingsForm. Nothing is cached, so every call reads the table again.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/**
 * The proxy settings (NetworkProxyDetails).
 */
public class ProxySettingsUtil {

    private static ProxySettingsUtil proxySettingsUtil = null;

    public static synchronized ProxySettingsUtil getInstance() {
        if (proxySettingsUtil == null) {
            proxySettingsUtil = new ProxySettingsUtil();
        }
        return proxySettingsUtil;
    }

    /**
     * The stored proxy; all values null when none is stored.
     */
    public ProxySettingsForm getProxyDetails() throws Exception {
        // Only the first NetworkProxyDetails row is used; any further rows are ignored.
        Row row = ResourcesUtil.getInstance().get("NetworkProxyDetails", null).getFirstRow("NetworkProxyDetails");
        // The casts expect HOST, PORT, USERNAME and PASSWORD to be stored as strings; a value of
        // another type throws ClassCastException.
        return row == null ? new ProxySettingsForm(null, null, null, null)
                : new ProxySettingsForm((String) row.get("HOST"), (String) row.get("PORT"), (String) row.get("USERNAME"), (String) row.get("PASSWORD"));
    }
}
