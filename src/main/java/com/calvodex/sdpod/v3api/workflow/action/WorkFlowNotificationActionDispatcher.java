/*
 * Runs a workflow notification action, either by queueing it as a one-time job for the job
 * scheduler or by sending it at once. On the immediate path, fireAction resolves the entity holder
 * and calls sendNotification. sendNotification clones the configured NotificationActionDetail,
 * loads its template, applies an optional external pre-hook, resolves addresses and replaces
 * dollar variables, then hands off to sendMailOrSMS. sendMailOrSMS either posts through the
 * notification API or sends mail or SMS directly. The outcome is collected in resultJSON and
 * published as actionResult.actionResultJSON. Request-scoped WorkFlowTransientObject flags are set
 * only around specific steps and cleared in finally blocks.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.stream.Collector;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification dispatcher with protected hooks that subclasses can override: jobExecutorEnum,
 * addToJobScheduler, addInputToJobInputObjectStore, isFieldValidToUpdatedProperties,
 * validateUpdatedField and getNotificationModuleName. Apart from addToJobScheduler, these do
 * nothing or return a fixed value here.
 */
@SuppressWarnings({"rawtypes","unchecked","unused"})
public class WorkFlowNotificationActionDispatcher extends AbstractActionDispatcher
{
	// Executor type given to JobQueue when the action is queued; a subclass can assign a different
	// one so its jobs run elsewhere.
	protected JobExecutorEnum jobExecutorEnum=JobExecutorEnum.MAIL_NOTIFICATION_JOB;
	// The configured action; sendNotification only ever modifies a clone of it, so this object
	// keeps its settings across runs of the same dispatcher.
	protected final NotificationActionDetail inputNotificationActionDetail;
	// Created once per dispatcher instance. sendNotification writes NOTIFICATION_RESULT_MESSAGE,
	// NOTIFICATION_ERROR_CODE, NOTIFICATION_SENT_TO, NOTIFICATION_SENT_CC and
	// notification_template into it, then assigns it to actionResult.actionResultJSON.
	protected JSONObject resultJSON=new JSONObject();
	// Set by fireAction and filled lazily by initEntityDOHolder. Dollar replacement, attachment
	// handling, getJobDataForNotification and sendMailOrSMS all read it.
	protected EntityDOHolder entityDOHolder=null;
	// A lambda bound to this instance, because replaceUpdatedPropertiesInContent reads module and
	// entityDOHolder. It must be declared above dollarReplacementFunctionMap: instance
	// initializers run in textual order, so declaring it after the map would put null into the
	// map.
	protected DollarReplacementFunction updatedPropertiedDollarReplacementFunction = (workFlowExecutionIOOptional,notificationDetail,dollarVar) -> replaceUpdatedPropertiesInContent(workFlowExecutionIOOptional,notificationDetail,dollarVar);
	// Maps each literal placeholder to the function that replaces it. HashMap gives no iteration
	// order, so the three functions run in no fixed sequence; each one only rewrites its own
	// placeholder, so the order does not change the result.
	protected HashMap<String,DollarReplacementFunction> dollarReplacementFunctionMap = new HashMap<String, DollarReplacementFunction>() {{
		put("${ProductName}",PRODUCT_NAME_DOLLAR_REPLACEMENT_FUNCTION);
		put("${RuleName}",RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION);
		put("${UpdatedProperties}",updatedPropertiedDollarReplacementFunction);
	}};
	// Constructor for configured actions. actionDetail must be a NotificationActionDetail,
	// otherwise the cast throws ClassCastException.
	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
	{
		super(workFlowExecutionIO,actionDetail);
		inputNotificationActionDetail=(NotificationActionDetail)actionDetail;
	}

	// Constructor for a notification described by script JSON. The JSON is validated strictly, so
	// a missing to, subject or content throws WorkFlowException. executeInSchedule is forced to
	// false so fireAction sends inline. actionDetail is assigned here because super received null.
	public WorkFlowNotificationActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException
	{
		super(workFlowExecutionIO,null);
		inputNotificationActionDetail=new NotificationActionDetail(module,this.getClass());
		constructNotificationDetailFromJSON(jsonFromExternalScript,inputNotificationActionDetail,true);
		inputNotificationActionDetail.setExecuteInSchedule(false);
		actionDetail=inputNotificationActionDetail;
	}
	
	// Copies to, cc, type, subject and content from the JSON onto the detail. With
	// validateInputJSON true, a missing to, subject or content throws. With false, as for pre-hook
	// results, absent keys leave those fields unchanged. The mode is assigned in both cases: with
	// no type key it becomes E_MAIL.
	private static void constructNotificationDetailFromJSON(JSONObject jsonFromExternalScript, NotificationActionDetail inputNotificationActionDetail, boolean validateInputJSON) {
		
		if(jsonFromExternalScript.has("to")) {
			inputNotificationActionDetail.setToAddress(jsonFromExternalScript.getString("to"));
		}
		else if(validateInputJSON) {
			throw new WorkFlowException("Invalid data provided for the input : \"to\" not provided for notification");
		}
		
		if(jsonFromExternalScript.has("cc")) {
			inputNotificationActionDetail.setCCAddress(jsonFromExternalScript.optString("cc"));
		}
		
		WorkFlowConfig.NotificationModeType type=WorkFlowConfig.NotificationModeType.E_MAIL;
		if(jsonFromExternalScript.has("type")) {
			type=WorkFlowConfig.NotificationModeType.getValueForString(jsonFromExternalScript.getString("type"));
		}
		inputNotificationActionDetail.notificationMode = type;
		
		if(jsonFromExternalScript.has("subject")) {
			inputNotificationActionDetail.setSubject(jsonFromExternalScript.getString("subject"));
		}
		else if(validateInputJSON){
			throw new WorkFlowException("Invalid data provided for the input : \"subject\" not provided for notification");
		}
		
		if(jsonFromExternalScript.has("content")) {
			// Only the content goes through getCleanHTML before it is stored; the subject is
			// stored as given.
			inputNotificationActionDetail.setContent(StringUtil.getInstance().getCleanHTML(jsonFromExternalScript.getString("content")));
		}
		else if(validateInputJSON){
			throw new WorkFlowException("Invalid data provided for the input : \"content\" not provided for notification");
		}
	}

	// Queues the action when executeInSchedule is true, the scheduler is running, and either there
	// is no execution IO or that IO does not ask for every job to run in the same thread. In every
	// other case the notification is sent inline on the current thread.
	@Override
	protected void fireAction(EntityDOHolder entityDOHolder) throws Exception
	{
		this.entityDOHolder=entityDOHolder;
		if(inputNotificationActionDetail.executeInSchedule && JobScheduler.isJobSchedulerRunning() && (!workFlowExecutionIO.isPresent() || ! workFlowExecutionIO.get().executeAllJobsInSameThread)) {
			addNotificationToSchedule(inputNotificationActionDetail);
		}
		else {
			// Resolves the entity holder before sending, since dollar replacement and
			// sendMailOrSMS read the new bean from it.
			initEntityDOHolder();
			List prevThreadProperties = null;
			try {
				// Under an MSP license, the thread-local account is switched for this entity. The
				// finally block restores the previous account from the first element of the
				// returned list, but only when that list is non-empty.
				if(ServiceDeskUtil.isMSPLicense()) {
					prevThreadProperties = MSPFactory.getMSPDeskUtil().handleThreadLocalForWFNotification(module, entityDOHolder);
				}
				sendNotification(inputNotificationActionDetail);
			} finally {
				if(ServiceDeskUtil.isMSPLicense()) {
					if(!prevThreadProperties.isEmpty()) {
						MSPFactory.getMSPDeskUtil().setAccountInThreadLocal((String) prevThreadProperties.get(0));
					}
				}
			}
		}
	}

	// Builds the job JSON, lets the hook add objects to a fresh object store (empty in this
	// class), then queues one job.
	protected void addNotificationToSchedule(NotificationActionDetail notificationActionDetail) throws Exception {
		JSONObject jobInputJSON=getJobDataForNotification(notificationActionDetail);
		JobInput jobInput=new JobInput(jobInputJSON);

		JobInputObjectStore jobInputObjectStore=new JobInputObjectStore();
		addInputToJobInputObjectStore(notificationActionDetail, jobInputObjectStore);

		addToJobScheduler(jobInput,jobInputObjectStore);
	}

