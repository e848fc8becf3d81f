/*
 * Serves the notification-template API entity on top of the default entity handler. It adds two
 * convenience operations that list dollar variables, metadata telling editors which placeholders a
 * template's subject and content may use, and template-specific authorization and query scoping.
 * handleOperation sends the dollar-variable operations to a per-module WorkFlowRuleUtil and passes
 * other operations to the parent handler. getMetaInfoFor builds the subject list with
 * getAllowedVariables and derives the content list from it with
 * addContentSpecificNotificationVariables. isAuthorized, applyScopingRulesForSelectQuery and
 * applyEntityScope limit templates by role, module and licensed features, while
 * addSelectColumnsToSelectQuery keeps the type column loaded because isAuthorized reads it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state beyond what the parent keeps, so each override works only from its
 * arguments and the logged-in user context reached through APIContext and ServiceDeskUtil.
 */
public class NotificationTemplateHandler extends DefaultEntityHandler {

	/**
	 * Keys of each variable entry this class builds: NAME holds the placeholder as typed into a
	 * template and DISPLAY_NAME its localized label; ALLOWED_VARIABLES is the metadata key under
	 * which the arrays are attached.
	 */
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "display_name";
	private static final String ALLOWED_VARIABLES = "allowed_variables";

	public NotificationTemplateHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Both dollar-variable operations need input_data (code 4012 otherwise). When its JSON is
		// present, the module named in it must have a WorkFlowRuleUtil (code 4001 otherwise) and
		// the result comes from that util, but a null JSON drops through to the parent handler.
		if (apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("subject_dollar_variables") || apiRequest.convenienceOperationName.equals("content_dollar_variables"))) {
			InputData inputData = apiRequest.inputData;
			if (inputData == null) { // No I18N
				throw new SDPAPIException(4012, "input_data");
			} else {
				JSONObject inputJson = inputData.getInputJSON();
				if (inputJson != null) {
					String module = inputJson.optString("module"); // No I18N
					Optional<WorkFlowRuleUtil> workFlowRuleUtil = WorkFlowRuleUtil.getInstance(module);
					if (workFlowRuleUtil.isPresent()) {
						// When the call targets a stored template, the template is loaded first
						// and its module must match the requested one, so variables for one module
						// can't be fetched through a template of another.
						if (apiRequest.entityId != null) {
							NotificationTemplateBean obj = (NotificationTemplateBean) get(apiRequest);
							if (!module.equals(obj.getModuleName())) {
								throw new SDPAPIException(4001, "module"); // No I18N
							}
						}
						// The permission check runs after module validation and before any
						// variables are built; a util that refuses yields code 4002.
						if (!workFlowRuleUtil.get().isNotificationDollarVariableOperationAuthorized()) {
							throw new SDPAPIException(4002);
						}
						return workFlowRuleUtil.get().populateDollarVariable(apiRequest);
					} else {
						throw new SDPAPIException(4001, "module");
					}
				}
			}
		} else if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("metainfo")) {
			// Requester users are refused template metadata with code 4002; every other caller
			// continues to the parent handler like any other operation.
			if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
				throw new SDPAPIException(4002);
			}
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Starts from the parent's metadata and attaches variable lists only when the body carries
		// a for value naming a module with variables; otherwise the metadata is returned as the
		// parent built it.
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		InputData inputData = apiRequest.inputData;
		if (inputData != null) {
			JSONObject inputJson = inputData.getInputJSON();
			if (inputJson != null) {
				String forModule = inputJson.optString("for");
				JSONArray allowedVariables = getAllowedVariables(forModule);
				// An unknown or blank for value gives an empty array, which leaves both fields
				// untouched. The metadata must contain fields.content and fields.subject objects,
				// since getJSONObject throws a JSONException when a key is missing.
				if (allowedVariables.length() > 0) {
				JSONObject contentJSON = metaInfo.getJSONObject("fields").getJSONObject("content"); //No I18N
				// Content is set first and gets its own list: for change keys a copy with extra
				// variables, for release keys a separate list from the bridge, and for request and
				// BR the very same array instance that subject receives below.
				contentJSON.put(ALLOWED_VARIABLES, addContentSpecificNotificationVariables(forModule, allowedVariables));

				JSONObject subjectJSON = metaInfo.getJSONObject("fields").getJSONObject("subject"); //No I18N
				subjectJSON.put(ALLOWED_VARIABLES, allowedVariables);
				}
			}
		}
		return metaInfo;
	}

	/**
	 * Builds the placeholder list offered for a template's subject for the given module key.
	 * Request and BR share most variables, the three change keys share the change set, and the
	 * three release keys defer entirely to the bridge; any other value, blank or null gives an
	 * empty array. Keys are compared ignoring case, and labels come from the logged-in user's
	 * resource bundle.
	 */
	protected JSONArray getAllowedVariables(String forModule) throws Exception {
		JSONArray allowedVariables = new JSONArray();
		SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
		if (forModule == null || forModule.trim().equals("")) {
			return allowedVariables;
		}
		if (forModule.equalsIgnoreCase("Request") || forModule.equalsIgnoreCase("BR")) {
			String requestURL = "$RequestLink";
			String requesterMail = "$RequesterMail";
			// With HTML notifications on, the request link is offered as an anchor whose target
			// and text are both the link placeholder, so the one variable renders as a clickable
			// link.
			if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				requestURL = "<a href='$RequestLink'>$RequestLink</a>";
			}
			allowedVariables.put(new JSONObject().put(NAME, "$RequestId").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.requestid")));
			allowedVariables.put(new JSONObject().put(NAME, "$CreatedDate").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.createddate")));
			allowedVariables.put(new JSONObject().put(NAME, "$DueByDate").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate")));
			allowedVariables.put(new JSONObject().put(NAME, "$Title").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.title")));
			allowedVariables.put(new JSONObject().put(NAME, "$Description").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.desc")));
			allowedVariables.put(new JSONObject().put(NAME, "$Status").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.status")));
			allowedVariables.put(new JSONObject().put(NAME, "$Priority").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.priority")));
			allowedVariables.put(new JSONObject().put(NAME, "$Mode").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.mode")));
			allowedVariables.put(new JSONObject().put(NAME, "$Level").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.level")));
			allowedVariables.put(new JSONObject().put(NAME, "$Category").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.category")));
			allowedVariables.put(new JSONObject().put(NAME, "$SubCategory").put(DISPLAY_NAME, bnd.getString("sdp.common.subcategory")));
			allowedVariables.put(new JSONObject().put(NAME, "$Item").put(DISPLAY_NAME, bnd.getString("sdp.common.item")));
			allowedVariables.put(new JSONObject().put(NAME, "$Group").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.queue")));
			allowedVariables.put(new JSONObject().put(NAME, "$RequesterName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.reqname")));
			allowedVariables.put(new JSONObject().put(NAME, "$FirstName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.firstName")));
			allowedVariables.put(new JSONObject().put(NAME, "$LastName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.LastName")));
			allowedVariables.put(new JSONObject().put(NAME, "$MiddleName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.MiddleName")));
			allowedVariables.put(
					new JSONObject().put(NAME, requesterMail).put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail")));
			allowedVariables.put(
					new JSONObject().put(NAME, "$RequesterMobile").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile")));
			allowedVariables.put(new JSONObject().put(NAME, "$RequesterPhone").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone")));
			allowedVariables.put(
					new JSONObject().put(NAME, "$RequesterDepartment").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.department")));
			allowedVariables.put(new JSONObject().put(NAME, "$Resolution").put(DISPLAY_NAME,bnd.getString("sdp.requests.viewrequest.resolution")));
			allowedVariables.put(new JSONObject().put(NAME, "$SLAName").put(DISPLAY_NAME, bnd.getString("sdp.admin.sla.addsla.name")));
			allowedVariables.put(
					new JSONObject().put(NAME, requestURL).put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink")));
			allowedVariables.put(
					new JSONObject().put(NAME, "$ProductName").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname")));
			allowedVariables.put(new JSONObject().put(NAME, "$Technician").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.technician")));
			allowedVariables.put(new JSONObject().put(NAME, "$RequestType").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.requesttype")));
			allowedVariables.put(new JSONObject().put(NAME, "$DueResponseTime").put(DISPLAY_NAME, bnd.getString("sdp.request.details.responsetime")));
			allowedVariables.put(new JSONObject().put(NAME, "$Site").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.site")));
			allowedVariables.put(new JSONObject().put(NAME, "$siteDescription").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitedescription")));
			allowedVariables.put(new JSONObject().put(NAME, "$siteAddress").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.siteaddress")));
			allowedVariables.put(new JSONObject().put(NAME, "$siteCity").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitecity")));
			allowedVariables.put(new JSONObject().put(NAME, "$sitePostalcode").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitepostalcode")));
			allowedVariables.put(new JSONObject().put(NAME, "$OBOUserName").put(DISPLAY_NAME, bnd.getString("sdp.common.obouser")));
			// Service catalog cost variables and service additional fields are offered only for
			// Request templates, not BR, and only when the ServiceCatalog module is enabled.
			if (forModule.equalsIgnoreCase("Request") && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				allowedVariables.put(new JSONObject().put(NAME, "$TotalCost").put(DISPLAY_NAME, bnd.getString("sdp.common.totalcost")));
				allowedVariables.put(new JSONObject().put(NAME, "$ServiceCost").put(DISPLAY_NAME, bnd.getString("sdp.scatalog.servicecost")));
				allowedVariables.put(new JSONObject().put(NAME, "$ResourceSummaryWithCost").put(DISPLAY_NAME, bnd.getString("sdp.scatalog.resource.details.withcost")));
				allowedVariables.put(new JSONObject().put(NAME, "$ResourceSummaryWithoutCost").put(DISPLAY_NAME, bnd.getString("sdp.scatalog.resource.details.withoutcost")));
				// The bridge is loaded by class name through reflection each time it is needed; a
				// missing class or failed construction throws out of this method.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				HashMap<String, String> serviceUdfFields = sdpBridge.getAllServiceUDFFields(bnd.getString("sdp.common.additionalfields", new String[]{bnd.getString("common.servicecatalog")}));
				// Each service additional field is added as the bridge returns it, key as the
				// placeholder name and value as the label, with no dollar sign added here, unlike
				// addAdditionalFieldsInMetaInfo.
				for(Map.Entry<String, String> entry : serviceUdfFields.entrySet()) {
					allowedVariables.put(new JSONObject().put(NAME, entry.getKey()).put(DISPLAY_NAME,  entry.getValue()));
				}
			}		
			allowedVariables.put(new JSONObject().put(NAME, "$Urgency").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.urgency")));
			allowedVariables.put(new JSONObject().put(NAME, "$Impact").put(DISPLAY_NAME, bnd.getString("sdp.problem.impact")));
			allowedVariables.put(new JSONObject().put(NAME, "$ImpactDetails").put(DISPLAY_NAME, bnd.getString("sdp.problem.impactdetails")));
			// The CI name variable needs the Assets module enabled.
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				allowedVariables.put(new JSONObject().put(NAME, "$CIName").put(DISPLAY_NAME, bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname")));
			}			
			allowedVariables.put(new JSONObject().put(NAME, "$CreatedBy").put(DISPLAY_NAME,  bnd.getString("sdp.requests.viewrequest.createdby")));
			allowedVariables.put(new JSONObject().put(NAME, "$ITService").put(DISPLAY_NAME, bnd.getString("sdp.request.serviceaffected")));
			// Account name is offered only when ServiceDeskUtil reports MSP or SCP mode.
			if(ServiceDeskUtil.getInstance().isMSPOrSCP()) {
				allowedVariables.put(new JSONObject().put(NAME, "$AccountName").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.account")));
			}
			// BR templates get the rule name instead of additional fields; Request templates get
			// both the single-value and multi-value workorder additional fields, each prefixed
			// with a dollar sign by addAdditionalFieldsInMetaInfo.
			if (forModule.equalsIgnoreCase("BR")) {
				allowedVariables.put(new JSONObject().put(NAME, "$BusinessRuleName").put(DISPLAY_NAME, bnd.getString("sdp.admin.brule.name")));
			} else {
				addAdditionalFieldsInMetaInfo("WorkOrder_Fields", allowedVariables);
				addAdditionalFieldsInMetaInfo("WorkOrder_Multi_Fields", allowedVariables);
			}	
		} else if (forModule.equalsIgnoreCase("change") || forModule.equalsIgnoreCase("change_approval") || forModule.equalsIgnoreCase("change_status")) {
			// This set is shared by change, change_approval and change_status, so an entry added
			// here shows in the subject and content lists of all three.
			allowedVariables.put(new JSONObject().put(NAME, "$ChangeID").put(DISPLAY_NAME,  bnd.getString("sdp.change.changeId")));
			allowedVariables.put(new JSONObject().put(NAME, "$CreatedTime").put(DISPLAY_NAME,  bnd.getString("sdp.change.createdtime")));
			allowedVariables.put(new JSONObject().put(NAME, "$ScheduledStartTime").put(DISPLAY_NAME,  bnd.getString("sdp.common.scheduledstarttime")));
			allowedVariables.put(new JSONObject().put(NAME, "$ScheduledEndTime").put(DISPLAY_NAME,  bnd.getString("sdp.tasks.ScheduledEndTime")));
			allowedVariables.put(new JSONObject().put(NAME, "$CompletedTime").put(DISPLAY_NAME,  bnd.getString("sdp.change.completedtime")));
			allowedVariables.put(new JSONObject().put(NAME, "$Title").put(DISPLAY_NAME,  bnd.getString("sdp.itil.common.title")));
			allowedVariables.put(new JSONObject().put(NAME, "$Priority").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.priority")));
			allowedVariables.put(new JSONObject().put(NAME, "$Category").put(DISPLAY_NAME,  bnd.getString("sdp.requests.common.category")));
			allowedVariables.put(new JSONObject().put(NAME, "$SubCategory").put(DISPLAY_NAME,  bnd.getString("sdp.common.subcategory")));
			allowedVariables.put(new JSONObject().put(NAME, "$Item").put(DISPLAY_NAME,  bnd.getString("sdp.common.item")));
			allowedVariables.put(new JSONObject().put(NAME, "$ChangeType").put(DISPLAY_NAME,  bnd.getString("sdp.home.globalview.changetype")));
			allowedVariables.put(new JSONObject().put(NAME, "$Urgency").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.urgency")));
			allowedVariables.put(new JSONObject().put(NAME, "$Description").put(DISPLAY_NAME,  bnd.getString("sdp.common.description")));
			allowedVariables.put(new JSONObject().put(NAME, "$BackOut").put(DISPLAY_NAME,  bnd.getString("sdp.change.backout")));
			allowedVariables.put(new JSONObject().put(NAME, "$Impact").put(DISPLAY_NAME,  bnd.getString("sdp.change.impact")));
			allowedVariables.put(new JSONObject().put(NAME, "$ImpactDesc").put(DISPLAY_NAME,  bnd.getString("sdp.problem.impactdetails")));
			allowedVariables.put(new JSONObject().put(NAME, "$Site").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.site")));
			allowedVariables.put(new JSONObject().put(NAME, "$siteDescription").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitedescription")));
			allowedVariables.put(new JSONObject().put(NAME, "$siteAddress").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.siteaddress")));
			allowedVariables.put(new JSONObject().put(NAME, "$siteCity").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitecity")));
			allowedVariables.put(new JSONObject().put(NAME, "$sitePostalcode").put(DISPLAY_NAME, bnd.getString("sdp.requests.common.sitepostalcode")));
			allowedVariables.put(new JSONObject().put(NAME, "$Group").put(DISPLAY_NAME, bnd.getString("sdp.common.queue")));
			allowedVariables.put(new JSONObject().put(NAME, "$StageName").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.stage")));
			allowedVariables.put(new JSONObject().put(NAME, "$StatusName").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.status")));
			allowedVariables.put(new JSONObject().put(NAME, "$RollOut").put(DISPLAY_NAME, bnd.getString("sdp.change.rollout")));
			allowedVariables.put(new JSONObject().put(NAME, "$CheckList").put(DISPLAY_NAME, bnd.getString("sdp.change.checklist")));
			allowedVariables.put(new JSONObject().put(NAME, "$SLAName").put(DISPLAY_NAME, bnd.getString("sdp.change.sla.slaName")));
			allowedVariables.put(new JSONObject().put(NAME, "$Review").put(DISPLAY_NAME, bnd.getString("sdp.change.review")));
			// Change additional fields come after the fixed change variables, in the order of the
			// UDF table's alias rows.
			addAdditionalFieldsInMetaInfo("Change_Fields", allowedVariables);
			// The branch is entered for change_status in any case, but this test is
			// case-sensitive, so only the lowercase key adds the status comment and status setter
			// variables.
			if ("change_status".equals(forModule)) {
				allowedVariables.put(new JSONObject().put(NAME, "$StatusComments").put(DISPLAY_NAME, bnd.getString("sdp.change.statuscomments")));
				allowedVariables.put(new JSONObject().put(NAME, "$StatusSetBy").put(DISPLAY_NAME, bnd.getString("sdp.change.statussetby")));
			}
		} else if (forModule.equalsIgnoreCase("release") || forModule.equalsIgnoreCase("release_approval") || forModule.equalsIgnoreCase("release_status")) {
			// Release templates skip the local list entirely; the bridge builds it for the user
			// and module, with true passed here and false when the content list is built.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return sdpBridge.getReleaseVariables(APIContext.getLoggedInUserId(), forModule, true);
		}
		return allowedVariables;
	}

	/**
	 * Appends one entry per column alias of the additional-field table behind the logical name,
	 * resolved through MDHSettings. The placeholder is the column name with a dollar sign in front
	 * and the label is the alias, so a row with COLUMNNAME UDF_CHAR1 and ALIASNAME Cost Center
	 * yields $UDF_CHAR1 labelled Cost Center. Nothing is added when no UDF DataObject is found.
	 */
	private void addAdditionalFieldsInMetaInfo(String tableName, JSONArray allowedVariables) throws Exception {
		if (allowedVariables == null) {
			allowedVariables = new JSONArray();
		}
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName(tableName));
		if (udfDO != null) {
			Iterator udfIter = udfDO.getRows("ColumnAliases");
			while (udfIter.hasNext()) {
				Row udfRow = (Row) udfIter.next();
				String columnName = (String) udfRow.get("COLUMNNAME");
				String displayName = (String) udfRow.get("ALIASNAME");
				allowedVariables.put(new JSONObject().put(NAME, "$" + columnName).put(DISPLAY_NAME, displayName));
			}
		}
	}

	/**
	 * Derives the content placeholder list from the subject list. For change keys the subject
	 * array is copied through its JSON text, so the link, role, requester and other content-only
	 * entries never appear in the subject list attached alongside it. Release keys get a fresh
	 * bridge list, and any other key returns the given array itself.
	 */
	private JSONArray addContentSpecificNotificationVariables(String notifyFor, JSONArray allowedVariables) throws Exception {
		if (notifyFor.equalsIgnoreCase("change") || notifyFor.equalsIgnoreCase("change_approval")|| notifyFor.equalsIgnoreCase("change_status")) {
			JSONArray contentVariables = new JSONArray(allowedVariables.toString());
			SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
			String changeURL = "$ChangeLink";
			// Same anchor wrapping as the request link when HTML notifications are enabled.
			if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
				changeURL = "<a href='$ChangeLink'>$ChangeLink</a>";
			}
			contentVariables.put(new JSONObject().put(NAME, "$ReasonForChange").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.reasonforchange")));
			contentVariables.put(new JSONObject().put(NAME, changeURL).put(DISPLAY_NAME, bnd.getString("sdp.admin.notification.change.link")));
			contentVariables.put(new JSONObject().put(NAME, "$Downtime").put(DISPLAY_NAME, bnd.getString("sdp.change.downtime")));
			contentVariables.put(new JSONObject().put(NAME, "$ChangeRoles").put(DISPLAY_NAME, bnd.getString("sdp.admin.change.allchangeroles")));
			contentVariables.put(new JSONObject().put(NAME, "$change_requester.email_id").put(DISPLAY_NAME, bnd.getString("notification.change.requester.email")));
			contentVariables.put(new JSONObject().put(NAME, "$change_requester.mobile").put(DISPLAY_NAME, bnd.getString("notification.change.requester.mobile")));
			contentVariables.put(new JSONObject().put(NAME, "$change_requester.phone").put(DISPLAY_NAME, bnd.getString("notification.change.requester.phone")));
			contentVariables.put(new JSONObject().put(NAME, "$change_requester.reporting_to").put(DISPLAY_NAME, bnd.getString("notification.change.requester.manager")));
			contentVariables.put(new JSONObject().put(NAME, "$associated_requests").put(DISPLAY_NAME, bnd.getString("notification.change.associated.requests")));		
			if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				contentVariables.put(new JSONObject().put(NAME, "$Assets").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.asset")));
			}
			contentVariables.put(new JSONObject().put(NAME, "$Services").put(DISPLAY_NAME, bnd.getString("sdp.itil.common.serviceaffected")));
			// Approval variables need the exact lowercase key, while the branch above ignores
			// case; the original approver is offered only when the backup approver feature flag is
			// on.
			if ("change_approval".equals(notifyFor)) {
				contentVariables.put(new JSONObject().put(NAME, "$ApprovalLink").put(DISPLAY_NAME, bnd.getString("sdp.admin.notification.approvallink")));
				contentVariables.put(new JSONObject().put(NAME, "$ApprovalLevel").put(DISPLAY_NAME, bnd.getString("common.approvallevel")));
				contentVariables.put(new JSONObject().put(NAME, "$ApproverName").put(DISPLAY_NAME, bnd.getString("sdp.admin.notification.approvername")));
				if (FeatureConfigurator.getInstance().IS_BACKUP_APPROVER_ENABLED) {
					contentVariables.put(new JSONObject().put(NAME, "$OriginalApprover").put(DISPLAY_NAME, bnd.getString("sdp.admin.notification.originalapprover")));
				}				
			}
			// The email signature is offered for change and change_approval in any case, but not
			// for change_status.
			if (notifyFor.equalsIgnoreCase("change") || notifyFor.equalsIgnoreCase("change_approval")) {
				contentVariables.put(new JSONObject().put(NAME, "$EmailSignature").put(DISPLAY_NAME, bnd.getString("sdp.msp.notification.mailSignature")));
			}			
			return contentVariables;
		} else if (notifyFor.equalsIgnoreCase("release") || notifyFor.equalsIgnoreCase("release_approval") || notifyFor.equalsIgnoreCase("release_status")) {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			return sdpBridge.getReleaseVariables(APIContext.getLoggedInUserId(), notifyFor, false);
		}
		return allowedVariables;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		// When the caller limits the fields, type is added to that list and written back, because
		// isAuthorized reads the template type from the bean; a null or empty list is left alone.
		// The list returned by getRequiredFields is changed in place.
		List<String> requiredFields = input.getRequiredFields();
		if(requiredFields != null && requiredFields.size() > 0) {
			if(!requiredFields.contains("type")) {
				requiredFields.add("type");
				input.setFieldsRequired(requiredFields);
			}
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// System users and requests whose policy skips authorization are allowed before any parent
		// or template check runs.
		if (apiRequest.requestPolicy.skipAuthorization || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}
		// The parent's checks must pass first, so every template rule below applies only to
		// callers the parent already allows.
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)){
			return false;
		}
		// Uploads and access to a template's attachment or media sub-entities need the
		// HelpdeskConfig role, except a media GET on a request template of one of the types below
		// with the listed role combination. For example, a technician with AddReqApproval reading
		// media of an Approval_Request_Level3 template is allowed, since the pattern matches
		// levels 1 to 5.
		if (info != null && ("upload".equals(info.operationName) || (info.referringField != null && (info.referringField.getRefEntityName().equals("attachment") || info.referringField.getRefEntityName().equals("media"))))) {
			try {
				if (!ServiceDeskUtil.getInstance().isSystemUserInAPI()&&info.originalEntityOperation != null && info.originalEntityOperation.equals(EntityOperation.GET) && info.referringField.getRefEntityName().equals("media")) {
					NotificationTemplateBean nBean = (NotificationTemplateBean) eob;
					// Module and type are read from the stored NotificationContent data fetched by
					// the bean's id, and only its first row is checked.
					DataObject tempDO = NotificationFactory.getInstance().getNotificationDetails(nBean.getId());
					if (tempDO != null && tempDO.containsTable("NotificationContent")) {
						Row frstRow = tempDO.getFirstRow("NotificationContent");
						if (frstRow != null) {
							String moduleVal = frstRow.getString("MODULE");
							String notType = frstRow.getString("NOTIFICATIONTYPE");
							if (moduleVal != null && moduleVal.equalsIgnoreCase("request") && notType != null) {
								if (notType.equalsIgnoreCase("RequestReply_E-Mail") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
									return true;
								} else if (notType.equalsIgnoreCase("RecommendTemplate_E-Mail") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
									return true;
								} else if (notType.equalsIgnoreCase("RequestForward_E-Mail") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
									return true;
								} else if (notType.equalsIgnoreCase("ReqTechNotify_E-Mail") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
									return true;
								} else if (notType.matches("Approval_Request_Level[1-5]") && ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("AddReqApproval")) {
									return true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the lookup is printed and ignored, so the decision falls
				// through to the HelpdeskConfig check below instead of failing the request.
				e.printStackTrace();
			}
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
				return false;
			}
		}
		// For sub-entity access the original entity operation is judged when one is recorded,
		// rather than the operation of the request itself.
		EntityOperation operation = apiRequest.operation;
		if (info != null) {
			if (info.originalEntityOperation != null) {
				operation = info.originalEntityOperation;
			}
		}
		if (eob != null) {
			NotificationTemplateBean bean = (NotificationTemplateBean) eob;
			String notificationType = (String) bean.opt("type");
			// When type wasn't among the loaded fields the bean is marked partial and type read
			// again; if it is still null, the delete and request-module type rules below are
			// skipped.
			if (notificationType == null) {
				bean.setPartialObject(true);
				notificationType = (String) bean.opt("type");
			}
			// Only custom templates and business-rule email or SMS templates may be deleted; other
			// types are refused for every caller reaching this point, SDAdmin included. A template
			// whose type can't be read is not refused here.
			if (operation.equals(EntityOperation.DELETE) && notificationType != null && !notificationType.startsWith("custom_template") && !notificationType.startsWith("BusinessRule_EMail_") && !notificationType.startsWith("BusinessRule_SMS_")) {
				return false;
			}
			// Request templates: requesters may reach only reply templates, and users without
			// HelpdeskConfig only the five listed types, so Technician_SMS is allowed and any
			// other type refused. Both outcomes return at once, so only HelpdeskConfig holders go
			// on to the checks below.
			if (notificationType != null && "request".equalsIgnoreCase(bean.getModuleName())) {
				if ("requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserTypeFromAPIContext())) {
					return notificationType.startsWith("RequestReply_");
				} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
					ArrayList<String> allowedTemplates = new ArrayList<String>();
					allowedTemplates.add("RecommendTemplate_E-Mail");
					allowedTemplates.add("RequestReply_E-Mail");
					allowedTemplates.add("RequestForward_E-Mail");
					allowedTemplates.add("ReqTechNotify_E-Mail");
					allowedTemplates.add("Technician_SMS");
					return allowedTemplates.contains(notificationType);
				}
			}
			// Mention templates of the notes module are open to HelpdeskConfig holders without the
			// SDAdmin check below; others continue to it.
			if ("notes".equalsIgnoreCase(bean.getModuleName()) && "Request_Notes_Mention".equalsIgnoreCase(notificationType)) {
				if (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
					return true;
				}
			}
			// Non-admins are judged by the module's WorkFlowRuleUtil, and a module without one is
			// refused; SDAdmin holders, and checks made without a bean, end up allowed.
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				if (WorkFlowRuleUtil.getInstance(bean.getModuleName().toLowerCase()).isPresent()) {
					return WorkFlowRuleUtil.getInstance(bean.getModuleName().toLowerCase()).get().isNotificationTemplateAuthorized(info, definedRoles, bean, apiRequest);
				} else {
					return false;
				}
			}
			
		}		
		return true;
	}	

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// System users see every template the parent scoping leaves.
		if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return;
		}
		// Users without SDAdmin are limited to request-module templates; the condition is joined
		// with AND to any existing criteria so earlier scoping is kept.
		if (!ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin")) {
			// 0 = equal comparison
			Criteria crit = new Criteria(Column.getColumn("NotificationContent", "MODULE"), "request", QueryConstants.EQUAL, false);
			if (query.getCriteria() != null) {
				query.setCriteria(query.getCriteria().and(crit));
			} else {
				query.setCriteria(crit);
			}
		}
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject notificationTemplateDO) throws Exception {
		try {
			// The bridge is loaded before the parent update. If loading fails, the whole edit,
			// including super.updateDOForEdit, is skipped, and the exception is passed to the caller.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			super.updateDOForEdit(apiRequest, notificationTemplateDO);
			// The first NotificationContent row is read after the parent has applied the edit, so
			// the cleanup below acts on the new subject and content.
			Row notificationTemplateRow = notificationTemplateDO.getFirstRow("NotificationContent");
			String notifyType = notificationTemplateRow.getString("NOTIFICATIONTYPE"); // No I18N
			String moduleVal = notificationTemplateRow.getString("MODULE"); // No I18N
			// Cleanup applies only to request, notes and approval templates whose type is in the
			// bridge's image-supported set; other templates stay as the parent left them.
			if (moduleVal != null && ("request".equalsIgnoreCase(moduleVal) || "notes".equalsIgnoreCase(moduleVal) || "approval".equalsIgnoreCase(moduleVal))) {
				if(notifyType != null && sdpBridge.getImageSupportedNotifyTypeFromRules().contains(notifyType)){
					String subject=notificationTemplateRow.getString("SUBJECT"); // No I18N
					String content=notificationTemplateRow.getString("CONTENT"); // No I18N
					// Each newline in the subject becomes a space and each carriage return is
					// dropped, so Hello\r\nWorld becomes Hello World.
					if (subject != null) {
						subject = subject.replace("\n", " ");
						subject = subject.replace("\r", "");
					}
					// Content goes through StringUtil's notification cleanup, then both values are
					// set on the row and updateRow stores the changed row in the DataObject.
					content = StringUtil.getInstance().removeJunkInNotification(content);
					notificationTemplateRow.set("SUBJECT", subject); // No I18N
					notificationTemplateRow.set("CONTENT", content); // No I18N
					notificationTemplateDO.updateRow(notificationTemplateRow);
				}
			}

		} catch (Exception e) {
			// The exception is printed and rethrown unchanged, so callers still see the failed
			// edit.
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void applyEntityScope(SelectQuery query) {
		// Runs after the parent's scope, so its criteria are kept and extended.
		super.applyEntityScope(query);
		try {
			Criteria scopeCrit = query.getCriteria();

			// Without the ServiceCatalog module, non-system users don't see the 15 notification
			// types tied to that license, including approval levels 2 to 5 while level 1 stays
			// visible. The exclusion is joined with AND to any criteria already on the query.
			if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) { // Features restricted based on License
				ArrayList<String> catalogLicenseNotificationTypes = new ArrayList<String>(Arrays.asList("Auto_IM_RequestWaiting_Editor", "Auto_IM_RequestWaiting_Requester", "Auto_IM_RequestUpdated_Requester", "Auto_IM_RequestWaiting_Requester_EditorModified", "Auto_IM_RequestWaiting_EditorCancelled", "Auto_IM_RequestWaiting_EditorModified", "ServiceSLAUpdate_Requester_E-Mail", "DCTaskUpdate", "Auto_IM_RequestUpdated_Technician", "ServiceSLAUpdate_Technician_E-Mail",  "Approval_Request_Level2", "Approval_Request_Level3", "Approval_Request_Level4", "Approval_Request_Level5", "ApproveIfAlreadyApproved"));

				// 9 = not-in comparison
				Criteria licenseCrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), catalogLicenseNotificationTypes.toArray(), QueryConstants.NOT_IN);

				if (scopeCrit == null) {
					query.setCriteria(licenseCrit);
				} else {
					query.setCriteria(scopeCrit.and(licenseCrit));
				}
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, as this method declares no checked exceptions; the
			// query then keeps whatever criteria were set before the failure.
			e.printStackTrace();
		}
	}
}
