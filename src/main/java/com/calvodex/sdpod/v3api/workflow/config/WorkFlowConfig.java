/*
 * Maps each entity with workflows to the classes that run them. A static table holds, for each of
 * six asset and CI entities, a default config and one per WorkFlowType, and getEntityDefaultConf
 * and getWorkflowConf look them up. The instance methods then supply the executor, holder, rule,
 * list and factory classes, the rule entity, and the dispatcher class for each action type, which
 * the executor and rules instantiate by reflection. Pre and post runs both use BUSINESS_RULE, no
 * authorization workflows are configured, and there are no timers or history.
 */
package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.DefaultWorkFlowRuleFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;

/**
 * Which workflows run on which entity, and with which classes. The entities with workflows are
 * the asset family and the CIs: their business rules (WFRule.RULE_TYPE business_rule) run before
 * each write (pre-DB: a negate refuses it, field updates change it), with the WF* tables' rules and
 * the dispatchers of their action types; after the write (post-DB) the actions the rules left for
 * then (notifications) run.
 */
public class WorkFlowConfig {

    public enum WorkFlowInvocationType {
        /**
         * The stage of a workflow run: before authorization, before the write, or after it.
         */
        AUTHORIZATION, PRE_DB, POST_DB
    }

    public enum WorkFlowType {
        BUSINESS_RULE
    }

    public enum ActionType {
        NEGATE, FIELD_UPDATE, SCRIPT, EXECUTE_CLASS, CUSTOM_FUNCTION, WEBHOOK, NOTIFICATION, SUB_RULES, RULE, RULE_LIST, TIMER;

        public enum SubActionType {
            CONDITIONAL_ACTION
        }

        /**
         * Matching ignores case, so "field_update" gives FIELD_UPDATE. An unknown name throws
         * IllegalArgumentException and a null one throws NullPointerException.
         */
        public static ActionType getValueForString(String value) {
            return valueOf(value.toUpperCase());
        }
    }

    public enum NotificationModeType {
        E_MAIL("email"), SMS("sms");

        private final String aliasName;

        NotificationModeType(String aliasName) {
            this.aliasName = aliasName;
        }

        public String getAliasName() {
            return aliasName;
        }

