/*
 * Builds workflow rule trees for one base entity from the WFRule and WFGroup tables and their
 * action tables, and caches them in two stages. fetchWorkFlowRuleListDetail returns a top-level
 * list from a cache, or builds it on a miss. Each group becomes a list detail and each ungrouped
 * rule becomes a partial rule detail that has its condition but no actions. buildActionDetail
 * later expands a partial rule or deferred group on demand, reads the full action rows, and keeps
 * the result in LRU caches. Action rows are mapped by TYPE to negate, field-update, external,
 * notification or sub-rule details, and sub-rules recurse into the same builders. Subclasses
 * supply the dynamic cache key and may override the criteria, module type, group condition and
 * query hooks.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.ActionFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher.ExternalActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher.FieldUpdateDetail;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher.NegateActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.TimerActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.ExternalCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.OperationalHoursCondition;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ExternalActionReturnOperationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.NotificationModeType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule.WorkFlowRuleDetail;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList.ConditionalRules;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList.WorkFlowRuleListDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WorkFlowRuleFactory implements WorkFlowFactory {

	/**
	 * Config for the entity, read from the IO once. It supplies the instance cache key, the rule
	 * and list detail classes, the rule entity and the dispatcher classes used by every builder
	 * below.
	 */
	protected WorkFlowConfig entityRuleConfig;
	/**
	 * Its toString value is matched against WFRule.RULE_TYPE through getWorkFlowType.
	 */
	protected final WorkFlowType workFlowType;
	/**
	 * Used only by the timer builder to look up the TIMER action config. Other builders read
	 * baseEntityName directly from workFlowExecutionIO, which held the same value at construction.
	 */
	protected final String baseEntityName;
	/**
	 * Kept for values read later rather than copied: the current entity name, the current workflow
	 * events and the base entity name.
	 */
	protected WorkFlowExecutionIO workFlowExecutionIO;
	/**
	 * The invocation type (PRE_DB or POST_DB, among others). It selects the dispatcher classes and
	 * decides whether field-update and external actions are marked as post-DB.
	 */
	protected WorkFlowInvocationType flowType;

	/**
	 * Copies the config, workflow type, invocation type and base entity name from the IO once.
	 * Later reassignment of those IO fields is therefore not seen here, while the IO reference
	 * itself stays live for event and entity lookups.
	 */
	public WorkFlowRuleFactory(WorkFlowExecutionIO workFlowExecutionIO) {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.entityRuleConfig = workFlowExecutionIO.entityWorkFlowConfig;
		this.workFlowType = workFlowExecutionIO.workFlowType;
		this.flowType = workFlowExecutionIO.invocationType;
		this.baseEntityName = workFlowExecutionIO.baseEntityName;
	}

	/**
	 * Returns the top-level rule tree for this factory's instance key and dynamic key. On a miss
	 * it builds the tree with forSubRule false and no action id, so only top-level rules filtered
	 * by the current events are included. It then stores the tree together with the table list
	 * from getCacheTablesListForWorkFlowRuleList.
	 */
	protected Optional<ActionDetail> fetchWorkFlowRuleListDetail() throws Exception {
		String cacheKey = entityRuleConfig.getInstanceCacheKey();
		String dynamicCacheKey = getDynamicCacheKey();
		// Upper-casing makes dynamic keys that differ only in case share one cache entry. A null
		// key stays null.
		dynamicCacheKey = (dynamicCacheKey != null) ? dynamicCacheKey.toUpperCase() : dynamicCacheKey;
		Optional<ActionDetail> workFlowRuleListDetail = Optional
				.ofNullable((ActionDetail) CacheUtil.getFromCache(cacheKey, dynamicCacheKey));
		// Only a miss pays for the database query and construction. A hit returns the shared
		// cached object, which is marked read-only when built.
		if (!workFlowRuleListDetail.isPresent()) {
			long startTime = System.currentTimeMillis();
			ActionDetail workFlowList = constructRuleListDetail(false, null);
			WorkFlowRuleUtil.logFineMessage(this,
					"Time taken to construct ruleListDetail for cacheKey :: " + cacheKey + " and dynamicCacheKey :: "
							+ dynamicCacheKey + " is " + (System.currentTimeMillis() - startTime) + " ms");
			workFlowRuleListDetail = Optional.ofNullable(workFlowList);
			// The table list goes into the cache together with the entry. Subclasses that join
			// more tables can widen it by overriding the method.
			List tables = getCacheTablesListForWorkFlowRuleList();
			CacheUtil.addToCache(cacheKey, dynamicCacheKey, workFlowList, tables);
		}
		return workFlowRuleListDetail;
	}

	/**
	 * Builds a fresh list on every call through an anonymous ArrayList subclass with an
	 * initializer block. The same list serves both the top-level cache entry and the per-group LRU
	 * entries.
	 */
	protected List getCacheTablesListForWorkFlowRuleList() {
		List tables = new ArrayList() {{
			add("WFRule");
			add("WFGroup");
		}};
		return tables;
	}

	/**
	 * Distinguishes cache entries that share the config's instance key. It is also the prefix of
	 * the per-group LRU key in buildWorkFlowRuleListDetail.
	 */
	protected abstract String getDynamicCacheKey() throws Exception;

	/**
	 * Builds a list detail from one query result in two passes: groups first, then ungrouped rules
	 * inserted at the front. The Boolean forSubRule is unboxed here and in the criteria, so it
	 * must not be null. For sub-rules, actionId limits the rules to those linked to that action.
	 * Rows that fail are logged and skipped unless they raise a WorkFlowException flagged to be
	 * thrown, which aborts the whole build.
	 */
	protected WorkFlowRuleListDetail constructRuleListDetail(Boolean forSubRule, Long actionId) throws Exception {
		DataObject ruleListDO = getWorkFlowRuleGroupListDOWithPartialData(forSubRule, actionId);
		List<ActionDetail> list = new ArrayList<>();
		if (ruleListDO != null) {
			if(ruleListDO.containsTable("WFGroup")) {
				Iterator<Row> ruleGroupRowsIter = ruleListDO.getRows("WFGroup");
				while (ruleGroupRowsIter.hasNext()) {
					Row ruleGroupRow = ruleGroupRowsIter.next();
					try {
						// The group's ID is used both to filter its rules out of the same
						// DataObject and as the id of the list detail.
						Long groupID = (Long) ruleGroupRow.get("ID");
						WorkFlowRuleListDetail workFlowRuleListDetail = new WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName,
								entityRuleConfig.getWorkFlowListClass());
						workFlowRuleListDetail.setRuleListData(groupID, (String) ruleGroupRow.get("NAME"),
								"WFGroup");

						// getWorkFlowGroupCondition is never consulted for sub-rule lists, so
						// nested groups are always built eagerly.
						WorkFlowCondition wfGroupCondition = forSubRule ? null : getWorkFlowGroupCondition(ruleListDO, groupID);
						if(wfGroupCondition != null) {
							// A group with its own condition keeps only that condition and stays
							// partial. Its rules are loaded later by buildWorkFlowRuleListDetail,
							// so they are skipped when the group's condition fails.
							workFlowRuleListDetail.setWorkFlowCondition(wfGroupCondition).setIsPartialActionData(true);
						} else {
							// Reuses the rows already fetched and filters them by GROUPID, so no
							// extra query runs here.
							List<ActionDetail> workFlowRules = constructRuleDetail(ruleListDO, groupID);
							workFlowRuleListDetail.setWorkFlowRuleDetail(workFlowRules);
						}
						workFlowRuleListDetail.setActionEntityName("wfgroup");
						list.add(workFlowRuleListDetail);
					} catch (Exception e) {
						// Only a WorkFlowException that asks to be thrown escapes. Every other
						// failure drops just this group.
						if(e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
							throw e;
						}
						WorkFlowRuleUtil.logSevereMessage(this,"Exception while constructing rule group. Hence skipping rule group. Rule group Row : "+ ruleGroupRow);
						e.printStackTrace();
					}
				}
			}
			// Rules without a group come before the groups, as the query sorts them (no group order).
			if(ruleListDO.containsTable("WFRule")) {
				Iterator<Row> ruleRowsIter = ruleListDO.getRows("WFRule");
				// Insertion index for ungrouped rules. It keeps them ahead of every group while
				// preserving their query order.
				int ungrouped = 0;
				while (ruleRowsIter.hasNext()) {
					Row ruleRow = ruleRowsIter.next();
					// Grouped rules were handled inside their group in the first pass, so they are
					// skipped here.
					if (ruleRow.get("GROUPID") != null) {
						continue;
					}
					try {
						// Example: groups G1 and G2 are added first, giving [G1, G2]. Ungrouped
						// rules R1 then R2 are inserted at indices 0 and 1, giving [R1, R2, G1,
						// G2].
						list.add(ungrouped++, constructPartialRuleDetail(ruleListDO, ruleRow));
					} catch (Exception e) {
						if(e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
							throw e;
						}
						WorkFlowRuleUtil.logSevereMessage(this,"Exception while constructing rule. Hence skipping rule. Rule Row : "+ ruleRow);
						e.printStackTrace();
					}
				}
			}
		}

		WorkFlowRuleListDetail workFlowListDetail = new WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName,
				entityRuleConfig.getWorkFlowListClass());
		// The top-level tree is marked read-only because it is shared through the cache. A
		// sub-rule list built for an action is left unmarked.
		return workFlowListDetail.setWorkFlowRuleDetail(list)
				.setActionEntityName("wfgroup")
				.markAsReadOnly(!forSubRule);
	}

	/**
	 * Builds partial rule details for one group from an already loaded DataObject, keeping the
	 * DataObject's row order. A rule that fails is logged and dropped unless its WorkFlowException
	 * is flagged to be thrown.
	 */
	protected  List<ActionDetail> constructRuleDetail(DataObject ruleListDO, Long groupID) throws Exception{
		List<ActionDetail> workFlowRules = new ArrayList<>();
		Iterator<Row> ruleRowsIter = ruleListDO.getRows("WFRule", new Criteria(Column.getColumn("WFRule",  "GROUPID"), groupID,  QueryConstants.EQUAL));
		while (ruleRowsIter.hasNext()) {
			Row ruleRow = ruleRowsIter.next();
			try {
				workFlowRules.add(constructPartialRuleDetail(ruleListDO, ruleRow));
			} catch (Exception e) {
				if(e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
					throw e;
				}
				WorkFlowRuleUtil.logSevereMessage(this,"Exception while constructing rule. Hence skipping rule. Rule Row : "+ ruleRow);
				e.printStackTrace();
			}
		}
		return workFlowRules;
	}
	/**
	 * Default hook returning null, which makes every group load its rules eagerly. An override
	 * that returns a condition defers the group's rules until buildActionDetail expands it.
	 */
	protected WorkFlowCondition getWorkFlowGroupCondition(DataObject ruleListDO, Long groupID) throws Exception {
		return null;
	}

	/**
	 * Runs the partial-data query for the rule list. The result may hold WFGroup rows, WFRule rows
	 * or neither.
	 */
	protected DataObject getWorkFlowRuleGroupListDOWithPartialData(Boolean forSubRule, Long actionId) throws Exception {
		SelectQuery ruleGroupListSelectQuery = getWorkFlowRuleGroupListSelectQuery(forSubRule, actionId);
		DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleGroupListSelectQuery);
		return workFlowRuleListDO;
	}

	/**
	 * Builds the partial-data query. The inner join to EntityDefinition keeps only rules whose
	 * MODULEID matches an entity, so the API_NAME filter can apply. The left joins keep ungrouped
	 * rules and rules without event mappings. Only the columns needed for partial details and
	 * their conditions are selected.
	 */
	protected SelectQuery getWorkFlowRuleGroupListSelectQuery(Boolean forSubRule, Long actionId) throws Exception {
		SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		String[] entityDefIDCol = {"ENTITY_ID"};
		String[] ruleModuleIDCol = {"MODULEID"};
		Join entityDefJoin = new Join("WFRule", "EntityDefinition", ruleModuleIDCol, entityDefIDCol, Join.INNER_JOIN);
		ruleSelectQuery.addJoin(entityDefJoin);

		String[] wfruleGroupIdCol = {"GROUPID"};
		String[] wfGroupIdCol = {"ID"};
		Join ruleGroupJoin = new Join("WFRule", "WFGroup", wfruleGroupIdCol, wfGroupIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(ruleGroupJoin);


		String[] ruleDefRuleIdCol = {"RULEID"};
		Join rule_EventMapJoin = new Join("WFRule", "WFRule_Event_Map", ruleDefRuleIdCol, ruleDefRuleIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(rule_EventMapJoin);

		String[] wfEventMapIDCol = {"EVENTID"};
		String[] wfEventIDCol = {"ID"};
		Join wfEventJoin = new Join("WFRule_Event_Map", "WFEvent", wfEventMapIDCol, wfEventIDCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(wfEventJoin);


		// These columns feed constructPartialRuleDetail and constructCriteriaForRuleDetail. A
		// column read there but not selected comes back null.
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "RULEID"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "GROUPID"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "EXECUTE_ON_FIRST_MATCH"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "CRITERIAJSON"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "CFCONDACTIONID"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "MODULEID"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "EXTENDED_MODULEID"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "IS_SUBRULE"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "IS_CASCADE"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "CASCADE_TO_NEXT_GROUP"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFGroup",  "ID"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFGroup",  "NAME"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "TIME_TO_EXECUTE"));



		ruleSelectQuery.setCriteria(getWorkFlowRuleListSelectQueryCriteria(forSubRule, actionId));
		// Rows are ordered by group order first and rule order second. That order is what the
		// group iteration and the per-group filtering return.
		ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFGroup",  "ORDERID"), true));
		ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule",  "ORDERID"), true));

		return ruleSelectQuery;
	}

	/**
	 * ANDs the filters on entity API name, rule type, enabled flag and sub-rule flag. Depending on
	 * the inputs it then adds the sub-rule link, module type, extended modules and events.
	 */
	protected Criteria getWorkFlowRuleListSelectQueryCriteria(Boolean forSubRule, Long actionId) throws Exception {
		Criteria sqCriteria = new Criteria(Column.getColumn("EntityDefinition",  "API_NAME"), workFlowExecutionIO.baseEntityName, QueryConstants.EQUAL, false);
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule",  "RULE_TYPE"), getWorkFlowType(), QueryConstants.EQUAL, false));
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule",  "IS_ENABLED"), "true", QueryConstants.EQUAL));
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule",  "IS_SUBRULE"),forSubRule, QueryConstants.EQUAL));

		// For a sub-rule list tied to an action, restricts RULEID to the SUBRULEID values that
		// WFActionSubRule maps to that action, using an IN subquery.
		if(forSubRule && actionId != null) {
			SelectQuery subQry = new SelectQueryImpl(Table.getTable("WFActionSubRule"));
			subQry.addSelectColumn(Column.getColumn("WFActionSubRule",  "SUBRULEID"));
			Criteria subQryCrit = new Criteria(Column.getColumn("WFActionSubRule",  "ACTIONID"), actionId, QueryConstants.EQUAL);
			subQry.setCriteria(subQryCrit);


			Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRule",  "RULEID"), new DerivedColumn("RULEID", subQry), QueryConstants.IN);
			sqCriteria = sqCriteria.and(subRuleCriteria);
		}
		// Only subclasses that return a module type add this filter. The default null adds
		// nothing.
		String moduleType = getModuleType();
		if(moduleType != null){
			sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule",  "MODULE_TYPE"), moduleType, QueryConstants.EQUAL, false));
		}
		// Extended-module filtering applies only when the config declares extended entities.
		if(entityRuleConfig.hasExtendedEntities()) {
			sqCriteria = appendExtendedEntityCriteria(sqCriteria,forSubRule,actionId);
		}

		// Event filtering applies only to top-level lists, and only when at least one current
		// event exists. Sub-rule lists ignore events.
		Criteria eventCriteria=null;
		if(!forSubRule && workFlowExecutionIO.getCurrentWorkFlowEvents().isPresent() && !workFlowExecutionIO.getCurrentWorkFlowEvents().get().isEmpty())
		{
			for(WorkFlowEvent workFlowEvent : workFlowExecutionIO.getCurrentWorkFlowEvents().get()) {
				// Each event name is lower-cased before comparison. Example: two events A and B
				// produce NAME = a OR NAME = b, which is then ANDed onto the rest.
				Criteria tempCrit = new Criteria(Column.getColumn("WFEvent", "NAME"), workFlowEvent.getWorkFlowEventAsString().toLowerCase(), QueryConstants.EQUAL, false);
				if(eventCriteria!=null)
				{
					eventCriteria=eventCriteria.or(tempCrit);
				}
				else
				{
					eventCriteria = tempCrit;
				}
			}
		}
		if(eventCriteria!=null)
		{
			sqCriteria = sqCriteria.and(eventCriteria);
		}
		return sqCriteria;
	}

	/**
	 * Narrows rules by EXTENDED_MODULEID when the current entity's handler is a
	 * WorkFlowInstanceHandler. It uses that handler's related module IDs with IN, or the current
	 * entity's own module id when the handler returns null. If the entity is unknown, the handler
	 * is another type, or any step throws, the criteria come back unchanged.
	 */
	protected Criteria appendExtendedEntityCriteria(Criteria sqCriteria, Boolean forSubRule, Long actionId){
		Entity entity = Entity.getByName(workFlowExecutionIO.currentEntityName);
		if (entity != null) {
			try {
				APIHandler entityHandler = entity.getHandlerInstance();
				if(entityHandler instanceof WorkFlowInstanceHandler) {
					ArrayList<Long> applyForEntitiesIDs = ((WorkFlowInstanceHandler) entityHandler).getAllRelatedModuleIDsToApplyWorkFlow(workFlowExecutionIO);
					if (applyForEntitiesIDs != null) {
						sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "EXTENDED_MODULEID"), applyForEntitiesIDs.toArray(new Long[0]), QueryConstants.IN));
					} else {
						sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFRule", "EXTENDED_MODULEID"), WorkFlowRuleUtil.getModuleId(workFlowExecutionIO.currentEntityName), QueryConstants.EQUAL));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return  sqCriteria;
	}


	/**
	 * Default returns null, meaning no MODULE_TYPE filter. Subclasses return a value to add one.
	 */
	protected String getModuleType() throws Exception {

		return null;
	}

	/**
	 * Builds a rule detail that holds its condition but no actions and flags it partial, so
	 * buildActionDetail later loads the actions. The factory class is this object's runtime class,
	 * so expansion goes through the same subclass.
	 */
	protected ActionDetail constructPartialRuleDetail(DataObject ruleListDO, Row ruleRow) throws Exception  {
		Long ruleID = (Long) ruleRow.get("RULEID");
		Boolean isSubRule = ruleRow.getBoolean("IS_SUBRULE");

		WorkFlowRuleDetail wfRule = new WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName,
				entityRuleConfig.getWorkFlowRuleClass());
		wfRule.setId(ruleID)
				.setWorkFlowCondition(constructCriteriaForRuleDetail(ruleRow))
				.setActionEntityName(entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType).getName())
				.setIsPartialActionData(true).setActionFactoryClass(
				(Class<ActionFactory>) Class.forName(getClass().getName())
		).setIsSubRule(isSubRule);

		// IS_CASCADE is always pushed first. Grouped rules also push a second flag that is true
		// only when cascading is on and CASCADE_TO_NEXT_GROUP is off. Example: IS_CASCADE true
		// with CASCADE_TO_NEXT_GROUP true pushes true, then false.
		Boolean isCascadeRule = (Boolean) ruleRow.get("IS_CASCADE");
		wfRule.pushToCascadingStack(isCascadeRule);
		if(ruleRow.get("GROUPID") != null){
			Boolean cascadeToNextGroup = (Boolean) ruleRow.get("CASCADE_TO_NEXT_GROUP");
			// Both flags are unboxed here, so a null value on a grouped rule throws. The caller
			// then logs the rule and skips it.
			wfRule.pushToCascadingStack(isCascadeRule && !cascadeToNextGroup);
		}
		return wfRule;
	}

	/**
	 * ANDs together up to three conditions: field criteria from CRITERIAJSON, an external
	 * custom-function condition from CFCONDACTIONID, and an operational-hours condition. If none
	 * applies, it returns an empty condition built with true. If any step throws, it returns an
	 * empty condition built with false instead.
	 */
	protected WorkFlowCondition constructCriteriaForRuleDetail(Row ruleRow) throws Exception {
		WorkFlowCondition wfCondition = null;
		Long ruleID = (Long) ruleRow.get("RULEID");
		// NAME is not among the columns of the partial list query, so on that path this is null.
		// It is only passed on to the custom-function condition.
		String ruleName = (String) ruleRow.get("NAME");
		String criteriaJSONStr = (String) ruleRow.get("CRITERIAJSON");
		try {
			Long criteriaCustomFunctionID = (Long) ruleRow.get("CFCONDACTIONID");
			if (criteriaJSONStr != null && !criteriaJSONStr.isEmpty()) {
				Boolean evaluateOnFirstMatch = (Boolean) ruleRow.get("EXECUTE_ON_FIRST_MATCH");
				JSONArray ruleCriteria = new JSONArray(ruleRow.get("CRITERIAJSON").toString());
				Long moduleId =  (Long) ruleRow.get("MODULEID");
				WFRuleBean ruleBean = null;

				Entity ruleEntity =  entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType);
				// A rule bean for the validator is built only when MODULEID is set. Otherwise the
				// validator receives a null bean.
				if(moduleId != null) {
					ruleBean = (WFRuleBean)EntityBeanUtil.getTempObject(ruleEntity, ruleID);
					JSONObject ruleModule = new JSONObject();
					ruleModule.put("id", moduleId);
					ruleBean.setRuleModule(ruleModule);
					Long extendedModuleId =  (Long) ruleRow.get("EXTENDED_MODULEID");
					if(extendedModuleId != null){
						JSONObject extendedRuleModule = new JSONObject();
						extendedRuleModule.put("id", extendedModuleId);
						ruleBean.setExtendedModule(extendedRuleModule);
					}
				}
				// An empty array such as [] adds no field criteria, so the rule can still rely on
				// the other two conditions.
				if (ruleCriteria.length() > 0) {
					// The Optional from getInstance is read with get(). An empty Optional throws,
					// and the catch below then turns the rule's condition into the false empty
					// condition.
					ruleCriteria = WorkFlowRuleUtil.getInstance(workFlowExecutionIO.currentEntityName).get().modifyRuleCriteria(ruleCriteria);
					wfCondition = new FieldCriteria(ruleCriteria, evaluateOnFirstMatch, (( DefaultEntityHandler) ruleEntity.getHandlerInstance()).getRuleValidatorInstance(ruleEntity, ruleBean));
				}
			}
			// A custom-function condition is wrapped as an ExternalCriteria, dispatched with the
			// CUSTOM_FUNCTION dispatcher for this invocation type, and recorded against the WFRule
			// table under the rule's id.
			if(criteriaCustomFunctionID != null){
				Class actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.CUSTOM_FUNCTION, flowType);
				ExternalActionDetail externalActionDetail = new ExternalActionDetail(entityRuleConfig.getModule(), WorkFlowConfig.ActionType.CUSTOM_FUNCTION, actionDispatcherClass);
				externalActionDetail.setCustomFunctionActionDetail(ruleID, ruleName, "WFRule", criteriaCustomFunctionID);
				WorkFlowCondition externalCondition = new ExternalCriteria(externalActionDetail);
				wfCondition = (wfCondition != null) ? wfCondition.and(externalCondition) : externalCondition;
			}
			if (entityRuleConfig instanceof RuleConfig && ((RuleConfig) entityRuleConfig).hasOperationalHoursCriteria()) {
				WorkFlowCondition opHourCondition = null;
				Boolean isSubRule =  ruleRow.getBoolean("IS_SUBRULE");
				// Operational-hours conditions apply only when IS_SUBRULE is explicitly false. A
				// null or true flag skips them.
				if(isSubRule != null && !isSubRule) {
					opHourCondition = constructOperationalHoursCriteriaForRuleDetail(ruleRow);
				}
				// Combines the two conditions: both present gives their AND, one present gives
				// that one, and neither gives null, which the return maps to the true empty
				// condition.
				wfCondition = (wfCondition != null && opHourCondition != null) ? wfCondition.and(opHourCondition) : ((wfCondition != null) ? wfCondition : opHourCondition);
			}
		} catch (Exception e) {
			WorkFlowRuleUtil.logSevereMessage(this,"Exception while constructing criteria for rule. Hence skipping rule. Criteria : "+ criteriaJSONStr);
			e.printStackTrace();
			return WorkFlowCondition.getEmptyCondition(false);
		}
		return (wfCondition != null)? wfCondition : WorkFlowCondition.getEmptyCondition(true);
	}

	/**
	 * Entry point used to expand partial details. Rule details and rule-list details are built
	 * fully, and any other detail is returned as it is. Every exception is printed and rethrown as
	 * a WorkFlowException built with false.
	 */
	public ActionDetail buildActionDetail(ActionDetail workFlowActionDetail) {
		try {
			if (workFlowActionDetail instanceof WorkFlowRuleDetail) {
				return buildWorkFlowRuleDetail(((WorkFlowRuleDetail) workFlowActionDetail));
			} else if (workFlowActionDetail instanceof WorkFlowRuleListDetail) {
				return buildWorkFlowRuleListDetail(((WorkFlowRuleListDetail) workFlowActionDetail));
			}
			return workFlowActionDetail;
		} catch (Exception e) {
			e.printStackTrace();
			throw new WorkFlowException(e, false, e.getMessage());
		}
	}

	/**
	 * Returns a complete rule detail, either from the LRU cache keyed by rule id or built from a
	 * full query. Rules and sub-rules use separate cache names, so the same id cannot collide
	 * between them.
	 */
	protected WorkFlowRuleDetail buildWorkFlowRuleDetail(WorkFlowRuleDetail workFlowRuleDetail) throws Exception {

		if (!workFlowRuleDetail.isPartialActionData()) {
			return workFlowRuleDetail;
		}
		String cacheKey = "WOFKFLOW_RULE_OBJECT_WFRule";
		if (workFlowRuleDetail.isSubRule()){
			cacheKey = "WOFKFLOW_SUB_RULE_OBJECT_WFRule";
		}
		WorkFlowRuleDetail workFlowRuleDataFromCache = (WorkFlowRuleDetail) CacheUtil.getFromLRUCache(cacheKey,
				workFlowRuleDetail.getId());
		if (workFlowRuleDataFromCache == null) {

			Long ruleID = workFlowRuleDetail.getId();
			DataObject wfRuleDO = getWorkFlowRuleDOWithCompleteData(ruleID);
			workFlowRuleDataFromCache = constructCompleteRuleDetail(wfRuleDO);

			// A null result means the query returned no WFRule row. The query inner-joins
			// WFRule_Action_Map and requires WFAction.ISACTIVE, so a rule with no active mapped
			// action gives no row. It is returned still partial and is not cached.
			if(workFlowRuleDataFromCache == null){
				return workFlowRuleDetail;
			}
			// The cached instance is shared by later lookups, so it is frozen before caching.
			workFlowRuleDataFromCache.markAsReadOnly(true);
			List tables = new ArrayList() {{
				add("WFRule");
				add("WFAction");
				add("CustomFunctionDetails");
				add("WFGroup");
			}};
			CacheUtil.addToLRUCache(cacheKey, ruleID, workFlowRuleDataFromCache, tables);
		}
		return workFlowRuleDataFromCache;
	}

	/**
	 * Expands a deferred group by reloading just that group's rules with the top-level filters.
	 * The result is cached under the dynamic key plus "_" plus the group id; for example key K and
	 * group 42 give K_42. Unlike the top-level key, this key is not upper-cased.
	 */
	protected WorkFlowRuleListDetail buildWorkFlowRuleListDetail(WorkFlowRuleListDetail workFlowRuleListDetail) throws Exception {
		if(!workFlowRuleListDetail.isPartialActionData()) {
			return workFlowRuleListDetail;
		}
		Long groupId = workFlowRuleListDetail.getId();
		String cacheKey = "WORKFLOW_GROUP_OBJECT_WFGroup";
		String dynamicCacheKey = getDynamicCacheKey() + "_" + groupId;
		WorkFlowRuleListDetail workFlowRuleListDataFromCache = (WorkFlowRuleListDetail) CacheUtil.getFromLRUCache(cacheKey,
				dynamicCacheKey);
		if (workFlowRuleListDataFromCache == null) {
			long startTime = System.currentTimeMillis();
			workFlowRuleListDataFromCache = new WorkFlowRuleListDetail(workFlowExecutionIO.baseEntityName,
					entityRuleConfig.getWorkFlowListClass());
			// The new instance copies the identity, action settings and condition of the partial
			// group, so the cached copy evaluates the same group condition.
			workFlowRuleListDataFromCache.setId(groupId).setName(workFlowRuleListDetail.getName())
					.setActionEntityName(workFlowRuleListDetail.getActionEntityName())
					.setActionFactoryClass(workFlowRuleListDetail.getActionFactoryClass())
					.setActionType(workFlowRuleListDetail.getActionType())
					.setWorkFlowCondition(workFlowRuleListDetail.getWorkFlowCondition());

			// Reuses the top-level query, including its event filter, and ANDs a GROUPID match in
			// front of the existing criteria.
			SelectQuery ruleGroupListSelectQuery = getWorkFlowRuleGroupListSelectQuery(false, null);
			Criteria groupCriteria = new Criteria(new Column("WFRule",  "GROUPID"), groupId, QueryConstants.EQUAL);
			groupCriteria = groupCriteria.and(ruleGroupListSelectQuery.getCriteria());
			ruleGroupListSelectQuery.setCriteria(groupCriteria);
			DataObject ruleListDO = DataAccessUtil.getInstance().get(ruleGroupListSelectQuery);

			List<ActionDetail> workFlowRules = constructRuleDetail(ruleListDO, groupId);
			// Clearing the partial flag makes later buildActionDetail calls return this instance
			// unchanged.
			workFlowRuleListDataFromCache.setWorkFlowRuleDetail(workFlowRules).setIsPartialActionData(false).markAsReadOnly(true);
			WorkFlowRuleUtil.logFineMessage(this, "Time taken to construct workFlowRuleListDetail for cacheKey :: " + cacheKey + " and groupId :: " + groupId + " is " + (System.currentTimeMillis() - startTime) + " ms");
			List tables = getCacheTablesListForWorkFlowRuleList();
			CacheUtil.addToLRUCache(cacheKey, dynamicCacheKey, workFlowRuleListDataFromCache, tables);

		}
		return workFlowRuleListDataFromCache;
	}

	/**
	 * Builds a complete rule from a DataObject holding one rule's rows, or returns null when there
	 * is no WFRule table. getRow takes the first WFRule row, so a DataObject with several rules
	 * must be sliced first, as constructConditionalActions does.
	 */
	protected WorkFlowRuleDetail constructCompleteRuleDetail(DataObject ruleDO) throws Exception{
		if(ruleDO.containsTable("WFRule")) {
			WorkFlowRuleDetail wfRule = new WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName,
					entityRuleConfig.getWorkFlowRuleClass());
			Row ruleRow = ruleDO.getRow("WFRule");

			wfRule.setId((Long) ruleRow.get("RULEID"))
			.setWorkFlowCondition(constructCriteriaForRuleDetail(ruleRow))
					.setActionEntityName((entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType) != null) ? entityRuleConfig.getRuleEntity(workFlowExecutionIO.invocationType).getName() : "WFRULE")
					.setName((String)ruleRow.get("NAME")).setIsSubRule(ruleRow.getBoolean("IS_SUBRULE"));

			// Applies the same cascading-stack rule as constructPartialRuleDetail, so partial and
			// complete details carry the same flags.
			Boolean isCascadeRule = (Boolean) ruleRow.get("IS_CASCADE");
			wfRule.pushToCascadingStack(isCascadeRule);
			if(ruleRow.get("GROUPID") != null){
				Boolean cascadeToNextGroup = (Boolean) ruleRow.get("CASCADE_TO_NEXT_GROUP");
				wfRule.pushToCascadingStack(isCascadeRule && !cascadeToNextGroup);
			}

			// Actions are added in DataObject order, which follows the WFRule_Action_Map ORDERID
			// sort. A null from createAction, such as an inactive custom function or an unhandled
			// type, is dropped.
			if(ruleDO.containsTable("WFAction")) {
				Iterator<Row> actionRowsIter = ruleDO.getRows("WFAction");
				while (actionRowsIter.hasNext()) {
					Row actionRow = actionRowsIter.next();
					ActionDetail action = createAction(ruleDO,actionRow,wfRule);
					if(action!=null){
						wfRule.addAction(action);
					}
				}
			}
			return wfRule;
		}
		return null;
	}
	/**
	 * Loads a rule with every kind of action detail in one query. The inner join to
	 * WFRule_Action_Map drops rules that have no mapped actions. Left joins to each action-type
	 * table leave unrelated detail columns null for other types.
	 */
	protected DataObject getWorkFlowRuleDOWithCompleteData(Long ruleID) throws Exception {
		SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		String[] ruleDefRuleIdCol = {"RULEID"};
		Join rule_actionMapJoin = new Join("WFRule", "WFRule_Action_Map", ruleDefRuleIdCol, ruleDefRuleIdCol, Join.INNER_JOIN);
		ruleSelectQuery.addJoin(rule_actionMapJoin);

		String[] selectQueryActionIdCol = {"ACTIONID"};
		Join actionJoin = new Join("WFRule_Action_Map", "WFAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(actionJoin);

		Join negateActionJoin = new Join("WFAction", "WFNegateAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(negateActionJoin);

		Join fieldUdpateActionJoin = new Join("WFAction", "WFFieldUpdateAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(fieldUdpateActionJoin);

		Join sublRuleActionJoin = new Join("WFAction", "WFActionSubRule", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(sublRuleActionJoin);

		Join externalActionJoin = new Join("WFAction", "WFExternalAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(externalActionJoin);

		String[] wfRuleActionIDCol = {"WFRULEACTIONID"};
		// Custom-function actions link by WFRuleCFMapping.WFRULEACTIONID = ACTIONID, and then by
		// CFDETAILID to CustomFunctionDetails.FUNCTIONID, for the function's name and active flag.
		Join customFunctionActionJoin = new Join("WFAction", "WFRuleCFMapping", selectQueryActionIdCol, wfRuleActionIDCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(customFunctionActionJoin);

		String[] wfcustomFunctionDetID = {"CFDETAILID"};
		String[] functionID = {"FUNCTIONID"};
		Join customFunctionDetailJoin = new Join("WFRuleCFMapping", "CustomFunctionDetails", wfcustomFunctionDetID, functionID, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(customFunctionDetailJoin);


		String[] wfwebhookruleactionID = {"WFRULEACTIONID"};
		// Webhook actions link through WFWebhookMapping to ServiceAction. ServiceAction columns
		// are not selected, so that join only affects which rows match.
		Join wfwebhookruleactionIDJoin = new Join("WFAction", "WFWebhookMapping", selectQueryActionIdCol, wfwebhookruleactionID, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(wfwebhookruleactionIDJoin);

		String[] wfwebhookactionID = {"WEBHOOKACTIONID"};
		String[] actionID = {"SERVICEACTIONID"};
		Join wfwebhookactionIDJoin = new Join("WFWebhookMapping", "ServiceAction", wfwebhookactionID, actionID, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(wfwebhookactionIDJoin);

		Join notificationActionJoin = new Join("WFAction", "WFNotificationAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(notificationActionJoin);

		String[] notificationActionIDCol = {"NOTIFICATIONACTIONID"};
		Join notifyUsersJoin = new Join("WFNotificationAction", "WF_Notify_Users", notificationActionIDCol, notificationActionIDCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(notifyUsersJoin);

		Join notifyPlaceHolderJoin = new Join("WFNotificationAction", "WF_Notify_PlaceHolders", notificationActionIDCol, notificationActionIDCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(notifyPlaceHolderJoin);

		Join notifyOrgRolesJoin = new Join("WFNotificationAction", "WF_Notify_Org_Roles", notificationActionIDCol, notificationActionIDCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(notifyOrgRolesJoin);

		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFAction",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFNegateAction",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFActionSubRule",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFExternalAction",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFWebhookMapping",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("CustomFunctionDetails",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFNotificationAction",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Users",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_PlaceHolders",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WF_Notify_Org_Roles",  "*"));

		ruleSelectQuery.setCriteria(getWorkFlowRuleSelectQueryCriteria(ruleID));
		// Actions are sorted by their map order, and field-update rows within an action by their
		// own order. This fixes both the action sequence and the field sequence.
		ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule_Action_Map",  "ORDERID"), true));
		ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFFieldUpdateAction",  "ORDERID"), true));
		// Hook for subclasses to add joins or columns before the query runs.
		ruleSelectQuery = modifyWorkFlowRuleSelectQuery(ruleSelectQuery);

		DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleSelectQuery);
		return workFlowRuleListDO;
	}

	/**
	 * Default hook returning the query unchanged.
	 */
	protected SelectQuery modifyWorkFlowRuleSelectQuery(SelectQuery ruleSelectQuery) throws Exception{
		return ruleSelectQuery;
	}

	/**
	 * Filters to one rule id and to active actions only.
	 */
	protected Criteria getWorkFlowRuleSelectQueryCriteria(Long ruleID) throws Exception {
		Criteria sqCriteria = new Criteria(Column.getColumn("WFRule",  "RULEID"), ruleID, QueryConstants.EQUAL);
		sqCriteria = sqCriteria.and(new Criteria(Column.getColumn("WFAction",  "ISACTIVE"), true, QueryConstants.EQUAL));
		return sqCriteria;
	}
		/**
		 * Maps the action row's TYPE string to an ActionType and builds the matching detail. Types
		 * not listed in the switch leave the result null, so the caller drops the action.
		 */
		protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRuleDetail wfRule) throws Exception{
		ActionDetail actionDetail = null;
		String actionType = (String) actionRow.get("TYPE");
		Long actionID = (Long) actionRow.get("ACTIONID");
		switch (WorkFlowConfig.ActionType.getValueForString(actionType)) {
			case NEGATE -> actionDetail = createNegateAction(ruleDO,actionRow,actionID,wfRule);
			case FIELD_UPDATE -> actionDetail = createFieldUpdateAction(ruleDO,actionRow,actionID,wfRule);
			case SCRIPT, EXECUTE_CLASS, CUSTOM_FUNCTION,WEBHOOK ->actionDetail = createExternalAction(ruleDO,actionRow,actionID,actionType,wfRule);
			case NOTIFICATION -> actionDetail = createNotificationAction(ruleDO,actionRow,actionID,wfRule);
			case SUB_RULES -> {
				String subActionType = actionRow.getString("SUBACTION_TYPE");
				// A sub-action type of CONDITIONAL_ACTION, compared case-insensitively, builds an
				// if/else-if chain. Any other value builds a nested rule list through
				// constructRuleListDetail(true, actionID). That list loads enabled sub-rules
				// linked to this action, applies no event filter, and is left unfrozen.
				if(ActionType.SubActionType.CONDITIONAL_ACTION.name().equalsIgnoreCase(subActionType)) {
					actionDetail = constructConditionalActions(actionID);
				} else {
					actionDetail = constructRuleListDetail(true, actionID);
				}
			}
		}
		return actionDetail;
	}

	/**
	 * Builds a negate action. Its id comes from NEGATEID and its reason from COMMENTS in the
	 * WFNegateAction row matching this action id.
	 */
	protected ActionDetail createNegateAction(DataObject ruleDO, Row actionRow,Long actionID, WorkFlowRuleDetail wfRule) throws Exception {
		String actionName = (String) actionRow.get("NAME");
		Row negateActionRow = ruleDO.getRow("WFNegateAction", new Criteria(Column.getColumn("WFNegateAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
		NegateActionDetail negateActionDetail = new NegateActionDetail(entityRuleConfig.getModule(),
				entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NEGATE, flowType));
		negateActionDetail.setId((Long) negateActionRow.get("NEGATEID"))
		.setActionEntityName("wfnegateaction")
				.setNegateReason((String)negateActionRow.get("COMMENTS"))
				.setName(actionName);
		return negateActionDetail;
	}

	/**
	 * Builds a field-update action. The override flag comes from the action row and the id from
	 * the first matching WFFieldUpdateAction row. Every matching row, in ORDERID order, adds a
	 * field name, field config and value.
	 */
	protected ActionDetail createFieldUpdateAction(DataObject ruleDO,Row actionRow, Long actionID, WorkFlowRuleDetail wfRule) throws Exception{
		String actionName = (String) actionRow.get("NAME");
		Row fieldUpdateActionRow = ruleDO.getRow("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
		FieldUpdateDetail fieldUpdateActionDetail = new FieldUpdateDetail(entityRuleConfig.getModule(),
				entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.FIELD_UPDATE, flowType));
		fieldUpdateActionDetail.setIsOverride((Boolean) actionRow.get("IS_OVERRIDE"))
				.setId((Long) fieldUpdateActionRow.get("FIELD_UPDATE_ID"))
		.setActionEntityName("wffieldupdateaction");

		if(ruleDO.containsTable("WFFieldUpdateAction")) {
			Iterator<Row> fieldUpdateRows = ruleDO.getRows("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
			while (fieldUpdateRows.hasNext()) {
				Row fieldUpdateRow = fieldUpdateRows.next();
				fieldUpdateActionDetail.addFieldValueToUpdate((String) fieldUpdateRow.get("FIELD_NAME"), fieldUpdateRow.get("FIELD_CONFIG"), fieldUpdateRow.get("FIELD_VALUE"));
			}
		}
		// Under POST_DB invocation the action is marked post-DB.
		if (flowType == WorkFlowInvocationType.POST_DB) {
			fieldUpdateActionDetail.markAsPostDBAction(true);
		}
		fieldUpdateActionDetail.setName(actionName);
		return fieldUpdateActionDetail;
	}

	/**
	 * Builds a script, Java-class, custom-function or webhook action. Script and Java-class
	 * actions take their command and id from WFExternalAction. Custom-function and webhook actions
	 * record the rule action id against their mapping table. Every action then gets the return
	 * operations the config supports for this invocation type.
	 */
	protected ActionDetail createExternalAction(DataObject ruleDO,Row actionRow, Long actionID, String actionType, WorkFlowRuleDetail wfRule) throws Exception{
		String actionName = (String) actionRow.get("NAME");
		ActionType externalActionType = ActionType.getValueForString(actionType);
		Class actionDispatcherClass = null;
		switch (externalActionType) {
			case SCRIPT -> actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(ActionType.SCRIPT, flowType);
			case EXECUTE_CLASS -> actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(ActionType.EXECUTE_CLASS, flowType);
			case CUSTOM_FUNCTION ->	actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(ActionType.CUSTOM_FUNCTION, flowType);
			case WEBHOOK ->	actionDispatcherClass = entityRuleConfig.getActionDispatcherClass(ActionType.WEBHOOK, flowType);
		}

		ExternalActionDetail externalActionDetail = new ExternalActionDetail(entityRuleConfig.getModule(), externalActionType,actionDispatcherClass);
		if (externalActionType != ActionType.SCRIPT && externalActionType != ActionType.EXECUTE_CLASS) {
			if (externalActionType == ActionType.CUSTOM_FUNCTION) {
				// The name and active flag come from this action's CustomFunctionDetails row. A
				// missing row or an inactive function returns null, so the action is dropped.
				Row cfActionRow = ruleDO.getRow("WFRuleCFMapping", new Criteria(Column.getColumn("WFRuleCFMapping", "WFRULEACTIONID"), actionID, QueryConstants.EQUAL));
				Long customFunctionID = (Long) cfActionRow.get("CFDETAILID");
				Row cfDetailRow = ruleDO.getRow("CustomFunctionDetails", new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionID, QueryConstants.EQUAL));
				if(cfDetailRow == null) {
					return null;
				}
				actionName = (String) cfDetailRow.get("NAME");
				Boolean isActive = (Boolean) cfDetailRow.get("ISACTIVE");
				// The flag is unboxed, so an active function needs ISACTIVE to be non-null.
				if(!isActive) {
					return null;
				}
				// The action id, not the function id, becomes the detail's id. The function is
				// referenced through the CFDETAILID value.
				externalActionDetail.setCustomFunctionActionDetail(actionID, null, "WFRuleCFMapping", customFunctionID);
			} else if (externalActionType == ActionType.WEBHOOK) {
				Row webhookActionRow = ruleDO.getRow("WFWebhookMapping", new Criteria(Column.getColumn("WFWebhookMapping", "WFRULEACTIONID"), actionID, QueryConstants.EQUAL));
				// Holds the mapping's WEBHOOKACTIONID, which is passed as the webhook action
				// reference.
				Long customFunctionID = (Long) webhookActionRow.get("WEBHOOKACTIONID");
				externalActionDetail.setWebhookActionDetail(actionID, null, "WFWebhookMapping", customFunctionID);
			}

		} else {
			Row externalActionRow = ruleDO.getRow("WFExternalAction", new Criteria(Column.getColumn("WFExternalAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
			String externalActionCommand = (String) externalActionRow.get("COMMAND");
			Long externalActionID = (Long) externalActionRow.get("EXTERNAL_ACTION_ID");
			switch (externalActionType) {
				case SCRIPT -> externalActionDetail.setScriptActionDetail(externalActionID, null, "WFExternalAction", externalActionCommand);
				case EXECUTE_CLASS -> externalActionDetail.setJavaClassActionDetail(externalActionID, null, "WFExternalAction", externalActionCommand);
			}
		}
		// Each supported return operation is registered under its enum name and, if it has one,
		// under its alias too, both pointing to the same dispatcher class name.
		for (ExternalActionReturnOperationType returnOperationType : entityRuleConfig
				.getSupportedExternalReturnOperations(flowType)) {
			externalActionDetail.addReturnOperationDetail(returnOperationType.name(), entityRuleConfig
					.getExternalActionReturnOperationDispatcherClass(returnOperationType, flowType).getName());
			if(returnOperationType.hasAlias()){
				externalActionDetail.addReturnOperationDetail(returnOperationType.getAlias(), entityRuleConfig
						.getExternalActionReturnOperationDispatcherClass(returnOperationType, flowType).getName());
			}
		}
		// Under POST_DB invocation, external actions are both scheduled and marked post-DB.
		if (flowType == WorkFlowInvocationType.POST_DB) {
			externalActionDetail.setExecuteInSchedule(true).markAsPostDBAction(true);
		}
		// For custom functions, actionName was replaced above by the function's own name.
		externalActionDetail.setName(actionName).setActionEntityName("wfexternalaction");
		return externalActionDetail;
	}

	/**
	 * Builds a notification action. The mode defaults to E_MAIL when MODE is null or empty.
	 * Recipients are split into to and cc lists from three tables: users, placeholders and
	 * organisation roles. Rows whose TYPE is neither to nor cc are ignored.
	 */
	protected ActionDetail createNotificationAction(DataObject ruleDO,Row actionRow, Long actionID, WorkFlowRuleDetail wfRule) throws Exception{

		String actionName = (String) actionRow.get("NAME");
		Row notificationActionRow = ruleDO.getRow("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
		WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationAction = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(entityRuleConfig.getModule(),
				entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.NOTIFICATION, flowType));
		Long notificationActionID = (Long)notificationActionRow.get("NOTIFICATIONACTIONID");
		Long notificationTemplateID = (Long)notificationActionRow.get("NOTIFICATIONCONTENTID");
		String notificationMode = (String)notificationActionRow.get("MODE");
		NotificationModeType modeType = ((notificationMode != null) && !notificationMode.isEmpty()) ? NotificationModeType.getValueForString(notificationMode) : NotificationModeType.E_MAIL;
		notificationAction.setNotificationDetails(notificationActionID, null, "WFNotificationAction", modeType, notificationTemplateID);
		// Each recipient table is read only if the DataObject contains it, so a list setter is
		// called only when that table has rows.
		if(ruleDO.containsTable("WF_Notify_Users")) {
			Iterator<Row> userList = ruleDO.getRows("WF_Notify_Users", new Criteria(Column.getColumn("WF_Notify_Users", "NOTIFICATIONACTIONID"), notificationActionID, QueryConstants.EQUAL));
			ArrayList toUserList = new ArrayList();
			ArrayList ccUserList = new ArrayList();
			while (userList.hasNext()) {
				Row placeHolderRow = userList.next();
				String type = (String) placeHolderRow.get("TYPE");
				if (type.equals("to")) {
					toUserList.add(placeHolderRow.get("USERID"));
				} else if (type.equals("cc")) {
					ccUserList.add(placeHolderRow.get("USERID"));
				}
			}
			notificationAction.setUserList(toUserList, ccUserList);
		}
		if(ruleDO.containsTable("WF_Notify_PlaceHolders")) {
			Iterator<Row> placeHolderRowsIter = ruleDO.getRows("WF_Notify_PlaceHolders", new Criteria(Column.getColumn("WF_Notify_PlaceHolders", "NOTIFICATIONACTIONID"), notificationActionID, QueryConstants.EQUAL));
			ArrayList toPlaceHoldersList = new ArrayList();
			ArrayList ccPlaceHoldersList = new ArrayList();
			while (placeHolderRowsIter.hasNext()) {
				Row placeHolderRow = placeHolderRowsIter.next();
				String type = (String) placeHolderRow.get("TYPE");
				if (type.equals("to")) {
					toPlaceHoldersList.add(placeHolderRow.get("PLACEHOLDERID"));
				} else if (type.equals("cc")) {
					ccPlaceHoldersList.add(placeHolderRow.get("PLACEHOLDERID"));
				}
			}
			notificationAction.setPlaceHolderList(toPlaceHoldersList, ccPlaceHoldersList);
		}
		if(ruleDO.containsTable("WF_Notify_Org_Roles")) {
			Iterator<Row> userList = ruleDO.getRows("WF_Notify_Org_Roles", new Criteria(Column.getColumn("WF_Notify_Org_Roles", "NOTIFICATIONACTIONID"), notificationActionID, QueryConstants.EQUAL));
			ArrayList toOrgRolesList = new ArrayList();
			ArrayList ccOrgRolesList = new ArrayList();
			while (userList.hasNext()) {
				Row placeHolderRow = userList.next();
				String type = (String) placeHolderRow.get("TYPE");
				if (type.equals("to")) {
					toOrgRolesList.add(placeHolderRow.get("ORG_ROLEID"));
				} else if (type.equals("cc")) {
					ccOrgRolesList.add(placeHolderRow.get("ORG_ROLEID"));
				}
			}
			notificationAction.setOrgRolesList(toOrgRolesList, ccOrgRolesList);
		}
		// Notification actions are always scheduled, whatever the invocation type.
		notificationAction.setExecuteInSchedule(true).setName(actionName).setActionEntityName("wfnotificationaction");
		// Under PRE_DB with field criteria not set to first match, the notification is wrapped in
		// a new post-DB rule. That rule's condition is a clone of the criteria with first match
		// turned on. The wrapper rule is returned instead of the bare action.
		if(wfRule.getWorkFlowCondition() instanceof FieldCriteria && WorkFlowInvocationType.PRE_DB.equals(flowType)){
			FieldCriteria fieldCriteria = ((FieldCriteria) wfRule.getWorkFlowCondition());
			if(!fieldCriteria.isEvaluateForFirstMatch()){
				WorkFlowRuleDetail wfRuleDetail = new WorkFlowRuleDetail(workFlowExecutionIO.baseEntityName,
						entityRuleConfig.getWorkFlowRuleClass());
				wfRuleDetail.setWorkFlowCondition(fieldCriteria.clone().setEvaluateForFirstMatch(true))
						.addAction(notificationAction)
						.setName(actionName)
				.markAsPostDBAction(true);
				return wfRuleDetail;
			}
		}
		return notificationAction;
	}

	/**
	 * Builds a partial timer detail only when the base entity has a TIMER action config. The
	 * detail's factory class is taken from that config, so its expansion goes through a different
	 * factory. Without a config it returns null.
	 */
	protected TimerActionDispatcher.TimerExecutionDetail createTimerExecutionAction(DataObject timerDO,Row timerRow, Long timerID) throws Exception{
		if(WorkFlowConfig.ActionConfig.getActionConf(baseEntityName,WorkFlowConfig.ActionType.TIMER).isPresent()){
			TimerActionDispatcher.TimerExecutionDetail timerAction = new TimerActionDispatcher.TimerExecutionDetail(entityRuleConfig.getModule(),
					entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.TIMER, flowType));
			timerAction.setId(timerID)
					.setName((String) timerRow.get("NAME"))
					.setActionEntityName("timer")
					.setActionFactoryClass(WorkFlowConfig.ActionConfig.getActionConf(baseEntityName,WorkFlowConfig.ActionType.TIMER).get().getActionFactory())
					.setIsPartialActionData(true);
			return timerAction;
		}
		return null;
	}

	/**
	 * String form of the workflow type, used as the RULE_TYPE filter value.
	 */
	public String getWorkFlowType(){
		return workFlowType.toString();
	}

	/**
	 * Maps TIME_TO_EXECUTE to an operational-hours condition on the current entity. Any other
	 * value returns null and adds no condition. A null value throws inside the switch, and the
	 * caller then returns the false empty condition.
	 */
	protected WorkFlowCondition constructOperationalHoursCriteriaForRuleDetail(Row ruleRow) throws Exception {
		String timeToExecute = (String) ruleRow.get("TIME_TO_EXECUTE");
		switch (timeToExecute) {
			case "within_operational_hours": return new OperationalHoursCondition(workFlowExecutionIO.currentEntityName).checkForWithinOperationalHours();
			case "outside_operational_hours": return new OperationalHoursCondition(workFlowExecutionIO.currentEntityName).checkForOutsideOperationalHours();
		}
		return null;
	}
	/**
	 * Builds an if/else-if chain from the sub-rules of a conditional action, in rule ORDERID
	 * order. The first rule that builds becomes the if branch and later ones become else_if
	 * branches. Rules that fail are skipped. It returns null when no rule builds.
	 */
	protected ConditionalRules constructConditionalActions(Long actionId) throws Exception{
		DataObject subRulesDO = getConditionalRulesDOWithCompleteData(actionId);
		ConditionalRules conditionalRules = null;
		if (subRulesDO != null && subRulesDO.containsTable("WFRule")) {
			Iterator<Row> ruleRowsIter = subRulesDO.getRows("WFRule");
			while (ruleRowsIter.hasNext()) {
				Row ruleRow = ruleRowsIter.next();
				try {
					Long ruleID = ruleRow.getLong("RULEID");
					List tableNames=new ArrayList();
					tableNames.add("WFRule");
					tableNames.add("WFRule_Action_Map");
					tableNames.add("WFAction");
					tableNames.add("WFFieldUpdateAction");
					// Slices the combined result down to this rule's rows in the four listed
					// tables, so constructCompleteRuleDetail sees a single rule.
					DataObject ruleDO = subRulesDO.getDataObject(tableNames,ruleRow);
					WorkFlowRuleDetail subRule = constructCompleteRuleDetail(ruleDO);
					// The chain's branches start with an empty cascading stack, discarding the
					// flags pushed from the rule's own columns.
					subRule.resetCascadingStack();
					if(conditionalRules == null){
						conditionalRules = new ConditionalRules(subRule.getBaseEntityName(),
								entityRuleConfig.getWorkFlowListClass(), subRule);
					} else {
						conditionalRules.else_if(subRule);
					}
				} catch (Exception e) {
					if(e instanceof WorkFlowException && ((WorkFlowException) e).hasExceptionToBeThrown()) {
						throw e;
					}
					WorkFlowRuleUtil.logSevereMessage(this,"Exception while constructing conditional actions. Hence skipping rule. Rule Row : "+ ruleRow);
					e.printStackTrace();
				}
			}
		}
		if(conditionalRules != null){
			conditionalRules
					.setActionEntityName("wfgroup")
					.markAsReadOnly(true);
		}
		return conditionalRules;
	}

	/**
	 * Loads every sub-rule mapped to the action through WFActionSubRule, with actions and
	 * field-update details. The only criterion is the RULEID subquery, so enabled, type and active
	 * flags are not filtered. Only field-update detail rows are joined, so other action types find
	 * no detail table here.
	 */
	protected DataObject getConditionalRulesDOWithCompleteData(Long actionId) throws Exception
	{
		SelectQuery ruleSelectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		String[] ruleDefRuleIdCol = {"RULEID"};
		Join rule_actionMapJoin = new Join("WFRule", "WFRule_Action_Map", ruleDefRuleIdCol, ruleDefRuleIdCol, Join.INNER_JOIN);
		ruleSelectQuery.addJoin(rule_actionMapJoin);

		String[] selectQueryActionIdCol = {"ACTIONID"};
		Join actionJoin = new Join("WFRule_Action_Map", "WFAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(actionJoin);

		Join fieldUdpateActionJoin = new Join("WFAction", "WFFieldUpdateAction", selectQueryActionIdCol, selectQueryActionIdCol, Join.LEFT_JOIN);
		ruleSelectQuery.addJoin(fieldUdpateActionJoin);

		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFAction",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFRule_Action_Map",  "*"));
		ruleSelectQuery.addSelectColumn(Column.getColumn("WFFieldUpdateAction",  "*"));

		SelectQuery subQry = new SelectQueryImpl(Table.getTable("WFActionSubRule"));
		subQry.addSelectColumn(Column.getColumn("WFActionSubRule",  "SUBRULEID"));
		Criteria subQryCrit = new Criteria(Column.getColumn("WFActionSubRule",  "ACTIONID"), actionId, QueryConstants.EQUAL);
		subQry.setCriteria(subQryCrit);

		Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRule",  "RULEID"), new DerivedColumn("RULEID", subQry), QueryConstants.IN);
		ruleSelectQuery.setCriteria(subRuleCriteria);
		// Rule order decides the branch order of the chain, and action-map order then field-update
		// order decide each branch's action sequence.
		ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule", "ORDERID"), true));
		ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFRule_Action_Map",  "ORDERID"), true));
		ruleSelectQuery.addSortColumn(new SortColumn(Column.getColumn("WFFieldUpdateAction",  "ORDERID"), true));

		DataObject workFlowRuleListDO = DataAccessUtil.getInstance().get(ruleSelectQuery);
		return workFlowRuleListDO;
	}
}
