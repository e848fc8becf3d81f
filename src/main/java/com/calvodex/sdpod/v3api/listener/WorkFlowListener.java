/*
 * Runs the configured workflows for an entity around its database write, using the before and
 * after events of the entity listener. beforeDBEvent resets the per-request state kept in the
 * WorkFlowTransientObject on the request. It then runs the authorization stage and the pre-DB
 * stage (timer-stage rules first, when configured), with overridable hooks between them.
 * afterDBEvent runs the post-DB stage and the request's post-execute actions, then clears that
 * state. Each stage goes through executeWorkFlows, which looks up each workflow's config, builds a
 * WorkFlowExecutionIO from the cached bindings, events, operation info and history, creates the
 * configured executor by reflection and calls its stage method. An SDPAPIException, thrown
 * directly or wrapped in a WorkFlowException, reaches the caller; other failures are logged and
 * skipped.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest;
import static com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil.logSevereMessage;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler.DefaultOperations;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowInvocationType;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Subclasses customize behaviour through the protected hooks; the two event methods are final, so
 * the order of stages is fixed.
 */
public class WorkFlowListener implements EntityListener
{

	@Override
	public final void beforeDBEvent(EntityEvent event) throws Exception {
		
		// Resets the cached bindings, operation info and history so that getBindings,
		// getWorkFlowExecutionIO and getWorkFlowHistoryObject rebuild them from this event's
		// beans.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).currentWorkFlowOperationInfo = null;
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).workFlowHistory = Optional.empty();

		procedurePriorToAuthorizationFlows(event);
		executeAuthorizationWorkFlows(event);
		procedureBetweenAuthAndPreDBFlows(event);
		executePreDBWorkFlows(event);
		procedureTrailingToPreDBFlows(event);