        public static NotificationModeType getValueForString(String value) {
            for (NotificationModeType type : values()) {
                // A mode matches by its constant name or its alias, ignoring case, so "email" and
                // "E_MAIL" both give E_MAIL.
                if (type.name().equalsIgnoreCase(value) || type.aliasName.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown notification mode " + value);
        }
    }

    public enum ExternalActionReturnOperationType {
        NOTIFICATION;

        public boolean hasAlias() {
            return false;
        }

        public String getAlias() {
            return null;
        }
    }

    /** The configuration of an action type on an entity; no entity here configures one. */
    public static class ActionConfig {

        public static Optional<ActionConfig> getActionConf(String entity, ActionType actionType) {
            // It is empty for every entity and action type, so no action type carries its own
            // configuration.
            return Optional.empty();
        }

        public Class getActionFactory() {
            return null;
        }
    }

    private static final String[] ENTITIES = {"asset", "workstation", "virtual_host", "virtual_machine", "assetci", "workstationci"};
    private static final Map<String, WorkFlowConfig> CONFIGS = new HashMap<String, WorkFlowConfig>();

    static {
        // Each entity gets two entries, one under its name with a null type and one under
        // "entity/TYPE", such as "asset" and "asset/BUSINESS_RULE": 12 entries in all.
        for (String entity : ENTITIES) {
            CONFIGS.put(entity, new WorkFlowConfig(entity, null));
            for (WorkFlowType type : WorkFlowType.values()) {
                CONFIGS.put(entity + "/" + type, new WorkFlowConfig(entity, type));
            }
        }
    }

    protected final String module;
    protected final WorkFlowType workFlowType;

    protected WorkFlowConfig(String module, WorkFlowType workFlowType) {
        this.module = module;
        this.workFlowType = workFlowType;
    }

    public static Optional<WorkFlowConfig> getEntityDefaultConf(String entity) {
        // Any entity outside ENTITIES gives an empty Optional, which marks that entity as having
        // no workflows.
        return Optional.ofNullable(CONFIGS.get(entity));
    }

    public static Optional<WorkFlowConfig> getWorkflowConf(String entity, WorkFlowType workFlowType) {
        // The key uses the enum's name, so a null type looks up "asset/null", which is never
        // registered, and gives an empty Optional.
        return Optional.ofNullable(CONFIGS.get(entity + "/" + workFlowType));
    }

    public List<WorkFlowType> getAuthWorkFlows() {
        return new ArrayList<WorkFlowType>();
    }

    public List<WorkFlowType> getPreWorkFlows() {
        // A new list is built on each call, so a caller can change it without affecting other
        // runs.
        return new ArrayList<WorkFlowType>(Collections.singletonList(WorkFlowType.BUSINESS_RULE));
    }

    public List<WorkFlowType> getPostWorkFlows() {
        return new ArrayList<WorkFlowType>(Collections.singletonList(WorkFlowType.BUSINESS_RULE));
    }

    public boolean hasTimer() {
        return false;
    }

    public WorkFlowType getWorkFlowType() {
        return workFlowType;
    }

    public Class getWorkFlowExecutorClass() {
        return WorkFlowExecutor.class;
    }

    public Class<? extends EntityDOHolder> getEntityHolderClass() {
        return EntityDOHolder.class;
    }

    /** No workflow history is kept. */
    public Class<WorkFlowHistory> getWorkFlowHistoryClass() {
        return null;
    }

    public Class getWorkFlowFactory(WorkFlowType workFlowType) {
        return DefaultWorkFlowRuleFactory.class;
    }

    public Class getWorkFlowListClass() {
        return WorkFlowRuleList.class;
    }

    public Class getWorkFlowRuleClass() {
        return WorkFlowRule.class;
    }

    public Class getActionDispatcherClass(ActionType actionType, WorkFlowInvocationType invocationType) {
        // The invocation type does not change the result. Rules and rule lists are dispatched like
        // actions, so a rule's actions can nest further rules.
        switch (actionType) {
            case NOTIFICATION: return WorkFlowNotificationActionDispatcher.class;
            case FIELD_UPDATE: return FieldUpdateActionDispatcher.class;
            case NEGATE: return NegateActionDispatcher.class;
            case TIMER: return TimerActionDispatcher.class;
            case RULE: return WorkFlowRule.class;
            case RULE_LIST: case SUB_RULES: return WorkFlowRuleList.class;
            // SCRIPT, EXECUTE_CLASS, CUSTOM_FUNCTION and WEBHOOK fall through to the external
            // dispatcher.
            default: return ExternalActionDispatcher.class;
        }
    }

    /** No external pre-hook runs before notifications. */
    public Class<? extends ActionDispatcher> getDefaultExternalActionClass() {
        return null;
    }

    public String getInstanceCacheKey() {
        // For example, "WORKFLOW_asset_BUSINESS_RULE"; the default config, whose type is null,
        // gives "WORKFLOW_asset_null".
        return "WORKFLOW_" + module + "_" + workFlowType;
    }

    /** The entity of the rules themselves (WFRule). */
    public Entity getRuleEntity(WorkFlowInvocationType invocationType) {
        // The same rule entity is returned for every invocation type.
        return Entity.getByName("wfrule");
    }

    public String getModule() {
        return module;
    }

    public boolean hasExtendedEntities() {
        return false;
    }

    public Iterable<ExternalActionReturnOperationType> getSupportedExternalReturnOperations(WorkFlowInvocationType invocationType) {
        // Notification is the only return operation, and the method below maps it to the
        // notification dispatcher for every invocation type.
        return Collections.singletonList(ExternalActionReturnOperationType.NOTIFICATION);
    }

    public Class getExternalActionReturnOperationDispatcherClass(ExternalActionReturnOperationType type, WorkFlowInvocationType invocationType) {
        return WorkFlowNotificationActionDispatcher.class;
    }

    /** No attachment dollar variables. */
    public JSONArray getAttachmentDollarVariables() {
        return null;
    }

    /** Notifications are kept against the record itself. */
    public String getEntity_for_notification_persistence() {
        return null;
    }
}
