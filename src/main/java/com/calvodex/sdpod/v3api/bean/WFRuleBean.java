package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A workflow rule (entity wfrule): the module it is on and, for an extended module, that one.
 */
public class WFRuleBean extends EntityBeanObject {

    public void setRuleModule(JSONObject ruleModule) {
        put("rule_module", ruleModule);
    }

    public JSONObject getRuleModule() {
        return optJSONObject("rule_module");
    }

    public void setExtendedModule(JSONObject extendedModule) {
        put("extended_module", extendedModule);
    }
}