	// Separate from addNotificationToSchedule so a subclass can change how the job is queued.
	protected void addToJobScheduler(JobInput jobInput,JobInputObjectStore jobInputObjectStore) throws Exception{
		JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore,jobExecutorEnum);
	}

	// The job carries enough to rebuild the run later. invokeClass is the runtime class, so the
	// job can recreate the same dispatcher subclass. NOTIFICATION_JSON is the serialized detail,
	// which constructNotificationActionDetailFromJSON can read back. The remaining keys hold the
	// entity id, module, workflow type and operation name.
	protected JSONObject getJobDataForNotification(NotificationActionDetail notificationActionDetail) throws Exception {
		JSONObject jobInputJSON=new JSONObject();
		jobInputJSON.put("ENTITY_ID",entityID);
		jobInputJSON.put("EXECUTOR_MODULE",module);
		jobInputJSON.put("NOTIFICATION_JSON",notificationActionDetail.toJSONObject());
		jobInputJSON.put("invokeClass",this.getClass().getCanonicalName());
		jobInputJSON.put("EXECUTE_USING_ACTION_DISPATCHER",Boolean.TRUE);
		jobInputJSON.put("workflow_type",workFlowType.name());
		jobInputJSON.put("OPERATION_TYPE",entityOperation.name());

    	JSONObject additionalInfoJSON=new JSONObject();
    	if(workFlowOperationInfo.isPresent()){
    		// toJSONObject receives a one-element set pairing the workflow type with the
    		// NOTIFICATION action type name; the result is stored under WORKFLOW_OPERATION_INFO.
    		additionalInfoJSON.put("WORKFLOW_OPERATION_INFO",workFlowOperationInfo.get().toJSONObject(new HashSet(){{
    			add(Pair.of(workFlowType,WorkFlowConfig.ActionType.NOTIFICATION.toString()));
			}}));

		}
		HashMap additionalInfo=new HashMap<>();
		additionalInfo.put("ADDITIONAL_INFO_JSON",additionalInfoJSON);

		// Serializes the holder's new and old entity objects together with the additional info map
		// and the action id. This dereferences entityDOHolder, so the holder must be non-null
		// here.
		JSONObject completeJSONObject= JSONUtil.getInstance().getCompleteJSONObject(entityDOHolder.getNewEntityObject(),null,entityDOHolder.getOldEntityObject(),additionalInfo,null,module,entityOperation.name(),notificationActionDetail.getId());

		jobInputJSON.put("JOB_SCHEDULER_DATA", completeJSONObject);
		return jobInputJSON;
	}


	// Empty hook; a subclass can put non-JSON job inputs into the object store here.
	protected void addInputToJobInputObjectStore(NotificationActionDetail notificationActionDetail,JobInputObjectStore jobInputObjectStore) throws Exception{

	}

	// Resolution order: keep an existing holder; otherwise take the bindings from the execution
	// IO. If the holder still has no new bean, the bean is loaded by entityID. A new holder is
	// then built only when the module has a default workflow config; without one, the loaded bean
	// is dropped and the holder stays as it was.
	protected void initEntityDOHolder() throws Exception {

		DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(module).getHandlerInstance();
		EntityBeanObject newBean = null;
		if(entityDOHolder == null && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().bindings != null) {
			entityDOHolder = workFlowExecutionIO.get().bindings;
		}

		if(entityDOHolder != null) {
			newBean = (EntityBeanObject) entityDOHolder.getNewEntityObject();
		}

		if (newBean == null) {
			newBean = handler.get(entityID);

			if(WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {
				// Builds the configured holder class reflectively through its (Entity, JSONObject,
				// JSONObject) constructor, passing null as the old object and the loaded bean as
				// the new one.
				entityDOHolder = WorkFlowConfig.getEntityDefaultConf(module).get().getEntityHolderClass().getConstructor(Entity.class, JSONObject.class, JSONObject.class).newInstance(Entity.getByName(module), null, newBean);
			}
		}
	}

	/**
	 * Dollar variables used in the notification subject or description
	 * are detected at runtime and replaced with their corresponding values.
	 */
	public void replaceDollarVariablesInNotificationString(NotificationActionDetail notificationActionDetail) throws Exception {

		// Global variables are replaced first. encode is true only for a non-SMS mode in a module
		// whose rule utility enables HTML notifications. Any exception here is printed and
		// swallowed, so entity variable replacement still runs.
		try {


            // Global Dollar Variables
            boolean encode = !WorkFlowConfig.NotificationModeType.SMS.equals(notificationActionDetail.notificationMode) && WorkFlowRuleUtil.getInstance(module).isPresent() && WorkFlowRuleUtil.getInstance(module).get().isHtmlEnabledForNotification();
            notificationActionDetail.setSubject(GlobalVariablesUtil.replace(notificationActionDetail.subject, false, encode));
            notificationActionDetail.setContent(GlobalVariablesUtil.replace(notificationActionDetail.content, false, encode));


        } catch(Exception e) {
            e.printStackTrace();
        }

		// The holder may still be null when this method is called directly rather than through
		// fireAction.
		if(entityDOHolder == null) {
			initEntityDOHolder();
		}

		// The module's rule utility may rewrite the detail using the holder before any placeholder
		// is replaced.
		WorkFlowRuleUtil.getInstance(module).ifPresent((workFlowRuleUtil) -> {
			workFlowRuleUtil.modifyNotificationActionDetail(
					notificationActionDetail,
					this.entityDOHolder);
		});

		EntityBeanObject newBean =  (EntityBeanObject) entityDOHolder.getNewEntityObject();

		DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName(module).getHandlerInstance();

		// Runs the product-name, rule-name and updated-properties replacements. Each receives the
		// Optional execution IO, so the rule-name and updated-properties functions do nothing
		// without it.
		dollarReplacementFunctionMap.keySet().forEach(dollarVar -> {
			dollarReplacementFunctionMap.get(dollarVar).replaceAll(workFlowExecutionIO,notificationActionDetail,dollarVar);
		});

		// Computed again after the rule utility and the replacement functions have had a chance to
		// change the detail.
		boolean encode = !WorkFlowConfig.NotificationModeType.SMS.equals(notificationActionDetail. notificationMode) && WorkFlowRuleUtil.getInstance(module).isPresent() && WorkFlowRuleUtil.getInstance(module).get().isHtmlEnabledForNotification();

		// Attachment placeholders are removed from the content before the handler replaces entity
		// variables, so the handler never sees them.
		handleEntityAttachments(notificationActionDetail, newBean);

		// The subject is never HTML-encoded; only the content follows the encode flag.
		notificationActionDetail.setSubject(handler.replaceVariables(this.entityID, notificationActionDetail.subject, newBean, false));
		notificationActionDetail.setContent(handler.replaceVariables(this.entityID, notificationActionDetail.content, newBean, encode));

	}

	// Joins the comma-split to and cc addresses into one list and counts users of type "user"
	// whose email_id is in that list. When the count equals the list size,
	// restrictedDollarVariableReplacement is set on the request's transient object. Example: to
	// "a@x,b@x" and cc "c@x" give 3 addresses; a count of 3 sets the flag, while a count of 2
	// leaves it unset. toAddress must be non-null. sendNotification clears the flag in its outer
	// finally block.
	protected void evaluateRestrictedDollarVariableReplacement(final NotificationActionDetail inputNotificationActionDetail) {
		final String toAddress = inputNotificationActionDetail.getToAddress();
		final String ccAddress = inputNotificationActionDetail.getCcAddress();
		final String[] toAddressList = toAddress.split(",");
		List addressList = new ArrayList();
		addressList.addAll(Arrays.asList(toAddressList));
		if (ccAddress != null) {
			final String[] ccAddressList = ccAddress.split(",");
			if (ccAddressList.length > 0) {
				addressList.addAll(Arrays.asList(ccAddressList));
			}
		}
		final Entity userEntity = Entity.getByName("user");
		JSONArray searchCriteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria(EntityFields.getFieldByName(userEntity, "email_id").getName(), Operation.Conditions.IS, new JSONArray(addressList));
		searchCriteria = InternalAPICallDetail.GetListAPICallBuilder.constructSearchCriteria(EntityFields.getFieldByName(userEntity, "type").getName(), Operation.Conditions.IS, "user", searchCriteria, "and", false);
		final InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName("user"), searchCriteria).setConvenienceOperation("_total_count").buildAndInvoke();
		if (apiResult.isAPICallSuccessfull()) {
			final JSONObject outputJSON = apiResult.getResultJSON();
			if (outputJSON.has("_total_count") && addressList.size() == outputJSON.getJSONObject("_total_count").optInt("users")) {
				final WorkFlowTransientObject workflowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
				workflowTransientObject.restrictedDollarVariableReplacement = Optional.of(Boolean.TRUE);
			}
		}
	}

	// Fetches a pre-hook from the module's rule utility, keyed by the template ID. When there is a
	// pre-hook, an execution IO and a default external action class, the hook fires against the
	// bindings. If the first returned operation is named NOTIFICATION (case-insensitive) and has
	// INPUT_DATA, its first element is merged into the detail without validation. Every exception
	// is logged and swallowed, and the same possibly modified object is returned.
	protected NotificationActionDetail executeExternalActionPreHook(NotificationActionDetail notificationDetail) {
		try {
			if (WorkFlowRuleUtil.getInstance(module).isPresent()) {
				notificationDetail.setExternalActionPreHook(WorkFlowRuleUtil.getInstance(module).get().getExternalActionDetailPreHookForNotification(notificationDetail, notificationDetail.notificationTemplateID));
			}
			if (notificationDetail.getExternalActionPreHook() != null && workFlowExecutionIO.isPresent()) {
				final WorkFlowExecutionIO wfIO = workFlowExecutionIO.get();
				Class<? extends ActionDispatcher> externalActionClass = wfIO.entityWorkFlowConfig.getDefaultExternalActionClass();
				if(externalActionClass != null) {
					final ExternalActionDispatcher.ExternalActionDetail externalActionDetail = notificationDetail.externalActionPreHook;
					// The hook detail is unlocked, given an empty return operation detail and the
					// notification action bean as extra info, then locked again before the
					// dispatcher receives it.
					externalActionDetail.markAsReadOnly(false).setReturnOperationDetail(new JSONObject()).includeAdditionalInfoForJSONFile("notification_action", notificationDetail.getActionAsJSONForExternalActionPreHook()).markAsReadOnly(true);
					ExternalActionDispatcher actionDispatcher = (ExternalActionDispatcher) externalActionClass.getConstructor(WorkFlowExecutionIO.class,ActionDetail.class).newInstance(wfIO,externalActionDetail);
					actionDispatcher.fire(wfIO.bindings);
					if(wfIO.getWorkFlowOperationInfo().isPresent()) {
						final WorkFlowOperationInfo wfOperationInfo = wfIO.getWorkFlowOperationInfo().get();
						// The hook's output is read from the most recently applied workflow
						// operation, which is the one just fired.
						final ActionResult result = wfOperationInfo.getRecentAppliedWorkFlowOperation().getOperationResult();
						if (result.actionResultJSON != null && result.actionResultJSON.has("operation")) {
							final JSONArray operationArr = result.actionResultJSON.getJSONArray("operation");
							if (operationArr != null) {
								final JSONObject inputOperationJSON = operationArr.getJSONObject(0);
								if (inputOperationJSON != null) {
									final String operationName = inputOperationJSON.getString("OPERATIONNAME");
									if(operationName.equalsIgnoreCase(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION.toString()) && inputOperationJSON.has("INPUT_DATA")) {
										final JSONArray inputData = inputOperationJSON.getJSONArray("INPUT_DATA");
										constructNotificationDetailFromJSON(inputData.getJSONObject(0),notificationDetail,false);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WorkFlowRuleUtil.logSevereMessage(this, "exception while executing external action pre hook for notification");
			e.printStackTrace();
		}
		return notificationDetail;
	}

	// Works on a clone because the configured detail is shared between runs. markAsReadOnly(false)
	// is needed because every setter checks the read-only flag. A failed template lookup is fatal
	// only when the action lacks a subject or content of its own. Every outcome ends in
	// resultJSON, which is assigned to actionResult.
	protected void sendNotification(NotificationActionDetail inputNotificationActionDetail) throws Exception {
        try {
            NotificationActionDetail notificationActionDetailClone=inputNotificationActionDetail.clone();
            notificationActionDetailClone.markAsReadOnly(false);
            final Long notificationTemplateID=notificationActionDetailClone.notificationTemplateID;
            final Entity notficationTemplateEntity=Entity.getByName("notification_template");
            final InternalAPICallDetail.InternalAPICallResult apiResult=InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(notficationTemplateEntity,notificationTemplateID).buildAndInvoke();
            if (!apiResult.isAPICallSuccessfull() && (notificationActionDetailClone.subject == null || notificationActionDetailClone.content == null)) {
                resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure: Content not found");
                resultJSON.put("NOTIFICATION_ERROR_CODE", 18015);
                WorkFlowRuleUtil.logSevereMessage(this, "Unable to get NotificationDO for notificationTemplateID : " + notificationTemplateID + ". Action detail : " + actionDetail);
            } else {
                final WorkFlowConfig.NotificationModeType notificationMode = notificationActionDetailClone.notificationMode;
                String notificationContentType = null;
                String notificationName = null;
                // The template bean is used only when the API returned a NotificationTemplateBean;
                // otherwise its type, name, subject and attachments are left out.
                final NotificationTemplateBean notificationTemplateBean = (apiResult.getOutputData() instanceof NotificationTemplateBean) ? (NotificationTemplateBean) apiResult.getOutputData() : null;
                if (notificationTemplateBean != null) {
                    notificationContentType = notificationTemplateBean.getNotificationType();
                    notificationName = notificationTemplateBean.getName();
                }
                resultJSON.put("notification_template", notificationName);
                notificationActionDetailClone = executeExternalActionPreHook(notificationActionDetailClone);

                // fetchValueForWorkFlow is raised only while the addresses are resolved and is
                // cleared in finally, even when resolution throws.
                final WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
                workFlowTransientObject.fetchValueForWorkFlow = Optional.of(Boolean.TRUE);
                try {
                    notificationActionDetailClone = getNotificationAddress(notificationActionDetailClone);
                } finally {
                    workFlowTransientObject.fetchValueForWorkFlow = Optional.empty();
                }

                String toAddress = notificationActionDetailClone.getToAddress();
                if (toAddress != null && !toAddress.isEmpty()) {
                    // Fall back to the template's subject and content when the action does not provide them
                    String subject = notificationActionDetailClone.subject;
                    String content = notificationActionDetailClone.content;
                    // If either subject or content is missing, both are taken from the template.
                    // Example: subject "Hi" with null content yields the template's subject and
                    // content.
                    if (notificationTemplateBean != null && (subject == null || content == null)) {
                        subject = notificationTemplateBean.getSubject();
                        content = notificationTemplateBean.getContent();
                    }
                    // Nulls become empty strings here. The replacement functions call contains on
                    // subject and content, which would throw NullPointerException on null.
                    notificationActionDetailClone.setSubject(subject == null ? "" : subject);
                    notificationActionDetailClone.setContent(content == null ? "" : content);

					final String ccAddress = notificationActionDetailClone.getCcAddress();
					// Duplicates are removed within each comma list separately; cc may be null.
					toAddress = StringUtil.getInstance().removeDuplicateString(toAddress, ",");

					final String ccAddressRess = StringUtil.getInstance().removeDuplicateString(ccAddress, ",");
					notificationActionDetailClone.setToAddress(toAddress);
                    notificationActionDetailClone.setCCAddress(ccAddressRess);

                    // The restricted flag is evaluated on the deduplicated addresses and set
                    // before dollar replacement runs.
                    evaluateRestrictedDollarVariableReplacement(notificationActionDetailClone);
                    workFlowTransientObject.fetchValueForWorkFlow = Optional.of(Boolean.TRUE);
                    try {
                        replaceDollarVariablesInNotificationString(notificationActionDetailClone);
                    } finally {
                        workFlowTransientObject.fetchValueForWorkFlow = Optional.empty();
                    }

                    // Display form only: "a@x,b@x" is stored as "a@x, b@x".
                    resultJSON.put("NOTIFICATION_SENT_TO", toAddress.replace(",", ", "));
                    boolean isNotificationSent = false;
                    String contentType = null;
                    try {
                        // The text/html content type is chosen only for e-mail with HTML enabled;
                        // otherwise contentType stays null.
                        if (notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL) {
                            resultJSON.put("NOTIFICATION_SENT_CC", (ccAddressRess != null) ? ccAddressRess.replace(",", ", ") : ccAddressRess);
                            if (WorkFlowRuleUtil.getInstance(module).isPresent() && WorkFlowRuleUtil.getInstance(module).get().isHtmlEnabledForNotification()) {
                                contentType = "text/html";
                            }
                        }
                        // Attachments apply only to e-mail. The detail's map is copied, then the
                        // template's attachments are added by id, so a template entry replaces an
                        // action entry with the same id. SMS sends an empty map.
                        HashMap<Long, String> attachmentDetail = new HashMap<>();
                        if (notificationMode == WorkFlowConfig.NotificationModeType.E_MAIL) {
                            attachmentDetail = new HashMap<Long, String>(notificationActionDetailClone.getAttachmentDetail());
                            if (notificationTemplateBean != null && notificationTemplateBean.has("attachments")) {
                                final JSONArray attachmentsJSONArr = notificationTemplateBean.getJSONArray("attachments");
                                if (attachmentsJSONArr != null) {
                                    for (int i = 0; i < attachmentsJSONArr.length(); i++) {
                                        final JSONObject attachmentsJSONObj = (JSONObject) attachmentsJSONArr.get(i);
                                        attachmentDetail.put(attachmentsJSONObj.optLong("id"), attachmentsJSONObj.optString("module"));
                                    }
                                }
                            }
                        }
                        isNotificationSent = sendMailOrSMS(entityID, notificationActionDetailClone, toAddress, ccAddressRess, contentType, notificationContentType, notificationMode, attachmentDetail);

                    } catch (ServiceDeskException sde) {
                        // A ServiceDeskException error code of -1 is replaced with the default
                        // code before it is stored.
                        if (sde.getErrorCode() == 18013) {
                            WorkFlowRuleUtil.logWarningMessage(this, "Error while sending mail. Action detail : " + actionDetail);
                        }
                        sde.printStackTrace();
                        resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure");
                        int errorCode = (sde.getErrorCode() != -1) ? sde.getErrorCode() : 18013;
                        resultJSON.put("NOTIFICATION_ERROR_CODE", errorCode);
                    }

                    // Success is recorded only when sendMailOrSMS returns true. On failure, an
                    // error code set earlier is kept rather than overwritten.
                    if (isNotificationSent) {
                        WorkFlowRuleUtil.logFineMessage(this, "Notification tables updated for " + notificationContentType + " notification. Action detail : " + actionDetail);
                        resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Success");
                    } else {
                        resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure");
                        if (!resultJSON.has("NOTIFICATION_ERROR_CODE")) {
                            resultJSON.put("NOTIFICATION_ERROR_CODE", 18013);
                        }
                    }
                } else {
                    resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure: Empty address");
                    resultJSON.put("NOTIFICATION_ERROR_CODE", 18020);
                    WorkFlowRuleUtil.logSevereMessage(this, "Unable to send notification since toAddress is empty for notification : " + notificationContentType + ". Action detail : " + actionDetail);
                    // Runs only when the action has no users and no org roles. Placeholders are
                    // scanned in order: the first name without "approvers" sets
                    // empty_email_address to FALSE and stops, and each name with "approvers"
                    // before it sets TRUE. With names ["x approvers", "y"], the flag ends FALSE;
                    // with ["x approvers"], it ends TRUE. An empty placeholder list sets nothing.
                    List<Long> placeHolderList=notificationActionDetailClone.getToPlaceHolderList();
                    if(notificationActionDetailClone.getToOrgRolesList().size() <= 0 && notificationActionDetailClone.getToUserList().size() <= 0) {
                        int placeHolderListLen = placeHolderList.size();
                        for(int i=0;i<placeHolderListLen;i++){
                            String placeHolder = ServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderList.get(i), "NAME");
                            if(!placeHolder.contains("approvers")) {
                                actionResult.additionalInfo.put("empty_email_address", Boolean.FALSE);
                                break;
                            }else {
                                actionResult.additionalInfo.put("empty_email_address", Boolean.TRUE);
                            }
                        }
                    }
                }
            }
            actionResult.actionResultJSON=resultJSON;
        } catch (Exception e) {
            resultJSON.put("NOTIFICATION_RESULT_MESSAGE", "Failure");
            if(!resultJSON.has("NOTIFICATION_ERROR_CODE")) {
                resultJSON.put("NOTIFICATION_ERROR_CODE", 18013);
            }
            WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while sending notification. Action detail : " + actionDetail);
            e.printStackTrace();
            actionResult.actionResultJSON=resultJSON;
		} finally {
			WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
			workFlowTransientObject.restrictedDollarVariableReplacement = Optional.empty();
		}
    }

	// Chooses between the notification API and direct mail or SMS. The API path returns the API's
	// result right away, so the log lines at the end are reached only on the direct path.
	// workFlowExecutionIO must be present, because get() is called on it first.
	protected boolean sendMailOrSMS(Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws ServiceDeskException, Exception {
		// The cm_base module never sends through the notification API, nor does a module whose
		// records have no notification entity (the asset family and the CIs): they mail directly.
		Boolean canSendUsingAPI = !notificationActionDetail.module.equals("cm_base") && NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild(notificationActionDetail.module) != null;
		WorkFlowConfig workFlowConfig = WorkFlowConfig.getEntityDefaultConf(workFlowExecutionIO.get().currentEntityName).orElse(null);
		String notifyEntity = null;
		Long notifyEntityId = null;
		boolean isExtendedModule = false;
		// With a workflow config, the notification is attached to a parent entity when one is
		// found, and the module is marked as extended. Otherwise it is attached to this module and
		// the new bean's id.
		if(workFlowConfig != null) {
			Optional<Pair<String,EntityBeanObject>> entityBeanObjectPair=WorkFlowRuleUtil.getParentEntityAndBean(workFlowExecutionIO.get().currentEntityName,(EntityBeanObject) workFlowExecutionIO.get().bindings.getNewEntityObject(), workFlowConfig.getEntity_for_notification_persistence(), false);
			if(entityBeanObjectPair.isPresent()) {
				notifyEntityId=entityBeanObjectPair.get().getRight().getId();
				notifyEntity=entityBeanObjectPair.get().getLeft();
				isExtendedModule = true;
			}
			else{
				notifyEntity=this.module;
				notifyEntityId=((EntityBeanObject) entityDOHolder.getNewEntityObject()).getId();
			}
		}
		// A DELETE with no API convenience operation, on a non-extended module, falls back to
		// direct sending.
		if(!isExtendedModule && workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().entityOperation==EntityOperation.DELETE && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() == null) {
			canSendUsingAPI=Boolean.FALSE;
		}
		if(canSendUsingAPI) {
			// Without a workflow config, no entity was chosen, so the name comes from
			// getNotificationModuleName.
			notifyEntity= (notifyEntity==null) ? getNotificationModuleName() : notifyEntity;
			final Entity notificationEntity=NotificationV3APIUtil.getInstance().getNotificationEntityBasedOnChild(notifyEntity);
			final NotificationTransientObject notifyTrans= NotificationV3APIUtil.getInstance(notifyEntity).getDefaultTransientForNotification(notifyEntity,notifyEntityId);
			// A fresh transient object marked as invoked from post-DB workflow goes in with the
			// notification transient. Rule execution for system mail is skipped for this send.
			final WorkFlowTransientObject workFlowTransientObject=new WorkFlowTransientObject();
			workFlowTransientObject.setInvokedFromPostDBWorkFlow(true);
			HashMap transientMap=new HashMap();
			transientMap.put("notification_transient_object",notifyTrans);
			transientMap.put("WORKFLOW_TRANSIENT_OBJECT",workFlowTransientObject);
			notifyTrans.setSkipRuleExecutionForSystemMail(Boolean.TRUE);
			return NotificationV3APIUtil.getInstance(notifyEntity).sendNotificationsUsingAPI(notificationActionDetail.subject, notificationActionDetail.content,notifyEntity,notificationActionDetail.isPublicNotification,notifyEntityId,notificationEntity,"system_notification",toAddress,contentType,ccAddress,notificationMode.getAliasName(),attachmentDetail,transientMap);
		}
		String sentMessageID=null;
		if(notificationMode==WorkFlowConfig.NotificationModeType.E_MAIL){
			// Direct e-mail passes only the attachment ids; the module names in the map are not
			// used here. The message is flagged as a system notification.
			OutgoingMail mail=new OutgoingMailBuilder().setToAddress(toAddress).setTitle(notificationActionDetail.subject).setDescription(notificationActionDetail.content).setCcAddress(ccAddress).setAttachmentIds(new ArrayList<>(attachmentDetail.keySet())).setContentType(contentType).setSystemNotification(true).build();
			sentMessageID=NotificationFactory.getInstance().sendMail(mail);
		}
		else if(notificationMode==WorkFlowConfig.NotificationModeType.SMS){
			Long userID=workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().loginUserID : ServiceDeskUtil.getInstance().getUserId();
			// The SMS action name is prefixed with the workflow type and an underscore when an
			// execution IO exists, and is the bare action type otherwise.
			String actionName = (workFlowExecutionIO.isPresent() ? workFlowExecutionIO.get().workFlowType.toString()+"_" : "") + notificationActionDetail.getActionType();
			sentMessageID= NotificationFactory.getInstance().sendSMSNotification(actionName,entityID,toAddress,notificationActionDetail.subject,notificationActionDetail.content, userID);
		}

		// Uses the same DELETE test as the API fallback above, so that case is logged as a delete
		// notification.
		if(workFlowExecutionIO.isPresent() && workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent() && workFlowExecutionIO.get().entityOperation==EntityOperation.DELETE && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() == null){
			WorkFlowRuleUtil.logInfoMessage(this,"Delete notification sent to id : "+entityID+ ". Action detail : " + actionDetail);
		} else {
			WorkFlowRuleUtil.logInfoMessage(this,"Notification sent to id : "+entityID + ". Action detail : " + actionDetail);
		}
		return true;
	}

	// Hook for the entity the API path notifies against when no workflow config exists; the
	// default is the base entity name.
	protected String getNotificationModuleName() {
		return baseEntityName;
	}

	// Holds one notification action's settings. Every setter first calls
	// checkAndThrowReadOnlyError, so a locked instance must be unlocked with markAsReadOnly(false)
	// before it is changed. Copies are made by a JSON round trip through toJSONObject and
	// constructNotificationActionDetailFromJSON.
	public static class NotificationActionDetail extends AbstractActionDetail<NotificationActionDetail>
	{
		/**
		 * May be null, in which case only the action's own subject and content can be used.
		 */
		protected Long notificationTemplateID=null;
		protected WorkFlowConfig.NotificationModeType notificationMode=WorkFlowConfig.NotificationModeType.E_MAIL;
		/**
		 * True by default, so configured actions are queued when fireAction's other conditions
		 * hold.
		 */
		protected boolean executeInSchedule=true;
		/**
		 * The six recipient lists hold Long ids after JSON loading; their getters return
		 * unmodifiable views of the same lists.
		 */
		protected List toUserList=new ArrayList();
		protected List ccUserList=new ArrayList();
		protected List toPlaceHolderList=new ArrayList();
		protected List ccPlaceHolderList=new ArrayList();
		protected List toOrgRolesList=new ArrayList();
		protected List ccOrgRolesList=new ArrayList();
		/**
		 * Attachment id mapped to the attachment's module name; added to one entry at a time
		 * through setAttachmentDetail.
		 */
		protected Map<Long,String> attachmentDetail=new HashMap<>();
		protected String toAddress;
		protected String ccAddress;
		protected String subject;
		protected String content;
		protected String notificationDisplayType=null;
		protected boolean isPublicNotification=false;
		protected ExternalActionDispatcher.ExternalActionDetail externalActionPreHook;

		public NotificationActionDetail(String baseEntityName,Class actionDispatcherClass)
		{
			super(baseEntityName,WorkFlowConfig.ActionType.NOTIFICATION,actionDispatcherClass);
			this.isPreDBAction=false;
		}
		
		/**
		 * Sets id, name, template, action entity name and mode in one read-only-checked call.
		 */
		public NotificationActionDetail setNotificationDetails(Long actionID, String actionName,String notificationActionEntityName, WorkFlowConfig.NotificationModeType notificationMode, Long notificationTemplateID)
		{
			checkAndThrowReadOnlyError();
			this.id=actionID;
			this.notificationTemplateID=notificationTemplateID;
			this.name=actionName;
			this.actionEntityName=notificationActionEntityName;
			this.notificationMode=notificationMode;
			
			return this;
		}
		
		public NotificationActionDetail setExecuteInSchedule(boolean executeInSchedule)
		{
			checkAndThrowReadOnlyError();
			this.executeInSchedule=executeInSchedule;
			return this;
		}
		
		public NotificationActionDetail setIsPublicNotification(boolean isPublicNotification)
		{
			checkAndThrowReadOnlyError();
			this.isPublicNotification=isPublicNotification;
			return this;
		}
		
		public NotificationActionDetail setNotificationDisplayType(String notificationType)
		{
			checkAndThrowReadOnlyError();
			this.notificationDisplayType=notificationType;
			return this;
		}
		
		public NotificationActionDetail setToAddress(String toAddress)
		{
			checkAndThrowReadOnlyError();
			this.toAddress=toAddress;
			return this;
		}
		
		public NotificationActionDetail setCCAddress(String ccAddress)
		{
			checkAndThrowReadOnlyError();
			this.ccAddress=ccAddress;
			return this;
		}
		
		public NotificationActionDetail setSubject(String subject)
		{
			checkAndThrowReadOnlyError();
			this.subject=subject;
			return this;
		}
		
		public NotificationActionDetail setContent(String content)
		{
			checkAndThrowReadOnlyError();
			this.content=content;
			return this;
		}
		
		public NotificationActionDetail setNotificationMode(WorkFlowConfig.NotificationModeType mode)
		{
			checkAndThrowReadOnlyError();
			this.notificationMode=mode;
			return this;
		}
		
		/**
		 * Stores the given list references; the getters wrap these same lists.
		 */
		public NotificationActionDetail setUserList(List toUserList,List ccUserList)
		{
			checkAndThrowReadOnlyError();
			this.toUserList=toUserList;
			this.ccUserList=ccUserList;
			return this;
		}
		
		public NotificationActionDetail setPlaceHolderList(List toPlaceHolderList,List ccPlaceHolderList)
		{
			checkAndThrowReadOnlyError();
			this.toPlaceHolderList=toPlaceHolderList;
			this.ccPlaceHolderList=ccPlaceHolderList;
			return this;
		}
		
		public NotificationActionDetail setOrgRolesList(List toOrgRolesList,List ccOrgRolesList)
		{
			checkAndThrowReadOnlyError();
			this.toOrgRolesList=toOrgRolesList;
			this.ccOrgRolesList=ccOrgRolesList;
			return this;
		}

		public NotificationActionDetail setExternalActionPreHook(ExternalActionDispatcher.ExternalActionDetail externalActionPreHook) {
			checkAndThrowReadOnlyError();
			this.externalActionPreHook=externalActionPreHook;
			return this;
		}

		/**
		 * A deep copy built from toJSONObject, so only fields that toJSONObject writes and the
		 * reader converts reach the copy.
		 */
		@Override
		public NotificationActionDetail clone()
		{
			return constructNotificationActionDetailFromJSON(toJSONObject(),actionDispatcherClass);
		}

		/**
		 * Walks the declared fields of this class and each superclass up to Object. Each non-final
		 * field with a present, non-null JSON key is converted by its declared type. Any
		 * conversion error is logged and that field keeps its default. Example:
		 * "toUserList":[101,"202"] gives an ArrayList of 101L and 202L, and
		 * "attachmentDetail":{"55":"m"} gives a map of 55L to "m".
		 */
		public static NotificationActionDetail constructNotificationActionDetailFromJSON(JSONObject notificationActionDetailJSON, Class actionDispatcherClass)
		{
			final String module=notificationActionDetailJSON.getString("module");
			NotificationActionDetail newNotificationDetail=new NotificationActionDetail(module,actionDispatcherClass);
			Class objectClass=newNotificationDetail.getClass();
			do{
				for(java.lang.reflect.Field field : objectClass.getDeclaredFields())
				{
					try
					{
						// Final fields, missing keys and JSONObject.NULL values are skipped, so
						// the constructor defaults stay in place.
						if(notificationActionDetailJSON.has(field.getName()) && !Modifier.isFinal(field.getModifiers()) && notificationActionDetailJSON.get(field.getName()) != null && !notificationActionDetailJSON.get(field.getName()).equals(JSONObject.NULL))
						{
							final Class fieldClass=field.getType();
							if(fieldClass.equals(JSONArray.class))
							{
								field.set(newNotificationDetail,new JSONArray(notificationActionDetailJSON.get(field.getName())));
							}
							else if(fieldClass.equals(JSONObject.class))
							{
								field.set(newNotificationDetail,new JSONObject(notificationActionDetailJSON.get(field.getName())));
							}
							else if(fieldClass.equals(List.class))
							{
								// Only a JSONArray value is read; any other value leaves the list
								// at its default.
								final Object val=notificationActionDetailJSON.get(field.getName());
								if(val instanceof JSONArray)
								{
									final ArrayList tempArr=new ArrayList();
									for(int i=0;i<((JSONArray)val).length();i++)
									{
										final Object listval=((JSONArray)val).get(i);
										final String fieldName=field.getName();
										// Entries of the six recipient lists are parsed to Long
										// through toString; entries of any other list are kept as
										// raw JSON values.
										if((fieldName.equals("toUserList")) || (fieldName.equals("ccUserList")) || (fieldName.equals("toPlaceHolderList")) || (fieldName.equals("ccPlaceHolderList")) ||(fieldName.equals("toOrgRolesList")) || (fieldName.equals("ccOrgRolesList")) )
										{
											tempArr.add(new Long(listval.toString()));
										}
										else{ tempArr.add(listval); }
									}
									field.set(newNotificationDetail,tempArr);
								}
							}
							else if(fieldClass.equals(Map.class))
                            {
                                final Object val = notificationActionDetailJSON.get(field.getName());
                                // attachmentDetail is the only Map field filled; its string keys
                                // are parsed to Long, so a non-numeric key throws
                                // NumberFormatException, which the catch does not handle.
                                if(val instanceof JSONObject && "attachmentDetail".equals(field.getName())) {
                                	final HashMap<Long,String> tempMap=new HashMap<>();
                                	for(String key : ((JSONObject) val).keySet()) {
                                		tempMap.put(new Long(key), ((JSONObject) val).optString(key));
                                	}
                                	field.set(newNotificationDetail,tempMap);
								}
                            }
							else if(fieldClass.equals(WorkFlowConfig.NotificationModeType.class))
							{
								field.set(newNotificationDetail,WorkFlowConfig.NotificationModeType.getValueForString(notificationActionDetailJSON.getString(field.getName())));
							}
							else if(fieldClass.equals(Long.class)) {
								// Accepts a number or a numeric string, for example 42 or "42"
								// becomes 42L.
								field.set(newNotificationDetail,new Long(notificationActionDetailJSON.get(field.getName()).toString()));
							}
							else if(fieldClass.equals(Class.class)) {
								// The class is loaded by name; ClassNotFoundException is logged
								// and the field keeps its default.
								field.set(newNotificationDetail, Class.forName(notificationActionDetailJSON.get(field.getName()).toString()));
							}
							else if(fieldClass.equals(WorkFlowConfig.ActionType.class)) {
								field.set(newNotificationDetail,WorkFlowConfig.ActionType.getValueForString(notificationActionDetailJSON.get(field.getName()).toString()));
							}
							else if(fieldClass.equals(ExternalActionDispatcher.ExternalActionDetail.class)){
                            	final JSONObject externalActionDetailJSON = notificationActionDetailJSON.getJSONObject(field.getName());
								field.set(newNotificationDetail,ExternalActionDispatcher.ExternalActionDetail.getExternalActionDetailFromJSON(externalActionDetailJSON));
							}
							else
							{
								// Any other type receives the raw JSON value; a type mismatch
								// throws IllegalArgumentException, which is logged and leaves the
								// default.
								field.set(newNotificationDetail,notificationActionDetailJSON.get(field.getName()));
							}
						}
					}
					catch(IllegalAccessException | IllegalArgumentException | JSONException | ClassNotFoundException e)
					{
						WorkFlowRuleUtil.logMessage(NotificationActionDetail.class.getName(), Level.SEVERE, "Exception while converting JSON to NotificationActionDetail object");
						e.printStackTrace();
					}
				}
				objectClass=objectClass.getSuperclass();
			}while(!objectClass.equals(Object.class));
			return newNotificationDetail;
		}
		
		/**
		 * Performs no read-only check itself, so it can always unlock the instance;
		 * sendNotification relies on this after cloning.
		 */
		@Override
		public NotificationActionDetail markAsReadOnly(boolean readonly)
		{
			this.readOnly=readonly;
			return this;
		}
		
		public Long getNotificationTemplateID()
		{
			return notificationTemplateID;
		}
		
		public WorkFlowConfig.NotificationModeType getNotificationMode()
		{
			return notificationMode;
		}
		
		public boolean isExecuteInSchedule()
		{
			return executeInSchedule;
		}
		
		public String getSubject()
		{
			return subject;
		}
		
		public String getContent()
		{
			return content;
		}
		
		/**
		 * Unmodifiable views: callers cannot add to them, but later setter calls replace the
		 * underlying lists.
		 */
		public List getToUserList()
		{
			return Collections.unmodifiableList(toUserList);
		}
		
		public List getCcUserList()
		{
			return Collections.unmodifiableList(ccUserList);
		}
		
		public List getToPlaceHolderList()
		{
			return Collections.unmodifiableList(toPlaceHolderList);
		}
		
		public List getCcPlaceHolderList()
		{
			return Collections.unmodifiableList(ccPlaceHolderList);
		}
		
		public List getToOrgRolesList(){
			
			return Collections.unmodifiableList(toOrgRolesList);
		}
		
		public List getCcOrgRolesList(){
			
			return Collections.unmodifiableList(ccOrgRolesList);
		}
		
		public String getToAddress()
		{
			return toAddress;
		}
		
		public String getCcAddress()
		{
			return ccAddress;
		}

		public ExternalActionDispatcher.ExternalActionDetail getExternalActionPreHook() {
			return externalActionPreHook;
		}

		/**
		 * Returns the stored wfnotificationaction record when id is set and the GET succeeds.
		 * Otherwise it builds a new bean from the in-memory lists, wrapping each id as an object.
		 * Example: toUserList [7, 9] becomes [{"id":7},{"id":9}]. Exceptions are printed and may
		 * leave null.
		 */
		public WFNotificationBean getActionAsJSONForExternalActionPreHook() {
			WFNotificationBean bean = null;
			try {
				Entity wfNotificationEntity = Entity.getByName("wfnotificationaction");
				if(id != null){
					InternalAPICallDetail.InternalAPICallResult apiResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(wfNotificationEntity,id).buildAndInvoke();
					if(apiResult.isAPICallSuccessfull()){
						bean = (WFNotificationBean) apiResult.getOutputData();
					}
				}
				if(bean == null) {
					bean = (WFNotificationBean) EntityBeanObject.getNewBeanObject(wfNotificationEntity);
					bean.setTOUsers((JSONArray) toUserList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put)));
					bean.setCCUsers((JSONArray) ccUserList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put)));
					bean.setTOPlaceholders((JSONArray) toPlaceHolderList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put)));
					bean.setCCPlaceholders((JSONArray) ccPlaceHolderList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put)));
					bean.setTOOrgRoles((JSONArray) toOrgRolesList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put)));
					bean.setCCOrgRoles((JSONArray) ccOrgRolesList.stream().map(user -> new JSONObject().put("id", user)).collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put)));
					bean.setNotificationTemplateID(this.notificationTemplateID);
					bean.setNotificationMode(this.notificationMode.getAliasName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bean;
		}

		/**
		 * Read-only view of the attachment map.
		 */
		public Map<Long, String> getAttachmentDetail() {
			return Collections.unmodifiableMap(attachmentDetail);
		}

		/**
		 * Adds one entry; a repeated id replaces the earlier module name.
		 */
		public NotificationActionDetail setAttachmentDetail(Long attachID,String module) {
			checkAndThrowReadOnlyError();
			this.attachmentDetail.put(attachID,module);
			return this;
		}
	}

	/**
	 * Replace the variable ${RuleName} with the actual rule name throughout the notification subject and content.
	 * @param workFlowExecutionIOOptional
	 * @param notificationDetail
	 * @param dollarVar
	 */
	static protected final DollarReplacementFunction<Optional<WorkFlowExecutionIO>,NotificationActionDetail,String> RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION=(workFlowExecutionIOOptional,notificationDetail,dollarVar) -> {
		// Does nothing without an execution IO or without operation info, and then the placeholder
		// stays in the text. Stack iterates from its bottom (the first pushed entry) to its top,
		// as a Vector does, so the earliest pushed RULE operation supplies the name. With no RULE
		// operation the name is empty and the placeholder is removed.
		workFlowExecutionIOOptional.ifPresent(wfExecutionIO -> {
			final boolean subjectContainsRuleName = notificationDetail.subject.contains(dollarVar);
			final boolean contentContainsRuleName = notificationDetail.content.contains(dollarVar);
			if (subjectContainsRuleName || contentContainsRuleName) {
				if (wfExecutionIO.getWorkFlowOperationInfo().isPresent()) {
					final WorkFlowOperationInfo workFlowOperationInfo = wfExecutionIO.getWorkFlowOperationInfo().get();
					final Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = workFlowOperationInfo.getOnGoingWorkFlowOperationStack();
					// The first ongoing operation of type Rule gives the rule name
					String ruleName = "";
					for (WorkFlowOperationInfo.OperationDetail operation : onGoingStack) {
						if (WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operation.getOperationType()))) {
							ruleName = operation.getOperationName();
							break;
						}
					}
					// Escapes the placeholder for use as a regex: "${RuleName}" becomes
					// \$\{RuleName\}, which matches the literal text. quoteReplacement keeps any $
					// or \ in the name literal.
					final String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
					if (subjectContainsRuleName) {
						notificationDetail.subject = notificationDetail.subject.replaceAll(regEx,Matcher.quoteReplacement(ruleName));
					}
					if (contentContainsRuleName) {
						// The content gets the HTML-encoded name; the subject gets it unencoded.
						notificationDetail.content = notificationDetail.content.replaceAll(regEx,Matcher.quoteReplacement(APIFrameworkUtil.encodeHTML(ruleName)));
					}
				}
			}
		});
	};

	/**
	 * Replace the variable ${ProductName} with the product name throughout the notification subject and content.
	 */
    static protected final DollarReplacementFunction PRODUCT_NAME_DOLLAR_REPLACEMENT_FUNCTION=(workFlowExecutionIOOptional, notificationDetail, dollarVar) -> {
		// Needs no execution IO; the product name is looked up only when the placeholder actually
		// appears.
		final boolean subjectContainsRuleName = notificationDetail.subject.contains(dollarVar);
		final boolean contentContainsRuleName = notificationDetail.content.contains(dollarVar);
		if(subjectContainsRuleName || contentContainsRuleName) {
			final String productName = SDDataManager.getInstance().getProductName();
			final String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
			if (subjectContainsRuleName) {
				notificationDetail.subject = notificationDetail.subject.replaceAll(regEx, Matcher.quoteReplacement(productName));
			}
			if (contentContainsRuleName) {
				notificationDetail.content = notificationDetail.content.replaceAll(regEx, Matcher.quoteReplacement(APIFrameworkUtil.encodeHTML(productName)));
			}
		}
    };

	// Tries the system language first, then the system user's locale, and falls back to English
	// when both are null or an exception occurs.
	protected static Locale getLocale(Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional,NotificationActionDetail notificationDetail, String dollarVar) {
		try {
			String lang = ServiceDeskUtil.getInstance().getSystemLanguage();
			Locale retLocale = ResourcesUtil.getInstance().getLocaleFromString(lang);
			if (retLocale == null) {
				retLocale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getSystemUser());
			}
			if (retLocale != null) {
				return retLocale;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
        return Locale.ENGLISH;
    }
	/**
	 * Replace the variable ${UpdatedProperties} with the changed properties of the entity throughout the notification content.
	 * @param workFlowExecutionIOOptional
	 * @param notificationDetail
	 * @param dollarVar
	 */
	protected void replaceUpdatedPropertiesInContent(Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional,NotificationActionDetail notificationDetail, String dollarVar) {
		workFlowExecutionIOOptional.ifPresent(wfExecutionIO -> {
			if(wfExecutionIO.entityOperation==EntityOperation.UPDATE) {
				try {
				    final boolean contentContainsDollarVar = notificationDetail.content.contains(dollarVar);
					final StringBuilder updatedProperties = new StringBuilder();
                    if (contentContainsDollarVar) {
						Map<String, FieldDiff> differingValues = null;
						if(wfExecutionIO.getEvent().isPresent()) {
							differingValues= wfExecutionIO.getEvent().get().differingValues;
						}
                        else if(entityDOHolder!=null){
                            differingValues=FieldDiff.getDiff((EntityBeanObject)entityDOHolder.getOldEntityObject(),(EntityBeanObject)entityDOHolder.getNewEntityObject());
                        }
						if(differingValues != null && !differingValues.isEmpty()) {
							final Entity entity = Entity.getByName(module);
							final SDResourceBundle bnd = new SDResourceBundle(getLocale(workFlowExecutionIOOptional,notificationDetail,dollarVar));
							boolean isHTMLEnabled = WorkFlowRuleUtil.getInstance(module).isPresent() ? WorkFlowRuleUtil.getInstance(module).get().isHtmlEnabledForNotification():false;
							// Starts from the mandatory user and switches to the login user's name
							// when it resolves. If the login user is the system user and differs
							// from the current user id, the current user's name is used instead.
							String loggedInUserName = ServiceDeskUtil.getMandatoryUser();
							if(workFlowExecutionIOOptional.isPresent() && workFlowExecutionIOOptional.get().loginUserID != null){
								final ServiceDeskUtil sdUtilInstance = ServiceDeskUtil.getInstance();
								final Long loginUserId = workFlowExecutionIOOptional.get().loginUserID;
								final String nameOfLoginUserID = sdUtilInstance.getUserName(loginUserId);
								if(nameOfLoginUserID != null){
									loggedInUserName = nameOfLoginUserID;
								}
								if(loginUserId.equals(sdUtilInstance.getSystemUser()) && loginUserId != sdUtilInstance.getUserId()) {
									loggedInUserName = sdUtilInstance.getUserName();
								}
							}
							// The first line names who updated the record; "<br>" separators are
							// appended whether or not HTML is enabled.
							updatedProperties.append(bnd.getString("common.updatedby")+" ").append((isHTMLEnabled ? IAMEncoder.encodeHTML(loggedInUserName):loggedInUserName)).append("<br>");
							for(String key: differingValues.keySet()) {
								// Each difference passes through the filter hook before it is
								// formatted; the default filter accepts all.
								if(isFieldValidToUpdatedProperties(entity,workFlowExecutionIOOptional,notificationDetail,updatedProperties,differingValues.get(key),bnd,isHTMLEnabled)){
									appendDifferingValuesToUpdatedProperties(entity,workFlowExecutionIOOptional,notificationDetail,updatedProperties,differingValues.get(key),bnd,isHTMLEnabled);
								}
							}
						}
						final String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
						notificationDetail.content = notificationDetail.content.replaceAll(regEx,Matcher.quoteReplacement(updatedProperties.toString()));
					}
				}
				catch (Exception e) {
					WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while replacing differing values to notification content.");
					e.printStackTrace();
				}
			}
		});

	}
	
	protected boolean isFieldValidToUpdatedProperties(Entity entity,Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional,NotificationActionDetail notificationDetail,StringBuilder updatedProperties,FieldDiff fieldDiff,SDResourceBundle bnd,boolean isHTMLEnabled) {
		return true;
	}
	
	// Resolves the field, through the dynamic UDF field when the diff has a UDF holder. Nothing is
	// appended when the field is missing, rejected by validateUpdatedField, or has no display
	// name. HTML fields, attachment references and strings longer than 50 characters on either
	// side get an "updated" line without values. Example: an old value of 30 characters and a new
	// one of 60 characters give only the "updated" line.
	protected void appendDifferingValuesToUpdatedProperties(Entity entity,Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional,NotificationActionDetail notificationDetail,StringBuilder updatedProperties,FieldDiff fieldDiff,SDResourceBundle bnd,boolean isHTMLEnabled) {
		try {

			Field field =null;
			if(fieldDiff.getUDFHolder()!=null)
			{
				field=UDFValueHandler.getDynamicField(entity.getFieldByName(fieldDiff.getUDFHolder()), fieldDiff.getFieldOrColName());
			}
			else{
				field=entity.getFieldByName(fieldDiff.getFieldOrColName());
			}

			if (field!= null && validateUpdatedField(entity,workFlowExecutionIOOptional,notificationDetail,updatedProperties,fieldDiff,field,bnd,isHTMLEnabled)){
				String displayName=field.getDisplayValue();
				if(displayName == null){
					return;
				}
				final String fieldDisplayName = "<b>" + (isHTMLEnabled ? APIFrameworkUtil.encodeHTML(displayName): displayName)+"</b>";

				if(field.isHtml())
				{
					updatedProperties.append(bnd.getString("field.updated",new String[]{fieldDisplayName})).append("<br>");
				}
				else {
					final EntityBeanObject oldBean=(EntityBeanObject)entityDOHolder.getOldEntityObject();
					final EntityBeanObject newBean=(EntityBeanObject)entityDOHolder.getNewEntityObject();
					if(!field.isCollection() && field.getFieldType()==FieldType.STRING)
					{
						final Object oldStrValue=oldBean.get(field);
						final Object newStrValue=newBean.get(field);
						// Both values must be non-null for the length rule to apply; if one side
						// is null, the full old and new values are shown.
						if(oldStrValue != null && newStrValue != null && (oldStrValue.toString().length()>50||newStrValue.toString().length()>50)){
							updatedProperties.append(bnd.getString("field.updated",new String[]{fieldDisplayName})).append("<br>");
							return;
						}
					}
					else if(field.getRefEntity()!=null && field.getRefEntity().getName().equals("attachment"))
					{
						updatedProperties.append(bnd.getString("field.updated",new String[]{fieldDisplayName})).append("<br>");
						return;
					}
					// A side missing from its bean shows the "none" text. Both sides are
					// bold-wrapped before comparison, so a line is added only when the formatted
					// values differ.
					String oldValue= "<b>" + (oldBean.has(field)? getTransformedValueForMail(entity,field,oldBean.get(field),bnd,isHTMLEnabled) : bnd.getString("common.none")) + "</b>";
					String newValue= "<b>" + (newBean.has(field) ? getTransformedValueForMail(entity,field,newBean.get(field),bnd,isHTMLEnabled) : bnd.getString("common.none")) + "</b>";
					if(!oldValue.equals(newValue)) {
						updatedProperties.append(bnd.getString("field.changed.from.to",new String[]{fieldDisplayName,oldValue,newValue})).append("<br>");
					}
				}
			}
		}
		catch (Exception e) {
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while appending differing values to notification content for field : "+fieldDiff.getFieldOrColName());
			e.printStackTrace();
		}
	}
	
	// Turns a field value into display text. Null, JSON null, an empty string or a missing field
	// give the unencoded "none" text. Reference fields use each element's name through the entity
	// transformer, joined with ", ". Non-reference string arrays are joined directly, other arrays
	// and scalars go through the transformer, and empty arrays give "none". Example:
	// [{"name":"A"},{"name":"B"}] becomes "A, B" after transforming each name. The result is
	// HTML-encoded when enabled.
	protected String getTransformedValueForMail(Entity entity,Field field,Object value,SDResourceBundle bnd,boolean isHTMLEnabled)throws Exception{
		if (value == null || value == JSONObject.NULL || field == null || value.toString().isEmpty()) {
			value=bnd.getString("common.none");
		}
		else {
			if(field.getRefEntity() != null) {
				if(field.isCollection())
				{
					final JSONArray valueArr=(JSONArray)value;
					final StringBuilder valueStrBuilder=new StringBuilder();
					if(valueArr.length()>0)
					{
						for(int i=0;i<valueArr.length();i++)
						{
							String valueStr = (String) ((JSONObject)valueArr.get(i)).opt("name");
							valueStrBuilder.append(entity.getTransformer().getTransformedValueForMail(field, valueStr));
							if(i < valueArr.length()-1)
							{
								valueStrBuilder.append(", ");
							}
						}
					}
					else{
						valueStrBuilder.append(bnd.getString("common.none"));
					}
					value=valueStrBuilder.toString();
				}
				else {
					value = (String) ((JSONObject) value).opt("name");
					value = entity.getTransformer().getTransformedValueForMail(field, value);
				}
			}
			else
			{
				if(field.isCollection())
				{
					final JSONArray valueArr=(JSONArray)value;
					if(valueArr.length()>0)
					{
						if(valueArr.get(0) instanceof String) {
							StringBuilder valueStrBuilder=new StringBuilder();
							for(int i=0;i<valueArr.length();i++)
							{
								valueStrBuilder.append((String)valueArr.get(i));
								if(i < valueArr.length()-1)
								{
									valueStrBuilder.append(", ");
								}
							}
							value=valueStrBuilder.toString();
						}
						else {
							value = entity.getTransformer().getTransformedValueForMail(field, value);
						}
					}
					else{
						value = bnd.getString("common.none");
					}
				}
				else {
					value = entity.getTransformer().getTransformedValueForMail(field, value);
				}
			}
			value = isHTMLEnabled ? APIFrameworkUtil.encodeHTML(value):value;
		}
		return String.valueOf(value);
	}
	// Hook for rejecting a resolved field; the default accepts all.
	protected boolean validateUpdatedField(Entity entity,Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional,NotificationActionDetail notificationDetail,StringBuilder updatedProperties,FieldDiff fieldDiff,Field field,SDResourceBundle bnd,boolean isHTMLEnabled) throws Exception {
			return true;
	}


	// Signature shared by the placeholder replacement functions; each mutates the notification
	// detail in place and returns nothing.
	@FunctionalInterface
	protected interface DollarReplacementFunction<T extends Optional<WorkFlowExecutionIO>,U extends NotificationActionDetail,R extends String>
	{
		public void replaceAll(T workFlowExecutionIOOptional, U notificationDetail, R dollarVar);
	}


	/**
	 * Attachment dollar variables in the notification content are removed from the
	 * content and the attachments they refer to are added to the notification.
	 */
	protected void handleEntityAttachments(NotificationActionDetail notificationActionDetail, EntityBeanObject newBean) {

		// Runs only when the module has a default workflow config listing attachment placeholders;
		// each entry supplies a name and an optional module.
		if(WorkFlowConfig.getEntityDefaultConf(module).isPresent()) {

			JSONArray attachmentDollarVarArr = WorkFlowConfig.getEntityDefaultConf(module).get().getAttachmentDollarVariables();
			WorkFlowRuleUtil ruleUtil = WorkFlowRuleUtil.getInstance(module).orElse(null);

			if((attachmentDollarVarArr != null)) {

				for (int i = 0; i < attachmentDollarVarArr.length(); i++) {

					try {
						JSONObject dollarVarJSON = attachmentDollarVarArr.getJSONObject(i);
						String dollarVar = dollarVarJSON.getString("name");

						// Each placeholder found is first removed from the content, then reduced
						// to its bare variable name for the holder lookup.
						if (notificationActionDetail.content.contains(dollarVar)) {

							String regEx = dollarVar.replaceAll("\\$\\{", "\\\\\\$\\\\\\{").replaceAll("\\}", "\\\\\\}");
							notificationActionDetail.content = notificationActionDetail.content.replaceAll(regEx, "");

							dollarVar = dollarVar.replaceAll("\\$\\{", "").replaceAll("\\}", "");
							String attModule = dollarVarJSON.optString("module");

							// && binds tighter than ||, so attachments are skipped only when an
							// execution IO exists, the operation is DELETE, and the entry's module
							// is blank or equal to this module.
							if (!workFlowExecutionIO.isPresent() || !workFlowExecutionIO.get().entityOperation.equals(EntityOperation.DELETE) || (!attModule.equals("")) && !attModule.equals(module)) {

								final Object val = entityDOHolder.getValue(new Variable(dollarVar)).getValue();

								// A BaseType array adds each bean, and a single bean is added
								// directly. Any other value makes the attachments load through a
								// list API URL taken from the rule utility.
								if (val != null && val instanceof BaseType[]) {
									for (int j = 0, valLen = ((BaseType[]) val).length; j < valLen; j++) {
										EntityBeanObject attachmentBean = (EntityBeanObject) ((BaseType[]) val)[j].getValue();
										addAttachmentsToActionDetail(notificationActionDetail,attachmentBean);
									}
								} else if (val != null && (val instanceof EntityBeanObject)) {
									addAttachmentsToActionDetail(notificationActionDetail,(EntityBeanObject) val);
								} else {
									String attachmentURL = ruleUtil.getAttachmentURLForDollarVar(dollarVar, (EntityBeanObject) entityDOHolder.getNewEntityObject());
									InternalAPICallDetail.InternalAPICallResult attachmentAPIResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(attachmentURL).buildAndInvoke();
									if (attachmentAPIResult.isAPICallSuccessfull()) {
										JSONObject[] attachmentOutputData = (JSONObject[]) attachmentAPIResult.getOutputData();
										if (attachmentOutputData != null) {

											for (int j = 0; j < attachmentOutputData.length; j++) {
												EntityBeanObject attachmentBean = (EntityBeanObject) attachmentOutputData[j];
												addAttachmentsToActionDetail(notificationActionDetail,attachmentBean);
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while handling attachments for notification");
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Marks the bean as partial and records its id with the bean's own module value.
	private void addAttachmentsToActionDetail(NotificationActionDetail notificationActionDetail,EntityBeanObject attachmentBean){
		attachmentBean.setPartialObject(true);
		notificationActionDetail.setAttachmentDetail(attachmentBean.getId(),attachmentBean.optString("module"));
	}

	public enum NotificationAddressType{
		TO,CC,BCC
	}

	// Delegates to the module's rule utility, which fills the addresses on this same object.
	// Errors are printed and swallowed, and without a rule utility the detail comes back
	// unchanged. workFlowExecutionIO must be present when a rule utility exists.
	protected NotificationActionDetail getNotificationAddress(final NotificationActionDetail notificationActionDetail) throws Exception {
		WorkFlowRuleUtil.getInstance(module).ifPresent((workFlowUtil) -> {
			try
			{
				workFlowUtil.getNotificationAddress(notificationActionDetail, entityDOHolder, workFlowExecutionIO.get());
			}
			catch (Exception ex) { ex.printStackTrace(); }
		});
		return notificationActionDetail;
	}
}
