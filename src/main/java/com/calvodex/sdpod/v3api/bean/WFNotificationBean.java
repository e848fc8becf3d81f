/*
 * Sets the keys of a workflow rule's notification action on the bean: TO and CC recipient lists of
 * several kinds, the template reference and the mode.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * A notification action of a workflow rule: its recipients, template and mode.
 */
public class WFNotificationBean extends EntityBeanObject {

    public void setTOUsers(JSONArray users) {
        put("to_users", users);
    }

    public void setCCUsers(JSONArray users) {
        put("cc_users", users);
    }

    public void setTOPlaceholders(JSONArray placeholders) {
        put("to_placeholders", placeholders);
    }

    public void setCCPlaceholders(JSONArray placeholders) {
        put("cc_placeholders", placeholders);
    }

    public void setTOOrgRoles(JSONArray orgRoles) {
        put("to_org_roles", orgRoles);
    }

    public void setCCOrgRoles(JSONArray orgRoles) {
        put("cc_org_roles", orgRoles);
    }

    public void setNotificationTemplateID(Long templateId) {
        // Wraps the id as {"id": templateId}. A null id gives an empty object, because org.json's
        // put drops null values.
        put("notification_template", new org.json.JSONObject().put("id", templateId));
    }

    public void setNotificationMode(String mode) {
        // Unlike setValue, a null mode removes the key.
        put("mode", mode);
    }
}
