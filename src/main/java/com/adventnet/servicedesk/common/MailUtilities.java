package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONObject;

/**
 * The outgoing mail settings (GlobalConfig MailServer).
 */
public class MailUtilities {

    private static final MailUtilities INSTANCE = new MailUtilities();

    public static MailUtilities getInstance() {
        return INSTANCE;
    }

    /** {"outgoing_address": {"email": sender}} with the sender address of the settings; no key when none is set. */
    public JSONObject getOutgoingEmailAddress() throws Exception {
        String sender = GlobalConfigUtil.getInstance().getGlobalConfigValue("SENDER", "MailServer");
        return sender == null ? new JSONObject() : new JSONObject().put("outgoing_address", new JSONObject().put("email", sender));
    }
}