		// Only the bindings and the bean-filled flag are dropped here. Operation info and history
		// stay on the transient object, so procedurePriorToPostDBFlows and the post-DB flows can
		// pick them up.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).isEntityBeanFilled = Optional.empty();
	}


	/**
	 * Runs the entity's authorization workflows without diff capture; nothing runs when the entity
	 * has no default workflow config.
	 */
	protected void executeAuthorizationWorkFlows(EntityEvent event) throws SDPAPIException {

		try {

			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());

			if(entityConfig.isPresent()) {
				executeWorkFlows(event, WorkFlowInvocationType.AUTHORIZATION, entityConfig.get().getAuthWorkFlows(), false );
			}

		}

		catch(SDPAPIException sdpAPIException) {
			/*Propagate exception if it is thrown from any of the request executors or from other flows
			 */
			throw sdpAPIException;
		}

		catch (WorkFlowException wfe) {

			// A WorkFlowException that carries an SDPAPIException is unwrapped and rethrown so the
			// API caller gets that error; any other cause is only logged.
			if( wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException ) {
				throw (SDPAPIException) wfe.getException().get();
			}

			logSevereMessage(this , "Exception occured while executing authorization workflows");

			wfe.getException().ifPresent(e->e.printStackTrace());
			wfe.printStackTrace();

		}

		catch (Exception e) {

			// Any other exception is logged and swallowed, so beforeDBEvent goes on to the next
			// step.
			logSevereMessage(this , "Exception occured while executing authorization workflows");
			e.printStackTrace();

		}

	}


	/**
	 * Runs timer-stage rules and then the configured pre-DB workflows, both with diff capture, so
	 * each workflow's changes to the new bean are recorded against its type.
	 */
	protected void executePreDBWorkFlows(EntityEvent event) throws SDPAPIException{

		try {
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());

			if(entityConfig.isPresent()) {
				if(entityConfig.get().hasTimer()) {
					executeTimerStageRules(entityConfig.get(), event, WorkFlowInvocationType.PRE_DB, true);
				}
				executeWorkFlows(event, WorkFlowInvocationType.PRE_DB,entityConfig.get().getPreWorkFlows(), true );
			}
		}
		
		catch(SDPAPIException sdpAPIException) {
			/*Propagate exception if it is thrown from any of the request executors or from other flows
			 */
			throw sdpAPIException;
		}


		catch (WorkFlowException wfe) {

			// Same unwrapping as in the authorization stage: only an SDPAPIException cause
			// escapes.
			if( wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException ) {
				throw (SDPAPIException) wfe.getException().get();
			}

			logSevereMessage(this , "Exception occured while executing Pre DB workflows");

			wfe.getException().ifPresent(e->e.printStackTrace());
			wfe.printStackTrace();

		}

		catch (Exception e) {

			logSevereMessage(this , "Exception occured while executing Pre DB workflows");
			e.printStackTrace();
		}

	}


	@Override
	public final void afterDBEvent(EntityEvent event) throws Exception {

		// Post-DB flows sit between two hooks; the first one may persist history gathered during
		// the pre-DB stage.
		procedurePriorToPostDBFlows(event);
		executePostDBWorkFlows(event);
		procedureTrailingToPostDBFlows(event);

		// For a bulk add the whole transient object is removed from the request, not just its
		// fields, so none of its workflow state carries over to the next record.
		if(event.request.isBulkOperation() && event.request.operation == EntityOperation.ADD) {
			event.request.setTransientValue("WORKFLOW_TRANSIENT_OBJECT",null);
		}

		// Clears every cached field so that a later event on the same request starts from scratch.
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).entityDOHolder = null;
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).currentWorkFlowOperationInfo = null;
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).workFlowHistory = Optional.empty();
		WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(event.request).isEntityBeanFilled = Optional.empty();

	}


	/**
	 * The post-DB stage runs timer rules and then post workflows, without diff capture.
	 */
	protected void executePostDBWorkFlows(EntityEvent event) throws Exception {

		try {
			Optional<WorkFlowConfig> entityConfig = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName());

			if(entityConfig.isPresent()) {

				if(entityConfig.get().hasTimer()) {
					executeTimerStageRules(entityConfig.get(), event, WorkFlowInvocationType.POST_DB, false);
				}

				executeWorkFlows(event, WorkFlowInvocationType.POST_DB, entityConfig.get().getPostWorkFlows(), false);

			}

			// Post-execute actions run even when the entity has no workflow config. If one action
			// throws, the remaining actions in the list are skipped, because forEach stops at the
			// exception.
			event.request.postExecuteActions.forEach(flow -> {flow.executePostActions(event);});
		}
		
		catch(SDPAPIException sdpAPIException) {
			/*
			 * Propagate exception if it is thrown from any of the request executors or from other flows
			 */
			throw sdpAPIException;
		}

		catch (WorkFlowException wfe) {

			if( wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException ) {
				throw (SDPAPIException) wfe.getException().get();
			}

			logSevereMessage(this , "Exception occured while executing Post DB workflows");

			wfe.getException().ifPresent(e->e.printStackTrace());
			wfe.printStackTrace();

		}

		catch (Exception e) {

			logSevereMessage(this , "Exception occured while executing Post DB workflows");
			e.printStackTrace();
		}

	}


	/**
	 * Shared loop for all stages. Each workflow type runs in its own try block, so a non-API
	 * failure in one type is logged and the next type still runs. Only an SDPAPIException stops
	 * the loop.
	 */
	protected void executeWorkFlows(EntityEvent event, WorkFlowInvocationType flowType, List<WorkFlowType> workFlowListToBeExecuted, boolean computeEntityDiff) throws SDPAPIException {

		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(event.request);

		for( WorkFlowType workFlowType : workFlowListToBeExecuted) {

			Map defaultValues = null;
			Map parentDefaultValues = null;
			AeSdpBridgeInterface sdpBridge = null;
			APIRequest parentAPIRequest = null;

			try {
				// The bridge is loaded by class name on every iteration. The map returned by
				// preWorkFlowHook is handed back to postWorkFlowHook in the finally block. A
				// sub-request also gets the same pair of hook calls for its parent request.
				sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				defaultValues = sdpBridge.preWorkFlowHook(event.request);
				if(event.request.isSubRequest()) {
					parentAPIRequest = ((APIRequest.SubApiRequest)event.request).getParentRequest();
					parentDefaultValues = sdpBridge.preWorkFlowHook(parentAPIRequest);
				}

				Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(event.getEntity().getName(),workFlowType);

				// A continue inside the try still runs the finally block, so the post hooks are
				// called for skipped workflows too.
				if(!entityWorkFlowConfigOpt.isPresent()) {
					continue;
				}

				WorkFlowConfig entityWorkFlowConfig = entityWorkFlowConfigOpt.get();

				if(!canExecuteWorkFlow(workFlowType, flowType, event, entityWorkFlowConfig )) {
					continue;
				}

				// A null result means no workflow events apply to this operation, so the workflow
				// is skipped.
				WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIO(workFlowType, flowType, event, entityWorkFlowConfig);

				if( workFlowExecutionIO != null ) {

					// The new bean is cloned before execution so the diff below compares its state
					// before and after. For example, if a pre-DB workflow changes a field from A
					// to B, that change is recorded under this workflow type.
					EntityBeanObject clonedBean = ( computeEntityDiff ? (EntityBeanObject) ((EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject()).clone() : null );

					Class workFlowExecutorClass = entityWorkFlowConfig.getWorkFlowExecutorClass();

					// The executor class must have a public constructor taking a
					// WorkFlowExecutionIO; any reflective failure falls into the generic catch and
					// is only logged.
					WorkFlowExecutor workFlowExecutor = (WorkFlowExecutor) workFlowExecutorClass.getConstructor(WorkFlowExecutionIO.class).newInstance(workFlowExecutionIO);

					workFlowExecutor = modifyWorkFlowExecutor(workFlowExecutor, workFlowExecutionIO);

					// Any other invocation type matches no case, so the executor is built but
					// nothing is executed.
					switch(flowType) {

					case AUTHORIZATION :
						workFlowExecutor.executeAuthorizationFlows();
						break;

					case PRE_DB :
						workFlowExecutor.executePreDBFlows();
						break;

					case POST_DB :
						workFlowExecutor.executePostDBFlows();
						break;
					default :
						break;

					}

					// Stores the operation info back on the transient object.
					// getWorkFlowExecutionIO then reuses and extends it for the next workflow
					// instead of creating a new one.
					workFlowTransObj.currentWorkFlowOperationInfo = workFlowExecutionIO.getWorkFlowOperationInfo().get();

					if(computeEntityDiff && clonedBean != null ) {

						EntityBeanObject modifiedBean = (EntityBeanObject) workFlowExecutionIO.bindings.getNewEntityObject();
						workFlowTransObj.currentWorkFlowOperationInfo.addDifferingValuesForAppliedWorkFlow(workFlowType,EntityBeanUtil.getDiff(clonedBean,modifiedBean));
					}

					// History is recorded and persisted after each workflow, not once per stage.
					handleWorkFlowSpecificProcess(event, flowType, workFlowType,workFlowExecutionIO, entityWorkFlowConfig);

				}

			}

			catch(SDPAPIException sdpAPIException) {
				/*
				 * Propagate exception if it is thrown from any of the request executors or from other flows
				 */
				throw sdpAPIException;
			}

			catch (WorkFlowException wfe) {

				// Unwrapping here rethrows out of the loop, so the remaining workflow types do not
				// run; any other cause is logged and the loop continues.
				if( wfe.hasExceptionToBeThrown() && wfe.getException().get() instanceof SDPAPIException ) {
					throw (SDPAPIException) wfe.getException().get();
				}

				logSevereMessage(this , "Exception occured while executing "+workFlowType+" workflow." );

				wfe.getException().ifPresent(e->e.printStackTrace());

			}

			catch(Exception e) {
				logSevereMessage(this , "Exception occured while executing "+workFlowType.toString()+" workflow." );
				e.printStackTrace();
			}
			finally {
				// Runs on normal completion, on continue and on rethrow alike, so the hooks called
				// before the workflow are always answered.
				if(defaultValues != null && sdpBridge != null) {
					sdpBridge.postWorkFlowHook(event.request, defaultValues);
				}
				if(parentDefaultValues != null && sdpBridge != null) {
					sdpBridge.postWorkFlowHook(parentAPIRequest, parentDefaultValues);
				}
			}

		}

	}

	/**
	 * Returns null when no events apply. Otherwise it returns an IO object that shares the
	 * request-wide operation info and history.
	 */
	protected WorkFlowExecutionIO getWorkFlowExecutionIO(WorkFlowType workFlowType, WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {


		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(event.request);
		String module = event.getEntity().getName();
		EntityDOHolder bindings = getBindings(event ,entityWorkFlowConfig, flowType);

		Optional<List<WorkFlowEvent>> workflowEvents = getWorkFlowEvents(workFlowType, flowType, event, bindings, entityWorkFlowConfig, workFlowTransObj.entityInternalEvent);

		if(!workflowEvents.isPresent()) {
			return null;
		}

		WorkFlowOperationInfo workFlowOperationInfo = workFlowTransObj.currentWorkFlowOperationInfo;

		// The first workflow of the request creates the operation info from the new bean's id, the
		// entity name, the operation, the internal event and the operation-info chain; later
		// workflows reuse it.
		if( workFlowOperationInfo == null) {
			workFlowOperationInfo = new WorkFlowOperationInfo( ((EntityBeanObject) bindings.getNewEntityObject()).getId(), module, event.request.operation, workFlowTransObj.entityInternalEvent, workFlowTransObj.workFlowOperationInfoChain ) ;
			if(event.request.convenienceOperationName != null) {
				workFlowOperationInfo.setAPIConvenienceOperation(event.request.convenienceOperationName, event.request.convenienceOperationParam);
			}
		}

		workFlowTransObj.currentWorkFlowOperationInfo = workFlowOperationInfo;

		WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(event, flowType,bindings,workFlowType, entityWorkFlowConfig);
		workFlowExecutionIO.setCurrentWorkFlowEvents(workflowEvents);
		workFlowExecutionIO.setWorkFlowOperationInfo(workFlowOperationInfo);
		workFlowExecutionIO.setWorkFlowHistory(getWorkFlowHistoryObject(workFlowType, flowType, event, entityWorkFlowConfig));
		// History is persisted for every post-DB run, and for a pre-DB run only when the
		// convenience operation matches MOVE_TO_TRASH ignoring case. A pre-DB update with no
		// convenience operation gives false.
		workFlowExecutionIO.persistHistory = ((flowType == WorkFlowInvocationType.POST_DB ) 
				|| (DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(event.request.convenienceOperationName))) ? true : false;

		return workFlowExecutionIO;
	}

	/**
	 * Builds the old/new bindings once and caches them on the transient object; later workflows in
	 * the same stage share the same holder.
	 */
	protected EntityDOHolder getBindings(EntityEvent event, WorkFlowConfig entityConfig, WorkFlowInvocationType flowType) throws Exception {

		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(event.request);
		EntityDOHolder bindings = workFlowTransObj.entityDOHolder;

		if( bindings == null) {

			// In the post-DB stage the new bean is cloned, so changes made by post-DB workflows
			// land on the copy and not on the event's bean.
			EntityBeanObject newBean = (flowType == WorkFlowConfig.WorkFlowInvocationType.POST_DB && event.new_beanobj!=null) ? ((EntityBeanObject)event.new_beanobj.clone()) : event.new_beanobj;
			EntityBeanObject oldBean = event.old_ro_beanobj;
			// When there is no new bean, a copy of the old bean stands in for it, so the holder
			// always receives a new object.
			if(newBean == null) {
				newBean = (EntityBeanObject)event.old_ro_beanobj.clone();
			}

			// A move-to-trash delete with no old bean uses a copy of the new bean as the old one.
			if(oldBean == null && event.request.operation == EntityOperation.DELETE && DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(event.request.convenienceOperationName)  ) {
				oldBean  = (EntityBeanObject)newBean.clone();
			}
			modifyBeanforWF(oldBean, newBean, flowType, event);
			// The holder class comes from config and must have a constructor taking the entity and
			// the old and new beans.
			bindings = entityConfig.getEntityHolderClass().getConstructor(Entity.class,JSONObject.class,JSONObject.class).newInstance(event.getEntity(),oldBean,newBean);
			workFlowTransObj.entityDOHolder = bindings;
		}

		return bindings;
	}

	/**
	 * Hook for subclasses to adjust the beans before the workflow bindings are built; does nothing by default.
	 */
	protected void modifyBeanforWF(EntityBeanObject oldBean, EntityBeanObject newBean, WorkFlowInvocationType flowType, EntityEvent event) {}

	/**
	 * Creates the history object at most once per transient object and caches it. When the config
	 * names no history class, the cached value, which may be empty, is returned unchanged.
	 */
	protected Optional<WorkFlowHistory> getWorkFlowHistoryObject(WorkFlowType workFlowType, WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {

		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(event.request);

		if(!workFlowTransObj.workFlowHistory.isPresent()) {
			Class<WorkFlowHistory> workFlowHistoryClass = entityWorkFlowConfig.getWorkFlowHistoryClass();

			if(workFlowHistoryClass != null) {

				WorkFlowHistory wfHistoryObj = workFlowHistoryClass.newInstance();

				workFlowTransObj.workFlowHistory = Optional.of(wfHistoryObj);

				return Optional.of(wfHistoryObj);

			}
		}

		return workFlowTransObj.workFlowHistory;
	}

	/**
	 * Events come only from the entity's rule util and its event factory; if either is missing the
	 * result is empty and the workflow is skipped.
	 */
	protected Optional<List<WorkFlowEvent>> getWorkFlowEvents(WorkFlowType workFlowType, WorkFlowInvocationType flowType, EntityEvent event, EntityDOHolder bindings, WorkFlowConfig entityWorkFlowConfig, Optional<EntityInternalEvent> entityInternalEvent) throws Exception {

		if(WorkFlowRuleUtil.getInstance(event.getEntity().getName()).isPresent()) {
			WorkFlowEventFactory workFlowEventFactory = WorkFlowRuleUtil.getInstance(event.getEntity().getName()).get().getWorkFlowEventFactory();
			if(workFlowEventFactory != null)
				return workFlowEventFactory.getDefaultWorkFlowEventsForOperation(bindings, event.request.operation, event.request.convenienceOperationName, workFlowType, entityInternalEvent, Optional.of(event) );
		}

		return Optional.empty();
	}

	/**
	 * Records this workflow's history against the current operation info, then writes the
	 * accumulated entries straight away.
	 */
	protected void handleWorkFlowSpecificProcess(EntityEvent event, WorkFlowInvocationType flowType, WorkFlowType workFlowType, WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig entityWorkFlowConfig) throws Exception {

		WorkFlowTransientObject workFlowTransObj = getWorkFlowTransientObjFromAPIRequest(event.request);

		Optional<WorkFlowHistory> workFlowHistory = getWorkFlowHistoryObject(workFlowType, flowType, event, entityWorkFlowConfig);

		workFlowHistory.ifPresent(historyHandler->{
			historyHandler.handleHistoryForWorkFlow(workFlowExecutionIO,workFlowTransObj.currentWorkFlowOperationInfo);
			historyHandler.persistAccumulatedHistoryEntries(workFlowExecutionIO);
		});

	}

	protected void procedurePriorToAuthorizationFlows(EntityEvent event) throws Exception {}

	protected void procedureBetweenAuthAndPreDBFlows(EntityEvent event) throws Exception {}

	protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {}

	/**
	 * Runs only when the pre-DB stage created a history object. It calls getWorkFlowExecutionIO
	 * again for each pre workflow only for its side effects, which rebuild the cached bindings and
	 * operation info, and then persists the pending pre-DB history entries.
	 */
	protected void procedurePriorToPostDBFlows(EntityEvent event) throws Exception {

		WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(event.request);

		if(workFlowTransientObject.workFlowHistory.isPresent()) {

			WorkFlowConfig entityConfig = WorkFlowConfig.getEntityDefaultConf(event.getEntity().getName()).get();

			ArrayList<WorkFlowType> workFlowList = (ArrayList<WorkFlowType>) entityConfig.getPreWorkFlows();

			for(WorkFlowType workFlow : workFlowList   ) {

				Optional<WorkFlowConfig> entityWorkFlowConfigOpt = WorkFlowConfig.getWorkflowConf(event.getEntity().getName(),workFlow);

				if (entityWorkFlowConfigOpt.isPresent()) {

					WorkFlowConfig entityWorkFlowConfig = WorkFlowConfig.getWorkflowConf(event.getEntity().getName(),workFlow).get();

					// The bindings cached by this call are built with the pre-DB type, and
					// getBindings only builds when none are cached, so the post-DB flows reuse
					// these bindings.
					getWorkFlowExecutionIO(workFlow, WorkFlowInvocationType.PRE_DB, event, entityWorkFlowConfig);

					// The type passed here does not affect the result, because
					// getWorkFlowHistoryObject only reads the transient object and the history
					// class from the config.
					Optional<WorkFlowHistory> workFlowHistoryOpt = getWorkFlowHistoryObject(entityConfig.getWorkFlowType(), WorkFlowInvocationType.PRE_DB, event , entityWorkFlowConfig);

					if(workFlowHistoryOpt.isPresent()) {
						workFlowHistoryOpt.get().persistHistoryEntries(null);
					}
				}
			}
			
		}
	}

	protected void procedureTrailingToPostDBFlows(EntityEvent event) throws Exception {}

	/**
	 * A workflow runs unless the transient object marks its type as skipped for this request.
	 */
	protected boolean canExecuteWorkFlow(WorkFlowType workFlowType, WorkFlowInvocationType flowType, EntityEvent event, WorkFlowConfig entityWorkFlowConfig) throws Exception {

		WorkFlowTransientObject workFlowTransientObject = getWorkFlowTransientObjFromAPIRequest(event.request);

		return ( workFlowTransientObject.checkForSkipWorkFlow(workFlowType) ? false : true );
	}

	/**
	 * Returns false by default; subclasses may override it.
	 */
	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}

	/**
	 * Hook for subclasses to customize the workflow executor; returns it unchanged by default.
	 */
	protected WorkFlowExecutor modifyWorkFlowExecutor( WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO ) throws Exception{
		return workFlowExecutor;
	}




	/**
	 * Looks up the entity's timer action config and runs the single workflow type it gives for
	 * this stage through executeWorkFlows, with the same skipping, hooks and error handling.
	 * Nothing runs when there is no timer config.
	 */
	protected void executeTimerStageRules(WorkFlowConfig config, EntityEvent event, WorkFlowInvocationType flowType, boolean computeEntityDiff) throws SDPAPIException {
		
		Optional<ActionConfig> timerConfigOpt = ActionConfig.getActionConf(event.getEntity().getName(), ActionType.TIMER);

		if(timerConfigOpt.isPresent()) {
			TimerActionConfig timerConfig = (TimerActionConfig) timerConfigOpt.get();

			executeWorkFlows(event, flowType, Arrays.asList(timerConfig.getRulesWorkFlowType(flowType)), computeEntityDiff);			      
		}
	}

}
