/*
 * Builds the list of admin-settings entries that the current user may open and returns it as a
 * JSON object. getInstance hands out one cached instance. That instance is either the object
 * registered under "ADMIN_SETTINGS_UTIL", which may be a subclass, or a plain AdminSettingsUtil.
 * getAdminHomePageDetails checks roles, portal mode, build type and enabled modules, and passes
 * almost every entry through the overridable constructConfig. A subclass can therefore change the
 * shape of each entry while the visibility rules stay here. The only state kept between calls is
 * the cached instance; everything else is read fresh per request.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminSettingsUtil {
	/**
	 * Cached instance returned by getInstance; it stays null until the first call and is then
	 * reused for the life of the class.
	 */
	private static AdminSettingsUtil adminSettingsUtil;
	/**
	 * Lazily resolves the shared instance. The first call touches ServiceDeskUtil.getInstance()
	 * before asking it for the object registered under "ADMIN_SETTINGS_UTIL", and casts that
	 * object to this type, so a subclass can be substituted. If the lookup yields null, a base
	 * AdminSettingsUtil is created instead. Later calls skip all of this and return the cached
	 * field.
	 */
	public static AdminSettingsUtil getInstance() throws Exception {
		if(adminSettingsUtil == null) {
			ServiceDeskUtil.getInstance();
			adminSettingsUtil = (AdminSettingsUtil)ServiceDeskUtil.getUtilClassInstance("ADMIN_SETTINGS_UTIL", null);
			if(adminSettingsUtil == null) {
				adminSettingsUtil = new AdminSettingsUtil();
			}
		}
		return adminSettingsUtil;
	}
	/**
	 * Converts one settings entry into what goes into the result array. This base version discards
	 * the label and URL and returns only the id. For example, ("Sites",
	 * "/SetUpWizard.do?forwardTo=site", "sites") yields "sites". Because it is protected and
	 * called for nearly every entry, a subclass can override it to emit richer entries without
	 * touching any visibility rule.
	 */
	protected String constructConfig(String configName, String configUrl, String id)throws Exception {
		return id;
	}
	/**
	 * Returns {"admin_settings": [...]} when the user passes the entry gate, or {"Error":
	 * <localized no-privilege text>} otherwise. Entries are appended in code order, and each one
	 * is guarded by its own mix of roles, portal mode, build type, remote flag and module checks.
	 * Exceptions from any helper, the reflective bridge creation or the resource bundle propagate
	 * to the caller.
	 */
	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
		JSONObject adminSettingsJson = new JSONObject();
		// Every label below is resolved through this bundle, built from the current request.
		SDResourceBundle bnd = new SDResourceBundle(request);
		
		// Class name that is loaded reflectively further down whenever a bridge object is needed
		// for project-tab permission checks.
		String aeSdpBridgeImpl="com.adventnet.servicedesk.utils.AeSdpBridgeImpl";

		// SDAdmin is checked through ServiceDeskUtil's own role lookup, while every other role
		// below is read from the servlet container via request.isUserInRole.
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		// When true, this flag unlocks the asset-discovery, software, SMS and external-integration
		// entries that are otherwise hidden in multi-portal mode.
		boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
	    MDHSettings.getInstance().isMDHSetup();
	    MDHSettings.getInstance().isOrganizationAdmin();
	    // Multi-portal mode counts as on either when MDH setup is reported or when the user can
	    // reach more than one portal. For example, isMDHSetup false with 2 accessible portals
	    // still gives true, while 1 portal and no MDH setup gives false.
	    boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size()>1;
		// Each fine-grained role below is read once here and reused by the guards that follow.
		// Most of them only take effect inside the helpdesk block further down.
		boolean isSDSiteAdmin = request.isUserInRole("SDSiteAdmin");
		boolean isHelpdeskConfig = request.isUserInRole("HelpdeskConfig");
		boolean isCSIConfig = request.isUserInRole("CSIConfig");
		boolean isStatusConfig = request.isUserInRole("StatusConfig");
		boolean isLevelConfig = request.isUserInRole("LevelConfig");
		boolean isModeConfig = request.isUserInRole("ModeConfig");
		boolean isImpactConfig = request.isUserInRole("ImpactConfig");
		boolean isUrgencyConfig = request.isUserInRole("UrgencyConfig");
		boolean isPriorityConfig = request.isUserInRole("PriorityConfig");
		boolean isPriorityMatrixConfig = request.isUserInRole("PriorityMatrixConfig");
		boolean isCommonRequestConfig = request.isUserInRole("CommonRequestConfig");
		boolean isWorkLogConfig = request.isUserInRole("WorkLogConfig");
		boolean isIncidentRequestConfig = request.isUserInRole("IncidentRequestConfig");
		boolean isConfigureSpace =  request.isUserInRole("ConfigureSpace");
		boolean isSpaceAdmin = request.isUserInRole("SDSpaceAdmin");
		boolean isTaskConfig = request.isUserInRole("TaskConfig");
		boolean isIncidentBusinessRuleConfig = request.isUserInRole("IncidentBusinessRuleConfig");
		boolean isSLAConfig = request.isUserInRole("ServiceLevelAgreementConfig");
		boolean isTechnicianAutoAssignConfig = request.isUserInRole("TechnicianAutoAssignConfig");
		boolean isDataArchiveConfig = request.isUserInRole("DataArchiveConfig");
		boolean isServiceRequestConfig = request.isUserInRole("ServiceRequestConfig");
		boolean isRLCConfig = request.isUserInRole("RLCConfig");
		// An asset build hides most helpdesk, problem, change, survey and integration entries, and
		// switches some others (API settings, privacy, uemproducts) to asset-specific routes.
		boolean isAssetBuild= ServiceDeskUtil.getInstance().isAssetBuild();
		// Read once here and reused for the custom-configuration list and the custom-modules
		// entry. The custom-functions entry under SDAdmin calls isCustomModuleEnabled again
		// instead of using this value.
		boolean isCustomModuleEnabled = CustomModuleUtil.isCustomModuleEnabled();
		// Entry gate: the user must be SDAdmin, or a site admin for whom getSites returns a
		// non-empty list, or hold HelpdeskConfig or ConfigureSpace. A site admin whose site list
		// is empty falls through to the Error branch even though the role is granted.
		if( (isSDAdmin || 
				(isSDSiteAdmin && !ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()) ||
				isHelpdeskConfig ||
				isConfigureSpace)){
			// Setting ids a site admin may be permitted: 1 operating hours, 2 holidays, 3 departments, 4 queues, 6 SLA
			HashSet permittedConfigs=ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();
			// Result array. JSONArray does not remove duplicates, so an id appears twice only if
			// two guards that add it are both true. Pairs such as sms_configurations, leavetypes,
			// impact, notificationrules and uemproducts sit behind mutually exclusive conditions
			// (multi-portal versus not, asset build versus not).
			JSONArray configList = new JSONArray();

			// Multi-portal block. It is entered only in multi-portal mode, on a non-asset build,
			// and by an SDAdmin or a site admin with at least one site. The later single-portal
			// blocks add the same organization ids under !is_mdh_setup, so only one of the two
			// paths adds each of them.
			if(is_mdh_setup &&  ((isSDAdmin) || (isSDSiteAdmin &&  !(ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()))) && !isAssetBuild){
				// Instance settings are offered only to the portal owner. The repeated
				// is_mdh_setup test is already guaranteed by the enclosing block.
				if(is_mdh_setup && MDHSettings.getInstance().isPortalOwner()){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.instancesettings"),"/SetUpWizard.do?forwardTo=instancesettings","instancesettings"));	  
				}
				if(isSDAdmin && !is_mdh_setup){
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.regions"),"/app#/admin/modules/regions","regions"));
				}
				if(isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()))){
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.sites"),"/SetUpWizard.do?forwardTo=site","sites"));
				}
				// permittedConfigs is a raw HashSet, and contains(1) autoboxes to Integer. It
				// matches only if the set holds Integer values. A set of Long values would never
				// match, so only an SDAdmin would see the entry.
				if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(1))){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours"),"/app#/admin/operational-hours","operational-hours"));
				}
				if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2))){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.holidays"),"/SetUpWizard.do?forwardTo=holidays","holidays"));
				}
				// Inside this block is_mdh_setup is already true, so leave types reach every
				// SDAdmin here. The single-portal copy of this entry is added near the directory
				// entries further down.
				if (isSDAdmin && is_mdh_setup) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.leavetype"),"/SetUpWizard.do?forwardTo=leaveType","leavetypes"));
				}
				if(isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()))){
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.departments"),"/SetUpWizard.do?forwardTo=department","departments"));
				}
				// Mail server, outgoing mail, spam filter, mail parser and delimiter entries go
				// only to SDAdmin. The outgoing-mail entry reuses the mail-server label but keeps
				// its own id, so the ids stay distinct.
				if(isSDAdmin){
					if(!is_mdh_setup) {
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.orgroles"),"/SetUpWizard.do?forwardTo=orgroles","organizationalroles"));
					}
	            	configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"),"/SetUpWizard.do?forwardTo=email","mailserversettings"));
					configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"),"/EMailDef.do?mailType=outgoing&mode=view","outgoingmail"));
				   	configList.put(constructConfig(bnd.getString("sdp.admin.filter.mail"),"/FilterDef.do?mode=edit&filterName=MailFilter","spamfilter"));
				  	configList.put(constructConfig(bnd.getString("sdp.admin.email.mailparser.tooltip"),"/EMailDef.do?mailType=mailparser&mode=view","emailcommand"));
				  	configList.put(constructConfig(bnd.getString("sdp.admin.email.delimiter.tooltip"),"/EMailDef.do?mailType=delimiter&mode=view","delimiter" ));
					// Within this block is_mdh_setup is true, so the test reduces to isITHelpDesk.
					// The same expression shape recurs for the integrations further down.
					if (!is_mdh_setup || (is_mdh_setup && isITHelpDesk))
	        		configList.put(constructConfig(bnd.getString("admin.sms_conf"),"/app#/admin/sms_configurations","sms_configurations"));
				}
				// Windows domain scan is listed here only when the Assets module is off. When
				// Assets is on, the asset section adds the same id, so the two paths never both
				// fire.
				if (isSDAdmin && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isITHelpDesk){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),"/SetUpWizard.do?forwardTo=domain","windowsdomainscan"));
				}
			}
			// Single-portal SDAdmin block: the same mail entries as the multi-portal block, plus
			// organization details when AssetUtil.isRemote is false. The SMS entry here depends on
			// the build type rather than on isITHelpDesk.
			if (!is_mdh_setup && isSDAdmin) {
				if(!AssetUtil.isRemote){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.organization"),"/SetUpWizard.do?forwardTo=orgdetails","organizationdetails"));
				}
				configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"),"/SetUpWizard.do?forwardTo=email","mailserversettings"));
	        	configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.mail_server_settings"),"/EMailDef.do?mailType=outgoing&mode=view","outgoingmail"));
	        	configList.put(constructConfig(bnd.getString("sdp.admin.filter.mail"),"/FilterDef.do?mode=edit&filterName=MailFilter","spamfilter"));
	        	configList.put(constructConfig(bnd.getString("sdp.admin.email.mailparser.tooltip"),"/EMailDef.do?mailType=mailparser&mode=view","emailcommand"));
				configList.put(constructConfig(bnd.getString("sdp.admin.email.delimiter.tooltip"),"/EMailDef.do?mailType=delimiter&mode=view","delimiter" ));
				if(!isAssetBuild)
	        		configList.put(constructConfig(bnd.getString("admin.sms_conf"),"/app#/admin/sms_configurations","sms_configurations"));
			}
			// Single-portal organization entries. Unlike the multi-portal block this runs on asset
			// builds too, but it drops regions, sites and departments when AssetUtil.isRemote is
			// set.
			if(!is_mdh_setup){
				if(isSDAdmin && !AssetUtil.isRemote){
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.regions"),"/app#/admin/modules/regions","regions"));
				}
				if((isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites((Long)null,"ForHeader").isEmpty()))) && !AssetUtil.isRemote){
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.sites"),"/SetUpWizard.do?forwardTo=site","sites"));
				}
				// Operating hours and holidays follow the same site-admin permission ids as in the
				// multi-portal block but are hidden on asset builds.
				if(!isAssetBuild){
					if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(1))){
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours"),"/app#/admin/operational-hours","operational-hours"));
					}
		        	if(isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2))){
		        		configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.holidays"),"/SetUpWizard.do?forwardTo=holidays","holidays"));
		        	}
				}
				// Site admins see departments either with permission 3 or on any asset build. The
				// build flag is read again from ServiceDeskUtil here instead of using
				// isAssetBuild, which holds the same call's earlier result.
				if((isSDAdmin || (isSDSiteAdmin && (permittedConfigs.contains(3) || ServiceDeskUtil.getInstance().isAssetBuild())))  && !AssetUtil.isRemote) {
					configList.put(constructConfig(bnd.getString("sdp.gettingstarted.subhead2.organization.departments"),"/SetUpWizard.do?forwardTo=department","departments"));
				}
				if (isSDAdmin && !isAssetBuild) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.orgroles"),"/SetUpWizard.do?forwardTo=orgroles","organizationalroles"));
				}
				// HelpdeskConfig holders reach these two entries even without SDAdmin. On an asset
				// build notification rules are added here under the notification route; on other
				// builds the same id is added in the helpdesk block under a different route.
				if((isSDAdmin || (isHelpdeskConfig))){
					if(isAssetBuild){
						configList.put(constructConfig(bnd.getString("sdp.contract.printView.notifyRules"),"/SetUpWizard.do?forwardTo=notification","notificationrules"));
					}
					if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),"/SetUpWizard.do?forwardTo=domain","windowsdomainscan"));
					}
				}
			}
			// The user and technician entries share one label key and URL and differ only in id.
			// With the base constructConfig only the id reaches the output.
			if(isSDAdmin) {
				if(!AssetUtil.isRemote)
				{
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.role"),"/SetUpWizard.do?forwardTo=role","roles"));
					configList.put(constructConfig(bnd.getString("sdp.admin.additionalfields.user.leftnavtext"),"/SetUpWizard.do?forwardTo=requesterUDF","user"));
					configList.put(constructConfig(bnd.getString("sdp.admin.additionalfields.user.leftnavtext"),"/SetUpWizard.do?forwardTo=requesterUDF","technician"));
				}
				// The custom-functions entry appears only when custom modules are on and at least
				// one module has pre/post hooks enabled. An empty hook list hides it.
				if(CustomModuleUtil.isCustomModuleEnabled() && !CustomModuleUtil.getModulesWithPrePostHooksEnabled().isEmpty())
					configList.put(constructConfig(bnd.getString("custom.customModule"),"/app#/admin/custom-functions/cmcf/custom-actions","cmcf"));
			}
			// Requesters and technicians use the same site-admin test as the entry gate, so any
			// site admin who got this far sees them.
			if (isSDAdmin || (isSDSiteAdmin && !(ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty()))) {
	            configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.requester"),"/SetUpWizard.do?forwardTo=requester","requesters"));
	            configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.technician"),"/SetUpWizard.do?forwardTo=technician","technicians"));
			}
			// Queues and group roles go to SDAdmin or to site admins holding permission 4, never
			// on an asset build.
			if ((isSDAdmin || (isSDSiteAdmin && (permittedConfigs.contains(4)))) && !isAssetBuild) {
				configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.queues"),"/SetUpWizard.do?forwardTo=queues","supportgroups"));
				configList.put(constructConfig(bnd.getString("grouprole.pl"),"/app#/admin/modules/group-roles","group-roles"));
			}
			if(isSDAdmin){
				if(!isAssetBuild)
					configList.put(constructConfig(bnd.getString("sdp.admin.group.user"),"/app#/admin/modules/usergroups","usergroups"));
				// Active Directory, LDAP and SAML are offered only to SDAdmin, and only when
				// neither ServiceDeskUtil.isIT360 nor multi-portal mode is set.
				if (!ServiceDeskUtil.isIT360 && !is_mdh_setup) {
	            	configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.activedirectory"), "/SetUpWizard.do?forwardTo=activeDirectory","activedirectory"));
			  		configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.users.LDAP"),"/SetUpWizard.do?forwardTo=LDAP","ldap"));
		  			configList.put(constructConfig(bnd.getString("saml.title"),"/SetUpWizard.do?forwardTo=Saml","saml"));
				}
				if (!is_mdh_setup && !isAssetBuild) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.leavetype"), "/SetUpWizard.do?forwardTo=leaveType","leavetypes"));
				}
			}
			// This entry depends only on the TechnicianAutoAssignConfig role and the build type.
			// Any user who passed the entry gate and holds that role sees it, even without
			// SDAdmin.
			if(!isAssetBuild && isTechnicianAutoAssignConfig){
				configList.put(constructConfig(bnd.getString("sdp.admin.techautoassign"),"/app#/admin/technicianautoassign","technicianautoassign"));
			}

			// Helpdesk block, for SDAdmin or HelpdeskConfig on non-asset builds. Most entries
			// inside also need their own fine-grained role. For example, an SDAdmin without
			// CSIConfig does not get "category". Notification rules, checklists and announcement
			// types need only the block condition.
			if((isSDAdmin || (isHelpdeskConfig)) && !isAssetBuild) {
				if(isCSIConfig)
		  			configList.put(constructConfig(bnd.getString("sdp.reportcols.mod1.categoryname"),"/app#/admin/modules/category","category"));
				if(isStatusConfig)
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.item.status"),"/app#/admin/modules/status","status"));
				if(isLevelConfig)
					configList.put(constructConfig(bnd.getString("sdp.reportcols.mod1.levelname"),"/app#/admin/modules/level","level"));
				if(isModeConfig)
					configList.put(constructConfig(bnd.getString("sdp.requests.common.mode"),"/app#/admin/modules/mode","mode"));
				if(isImpactConfig) 
					configList.put(constructConfig(bnd.getString("sdp.problem.impact"),"/app#/admin/modules/impact","impact"));
				if(isUrgencyConfig)
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.urgency"),"/app#/admin/modules/urgency", "urgency"));
				if(isPriorityConfig)
					configList.put(constructConfig(bnd.getString("sdp.itil.common.priority"),"/app#/admin/modules/priority", "priority"));
				if(isPriorityMatrixConfig)
					configList.put(constructConfig(bnd.getString("sdp.admin.prioritymatrix.prioritymatrix"),"/app#/admin/modules/prioritymatrix", "prioritymatrix"));
				if (isCommonRequestConfig)
					configList.put(constructConfig(bnd.getString("sdp.requests.common.requesttype"),"/app#/admin/modules/requesttype", "requesttype"));
				if(isWorkLogConfig)
					configList.put(constructConfig(bnd.getString("sdp.requests.common.worklogtype"),"/app#/admin/modules/worklogtypes", "worklogtypes"));
                // TaskConfig unlocks six task entries at once: types, templates, closing rules,
                // custom triggers, additional fields and the task custom-function entry "tcf".
                if(isTaskConfig){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.task.tasktypes"),"/app#/admin/modules/tasktypes", "tasktypes"));
					configList.put(constructConfig(bnd.getString("sdp.admin.tasktemplate"),"/app#/admin/task-templates", "task-templates"));
					configList.put(constructConfig(bnd.getString("sdp.admin.taskclosingrules"),"/app#/admin/modules/taskclosingrules", "taskclosingrules"));
					configList.put(constructConfig(bnd.getString("sdp.admin.task.customtrigger"),"/SetUpWizard.do?forwardTo=taskautoaction","taskcustomtriggers"));
					configList.put(constructConfig(bnd.getString("admin.taskconf.udf"),"/app#/admin/additional-fields/task", "task"));
					configList.put(constructConfig(bnd.getString("dre.task.title"),"/app#/admin/custom-functions/tcf/custom-actions", "tcf"));
				}
				if(isWorkLogConfig)
					configList.put(constructConfig(bnd.getString("sdp.admin.leftnav.WorkLogAdditionalFields"),"/app#/admin/additional-fields/worklog","worklog"));
				configList.put(constructConfig(bnd.getString("sdp.contract.printView.notifyRules"),"/SetUpWizard.do?forwardTo=notDefconfig","notificationrules"));
				configList.put(constructConfig(bnd.getString("sdp.header.checklist"),"/app#/admin/checklists","checklists"));
				configList.put(constructConfig(bnd.getString("announcement.type"),"/app#/admin/modules/announcement-types","announcement-types"));
				if (isIncidentRequestConfig) {
					configList.put(constructConfig(bnd.getString("common.incident.template"),"/app#/admin/incident-templates","incident-templates"));
					configList.put(constructConfig(bnd.getString("sdp.overview.requestMgmt.fieldAndFormRules.title"),"/app#/admin/fafr-incident-templates","fafr-incident-templates"));
	          		configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.requestcustomfields"),"/SetUpWizard.do?forwardTo=reqUDF","incidentadditionalfields"));
				}
				if (isCommonRequestConfig) {
					configList.put(constructConfig(bnd.getString("sdp.request.closurecode"),"/app#/admin/modules/requestclosurecode","requestclosurecode"));
	            	configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.closerequestrule"),"/SetUpWizard.do?forwardTo=closerequestfilter","requestclosingrules"));
				}
				if (isCommonRequestConfig ){
					configList.put(constructConfig(bnd.getString("sdp.admin.resolutiontemplate"),"/SetUpWizard.do?forwardTo=ResolutionTemplate","resolutiontemplate"));
					configList.put(constructConfig(bnd.getString("sdp.admin.replytemplate"),"/SetUpWizard.do?forwardTo=ReplyTemplate","replytemplate"));
				}
				// The legacy service categories route is used only while the ServiceCatalog module
				// is off. When it is on, the service-catalog section further down adds
				// "servicecategorylist" instead.
				if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && isServiceRequestConfig) {
	          		configList.put(constructConfig(bnd.getString("sdp.itil.common.service.categories.it"),"/SetUpWizard.do?forwardTo=service","servicecategories"));	
				}
				if (isCommonRequestConfig) {
					configList.put(constructConfig(bnd.getString("sdp.request.externalaction"),"/SetUpWizard.do?forwardTo=externalMenuAction","requestcustommenu"));
					configList.put(constructConfig(bnd.getString("sdp.request.externalaction.autoaction"),"/app#/admin/modules/customtriggers","customtriggers"));
					configList.put(constructConfig(bnd.getString("request.timer.action"),"/app#/admin/modules/request_timer","request_timer"));
				}
				// These ten ids are appended as bare strings without going through
				// constructConfig. An overriding constructConfig therefore never shapes them, and
				// they carry no label or URL.
				if(isHelpdeskConfig){
					configList.put("notecustomtriggers");
					configList.put("notebusinessrules");	
					configList.put("notificationcustomtriggers");	
					configList.put("notificationbusinessrules");	
					configList.put("approvallevelcustomtriggers");	
					configList.put("approvalcustomtriggers");
					configList.put("ntcf");
					configList.put("ncf");
					configList.put("alcf");
					configList.put("acf");
				}
				if(isHelpdeskConfig){
					configList.put(constructConfig(bnd.getString("dre.request.title"),"/app#/admin/custom-functions/rcf/custom-actions", "rcf"));
					configList.put(constructConfig(bnd.getString("dre.global.functions"),"/app#/admin/custom-functions/gff/global-functions", "gff"));
				}
				// Chat settings and custom-module rule entries are shown only to SDAdmin. The
				// current user id is read once so the predicate below can compare draft ownership.
				if(isSDAdmin){
					configList.put(constructConfig(bnd.getString("chat.settings"),"/app#/admin/chats/settings", "chats"));
					Long userId = ServiceDeskUtil.getInstance().getUserId();
					// Keeps web-tab custom modules that have a permission set and are either
					// active and not drafts, or drafts created by the current user. For example,
					// an active non-draft module with a permission passes, while another user's
					// draft is skipped.
					Predicate<SDModuleDetail> predicate = (m) -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB &&
							((m.isActive() && !m.isDraft()) || (m.isDraft() && m.getCreatedBy().equals(userId))) &&
							m.getModulePermission() != null;
					List<SDModuleDetail> moduleList = CustomModuleUtil.getModuleListByPredicate(predicate);
					// The rule-config checks run per module. One entry is appended for each module
					// with business rules (or custom triggers) enabled, so with two such modules
					// "cmbusinessrules" appears twice.
					for(SDModuleDetail module : moduleList){
						boolean isBREnabled = CustomModuleUtil.isCustomModuleRuleConfigEnabled(module.getName(), "BUSINESS_RULES");
						if(isBREnabled) configList.put("cmbusinessrules");
						boolean isCTEnabled = CustomModuleUtil.isCustomModuleRuleConfigEnabled(module.getName(), "CUSTOM_TRIGGER");
						if(isCTEnabled) configList.put("cmcustomtriggers");
					}
				}
				if(isRLCConfig)
					configList.put(constructConfig(bnd.getString("admin.rlc"),"/app#/admin/rlc", "rlc"));
				// Business rules need IncidentBusinessRuleConfig on top of the enclosing block's
				// condition, which already requires SDAdmin or HelpdeskConfig.
				if((isSDAdmin || (isHelpdeskConfig)) &&  isIncidentBusinessRuleConfig) {
		   			configList.put(constructConfig(bnd.getString("sdp.admin.rule.addrule.rules"),"/app#/admin/modules/businessrules","businessrules"));
				}
				// SLA entries need ServiceLevelAgreementConfig. Because this test sits inside the
				// helpdesk block, that block's SDAdmin-or-HelpdeskConfig condition applies first.
				if((isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(6)) || (isHelpdeskConfig)) && isSLAConfig) {
	      			configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),"/SetUpWizard.do?forwardTo=sla","servicelevelagreements"));
				}
			}
			// Each custom configuration becomes one entry. The label comes from the display
			// singular name, the route is built from the API plural name, and the id is the module
			// name. For example, a module whose API plural name is "assets_x" routes to
			// "/app#/admin/modules/assets_x". Space admins are admitted here as well.
			if (isCustomModuleEnabled && (isSDAdmin || isSDSiteAdmin || isHelpdeskConfig || isSpaceAdmin)) {
				List<SDModuleDetail> moduleDetails = CustomModuleUtil.getCustomConfigurations();
				for(SDModuleDetail module: moduleDetails){
					configList.put(constructConfig(module.getDisplaySingularName(),"/app#/admin/modules/"+module.getApiPluralName(),module.getName()));
				}
			}
			// Space entries need ConfigureSpace and a non-asset build. They also require the
			// helpdesk's portal short name to equal "facility", ignoring case, and the Space
			// module to be enabled.
			if(!isAssetBuild && isConfigureSpace ){
				if("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isModuleEnabled("Space")){
					configList.put(constructConfig(bnd.getString("campus.templates"),"/app#/admin/space-templates/campus","campus"));
					configList.put(constructConfig(bnd.getString("structure.templates"),"/app#/admin/space-templates/structure","structure"));
					configList.put(constructConfig(bnd.getString("floor.templates"),"/app#/admin/space-templates/floor","floor"));
					configList.put(constructConfig(bnd.getString("room.templates"),"/app#/admin/space-templates/room","room"));
					configList.put(constructConfig(bnd.getString("space.amenities"),"/app#/admin/modules/space-amenities","space-amenities"));
					configList.put(constructConfig(bnd.getString("space.criticalities"),"/app#/admin/modules/space-criticalities","space-criticalities"));
					configList.put(constructConfig(bnd.getString("room.layouts"),"/app#/admin/modules/room-layouts","room-layouts"));
					configList.put(constructConfig(bnd.getString("space.status"),"/app#/admin/modules/space-statuses","space-statuses"));
					configList.put(constructConfig(bnd.getString("space.units"),"/app#/admin/modules/space-units","space-units"));
					configList.put(constructConfig(bnd.getString("space.additional.fields"),"/app#/admin/additional-fields/space","space"));

					configList.put(constructConfig(bnd.getString("facility.service.templates"),"/app#/admin/space-templates/facility-service-templates","facility-service-templates"));
					configList.put(constructConfig(bnd.getString("facility.service.additional.fields"),"/app#/admin/additional-fields/facility-service","facility-service"));

				}
			}
			// Everything in this block is skipped on asset builds. That includes problem, change,
			// release, service catalog and project entries.
			if(!isAssetBuild){ 	// not shown for AssetBuild
				// The bridge is created reflectively from the class name above. If that class
				// cannot be loaded or instantiated, the exception propagates and no JSON is
				// returned. This instance is used only for the project-tab checks in this block.
				AeSdpBridgeInterface sdpBridge =  (AeSdpBridgeInterface)Class.forName(aeSdpBridgeImpl).newInstance();
				// The outer test lets in an SDAdmin when either Problem or Change is enabled. The
				// inner tests then add only the entries for whichever modules are actually on.
				if(isSDAdmin && (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))) {
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
						configList.put(constructConfig(bnd.getString("sdp.admin.problemcustomfields.title"),"/app#/admin/additional-fields/problem","problemadditionalfields"));
						configList.put(constructConfig(bnd.getString("admin.problemconf.templates"),"/app#/admin/problem-templates","problem-templates"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.probclosefield"),"/SetUpWizard.do?forwardTo=problemmanclose","problemclosurerules"));
						configList.put(constructConfig(bnd.getString("common.newproblem")+" "+bnd.getString("dre.custom.function"),"/app#/admin/custom-functions/pbcf/custom-actions", "pbcf"));
						configList.put(constructConfig(bnd.getString("common.newproblem")+" "+bnd.getString("sdp.request.externalaction.autoaction"),"/app#/admin/modules/problemcustomtriggers","problemcustomtriggers"));
					}
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.changetype"),"/SetUpWizard.do?forwardTo=changetype","changetypes"));
						configList.put(constructConfig(bnd.getString("sdp.admin.change.risk"),"/SetUpWizard.do?forwardTo=risk","risk"));
						configList.put(constructConfig(bnd.getString("sdp.admin.reasonforchange"),"/SetUpWizard.do?forwardTo=reasonforchange","reasonforchange"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.cab"),"/SetUpWizard.do?forwardTo=cab","changeadvisoryboardcab"));
						configList.put(constructConfig(bnd.getString("sdp.admin.change.changeroles"),"/SetUpWizard.do?forwardTo=changeroles","changeroles"));
						configList.put(constructConfig(bnd.getString("sdp.admin.change.changestage"),"/SetUpWizard.do?forwardTo=changestage","changestage"));
						configList.put(constructConfig(bnd.getString("sdp.admin.change.stageandstatus"),"/SetUpWizard.do?forwardTo=stageandstatus","stageandstatus"));
						configList.put(constructConfig(bnd.getString("sdp.admin.changeworkflow"),"/app#/admin/modules/cwf","cwf"));
						configList.put(constructConfig(bnd.getString("sdp.admin.changecustomfields.title"),"/SetUpWizard.do?forwardTo=changeudf","changeadditionalfields"));
						configList.put(constructConfig(bnd.getString("sdp.admin.changetemplate"),"/SetUpWizard.do?forwardTo=changetemplate","changetemplate"));
						configList.put(constructConfig(bnd.getString("sdp.admin.change.changeclosurecode"),"/SetUpWizard.do?forwardTo=changeclosurecode","changeclosurecode"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.changeclosefield"),"/SetUpWizard.do?forwardTo=changemanclose","changeclosurerules"));		
						configList.put(constructConfig(bnd.getString("sdp.change.sla.admin.lbl"),"/SetUpWizard.do?forwardTo=changeslalistview","changesla"));
						configList.put(constructConfig(bnd.getString("sdp.admin.change.customtrigger"),"/SetUpWizard.do?forwardTo=changeautoaction","changecustomtriggers"));
						configList.put(constructConfig(bnd.getString("dre.change.title"),"/app#/admin/custom-functions/ccf/custom-actions", "ccf"));
						configList.put(constructConfig(bnd.getString("admin.change.configuration"),"/SetUpWizard.do?forwardTo=changeconfiguration","changeconfiguration"));
					}
				}
				// Release entries are tied to the ChangeModule flag; there is no separate
				// release-module check.
				if(isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
					configList.put(constructConfig(bnd.getString("admin.releaseconf.stageandstatus"),"/app#/admin/modules/release-stages","release-stages"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.udf"),"/app#/admin/additional-fields/release","release"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.roles"),"/app#/admin/modules/release-roles","release-roles"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.downtime_type"),"/app#/admin/modules/release-downtimetypes","release-downtimetypes"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.template"),"/app#/admin/release-templates","release-templates"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.workflow"),"/app#/admin/modules/rwf","rwf"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.closurecode"),"/app#/admin/modules/release-closurecodes","release-closurecodes"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.closurerule"),"/app#/admin/modules/release-closurerule","release-closurerule"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.customfunction"),"/app#/admin/custom-functions/relcf/custom-actions", "relcf"));
					configList.put(constructConfig(bnd.getString("admin.releaseconf.customtrigger"),"/app#/admin/modules/releasecustomtriggers","releasecustomtriggers"));
					
				}
				// ServiceRequestConfig together with an enabled ServiceCatalog module unlocks the
				// catalog entries. SDAdmin alone is not enough.
				if(isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.categories.it"),"/SetUpWizard.do?forwardTo=servicecategorylist","servicecategorylist"));
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.catalog"),"/app#/admin/modules/servicecatalog","servicecatalog"));
					configList.put(constructConfig(bnd.getString("sdp.overview.serviceCatalog.fieldAndFormRules.title"),"/app#/admin/fafr-service-templates","fafr-service-templates"));
				 	configList.put(constructConfig(bnd.getString("sdp.admin.servicemanagement.customfields.title"),"/SetUpWizard.do?forwardTo=servicecatalogudf","servicecatalogudf"));

					configList.put(constructConfig(bnd.getString("sdp.admin.service.resourcequestions"),"/app#/admin/modules/resource-questions","resource-questions"));
					configList.put(constructConfig(bnd.getString("resource.sections"),"/app#/admin/modules/resource-sections","resource-sections"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.helpdesk.sla"),"/app#/admin/service-SLA/","service-SLA"));
					configList.put(constructConfig(bnd.getString("sdp.itil.common.service.catalog")+" - "+bnd.getString("sdp.admin.leftpanel.helpdesk.rule"),"/app#/admin/modules/servicecatalogbrules","servicecatalogbrules"));
				}
				// Project types, roles, status, settings, fields and templates need only SDAdmin
				// and the Projects module. The project custom triggers and custom-function entry
				// "pcf" also need the bridge to allow viewing the projects tab.
				if(isSDAdmin && ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projecttypes"),"/app#/admin/modules/projecttypes","projecttypes"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projectroles"),"/app#/admin/modules/projectroles","projectroles"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projectstatus"),"/app#/admin/modules/projectstatus","projectstatus"));
					configList.put(constructConfig(bnd.getString("admin.leftpanel.project.settings"),"/app#/admin/projectsettings","projectsettings"));
					configList.put(constructConfig(bnd.getString("sdp.admin.project.customfields.title"),"/app#/admin/additional-fields/project","project"));
					configList.put(constructConfig(bnd.getString("project.templates"),"/app#/admin/project-templates","project-templates"));
					if(sdpBridge.isUserAllowedToViewProjectsTab()){
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.project.projectcustomtrigger"),"/SetUpWizard.do?forwardTo=projectautoaction","projectcustomtriggers"));
						configList.put(constructConfig(bnd.getString("dre.project.title"),"/app#/admin/custom-functions/pcf/custom-actions", "pcf"));
					}
				}
			}
			// Asset and general settings for SDAdmin. Discovery tools need isITHelpDesk, and
			// product, vendor, purchase and contract entries also need AssetUtil.isRemote to be
			// false.
			if(isSDAdmin){
				if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
					if(isITHelpDesk){
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan.scansetting"),"/SetUpWizard.do?forwardTo=agentsettings","windowsagentconfiguration"));
						configList.put(constructConfig(bnd.getString("sdp.admin.credentialslibrary.title"),"/SetUpWizard.do?forwardTo=credentials","credentialslibrary"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.windowsscan"),"/SetUpWizard.do?forwardTo=domain","windowsdomainscan"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.networkscan"),"/SetUpWizard.do?forwardTo=network","networkscan"));
						configList.put(constructConfig(bnd.getString("sdp.admin.discovery.schedulescan"),"/SetUpWizard.do?forwardTo=netDefconfig","auditsettings"));
	                    configList.put(constructConfig(bnd.getString("sdp.common.admin.DistributedAssetScan"),"/SetUpWizard.do?forwardTo=ExportImport","distributedassetscan"));
						configList.put(constructConfig(bnd.getString("ae.admin.discovery.rcsetting"),"/SetUpWizard.do?forwardTo=rcSettings","remotecontroltools"));
						configList.put(constructConfig(bnd.getString("sdp.admin.discovery.scansettings"),"/SetUpWizard.do?forwardTo=aesettings","scansettings"));
						configList.put(constructConfig(bnd.getString("sdp.discovery.sccm.sccmadminoption"),"/SetUpWizard.do?forwardTo=sccmsettings","sccmsettings"));
						configList.put(constructConfig(bnd.getString("sdp.discovery.swintegration.swadminoption"),"/SetUpWizard.do?forwardTo=solarwindssettings","solarwindssettings"));
						configList.put(constructConfig(bnd.getString("sdp.admin.snmp.snmpconfiguration"),"/SetUpWizard.do?forwardTo=snmpConfigurations","snmpConfigurations"));
						if(!AssetUtil.isRemote){
							configList.put(constructConfig(bnd.getString("ae.admin.o365"),"/app#/admin/modules/office365","office365"));
						}
						// On an asset build the uemproducts entry is added here under the
						// IT-helpdesk guard. The integrations block adds the same id only on
						// non-asset builds.
						if(isAssetBuild){
		            		configList.put(constructConfig(bnd.getString("sdp.uem.products"),"/app#/admin/uemproducts","uemproducts"));
		            	}
					}
					configList.put(constructConfig(bnd.getString("sdp.admin.product.listview.type"),"/app#/admin/modules/producttype","producttype"));
					if(!AssetUtil.isRemote){
						configList.put(constructConfig(bnd.getString("sdp.header.newproduct"),"/app#/admin/modules/product","product"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.vendor"),"/app#/admin/modules/vendor","vendor"));
						if(isITHelpDesk)
							configList.put(constructConfig(bnd.getString("sdp.admin.workstationcustomfields.title"),"/SetUpWizard.do?forwardTo=wsUDF","workstationadditionalfields"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.assetmgmt.assetcustomfields"),"/SetUpWizard.do?forwardTo=assetUDF","assetadditionalfields"));
						// The asset CSV import route has no leading slash, unlike the other routes
						// in this method.
						if(isAssetBuild){
							configList.put(constructConfig(bnd.getString("sdp.common.admin.assetmgt.ImportassetFromCSV"),"ImportCIs.do?operation=showImportCIForm&from=assetImport","assetImport"));
						}
						configList.put(constructConfig(bnd.getString("sdp.admin.assetmgt.resourcestate"),"/app#/admin/modules/assetstate","assetstate"));
					}
					// On asset builds IT services reuse the "service" forward that the helpdesk
					// build uses for service categories, but under the id "service".
					if(isAssetBuild && !AssetUtil.isRemote){
						configList.put(constructConfig(bnd.getString("ae.cmdb.admin.itservices"),"/SetUpWizard.do?forwardTo=service","service"));
					}
					// The CMDB check receives the current request. On asset builds it also adds an
					// impact entry and a CI CSV import entry.
					if (CMDBUtil.getInstance().isCMDBEnabled(request)) {
	                    configList.put(constructConfig(bnd.getString("ae.cmdb.citypes"),"/SetUpWizard.do?forwardTo=ciType","configurationitemtypes"));
	                    configList.put(constructConfig(bnd.getString("ae.cmdb.relationshiptypes"),"/SetUpWizard.do?forwardTo=relationshipType","relationshiptypes"));
						if(isAssetBuild){
		            		configList.put(constructConfig(bnd.getString("sdp.problem.impact"),"/SetUpWizard.do?forwardTo=impact","impact"));
							configList.put(constructConfig(bnd.getString("sdp.common.admin.assetmgt.ImportCIsFromCSV"),"/ImportCIs.do?operation=showImportCIForm","ImportCIsFromCSV"));
						}
					}
					if(!AssetUtil.isRemote){
						if(isITHelpDesk){
							configList.put(constructConfig(bnd.getString("sdp.inventory.newSW.swType"),"/SetUpWizard.do?forwardTo=softwareTypeView","softwaretype"));
							configList.put(constructConfig(bnd.getString("sdp.inventory.detailWS.SWcategory"),"/SetUpWizard.do?forwardTo=softwareCategoryView","softwarecategory"));
							configList.put(constructConfig(bnd.getString("sdp.admin.adminhome.licenseudf"),"/SetUpWizard.do?forwardTo=licenseudf","licenseadditionalfields"));
							configList.put(constructConfig(bnd.getString("sdp.admin.software.license.types"),"/SetUpWizard.do?forwardTo=licenseTypes","softwarelicensetypes"));
							configList.put(constructConfig(bnd.getString("sdp.admin.software.agreement.additionalfields"),"/SetUpWizard.do?forwardTo=agreementudf","agreementadditionalfields"));
							configList.put(constructConfig(bnd.getString("sdp.admin.software.license.import"),"/SetUpWizard.do?forwardTo=importswlicenses","importlicensesfromcsv"));
							configList.put(constructConfig(bnd.getString("sdp.inventory.home.softwaremetering"),"/app#/admin/modules/softwaremetering","softwaremetering"));
						}
						configList.put(constructConfig(bnd.getString("sdp.common.admin.general.PurchaseAdditionalFields"),"/SetUpWizard.do?forwardTo=purchaseudf","purchaseadditionalfields"));
						// The two purchase-request entries appear only when purchase requests are
						// enabled. Note that each id is paired with the other entry's label key
						// and route.
						if(ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()){
							configList.put(constructConfig(bnd.getString("sdp.purchase.request.admin.settings"),"/SetUpWizard.do?forwardTo=prsettings","purchaserequestadditionalfields"));
							configList.put(constructConfig(bnd.getString("sdp.purchase.request.additionalfields"),"/SetUpWizard.do?forwardTo=purchaserequestudf","purchaserequestdefaultvalues"));
						}
						configList.put(constructConfig(bnd.getString("sdp.admin.purchasedefault.header"),"/app#/admin/modules/purchasedefaultvalues","purchasedefaultvalues"));
						configList.put(constructConfig(bnd.getString("sdp.admin.addnew.costcenterlabel"),"/app#/admin/modules/costcenter","costcenter"));
						configList.put(constructConfig(bnd.getString("sdp.admin.addnew.glcodelabel"),"/app#/admin/modules/glcode","glcode"));
						// Currency is hidden in multi-portal mode; the other purchase and contract
						// entries are not.
						if(!is_mdh_setup)
							configList.put(constructConfig(bnd.getString("ae.currency"),"/app#/admin/modules/currency","currency"));
						configList.put(constructConfig(bnd.getString("ae.admin.vendorServices"),"/app#/admin/modules/vendorServices","vendorServices"));
						configList.put(constructConfig(bnd.getString("ae.admin.contract.contractType"),"/app#/admin/modules/contracttype","contracttype"));
						configList.put(constructConfig(bnd.getString("sdp.admin.leftnav.ContractAdditionalFields"),"/SetUpWizard.do?forwardTo=contractsUDF","contractadditionalfields"));
					}
				}
				// Survey configuration, exclude rules, email settings and reports are shown to
				// every SDAdmin on a non-asset build, whether or not Assets is enabled.
				if(!isAssetBuild){
            		configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.configuration"),"/SetUpWizard.do?forwardTo=surveyconfig","surveysettings"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.excluderules"),"/SetUpWizard.do?forwardTo=surveyglobalrules","surveyglobalrules"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.emailsettings"),"/SetUpWizard.do?forwardTo=emailsettings","emailsettings"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.survey.reports"),"/SetUpWizard.do?forwardTo=surveyreports","surveyreports"));
				}
			}
			if(isSDAdmin){
				if(!isAssetBuild)
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.general.settings"),"/SetUpWizard.do?forwardTo=settings","selfserviceportalsettings"));
				configList.put(constructConfig(bnd.getString("sdp.admin.security.settings.key"),"/SetUpWizard.do?forwardTo=securitysettings","securitysettings"));
				// "true".equals handles a missing config value: a null or any other string keeps
				// the SSL import entry hidden, and only the exact lowercase "true" shows it.
				if(!is_mdh_setup && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl")))
					configList.put(constructConfig(bnd.getString("sslimport.importsslcer"),"/SetUpWizard.do?forwardTo=importssl","importssl"));
				configList.put(constructConfig(bnd.getString("sdp.admin.css.title"),"/app#/admin/ui-customizations/themes","themes"));
				if(isAssetBuild && !AssetUtil.isRemote)
					configList.put(constructConfig(bnd.getString("sdp.admin.zreports.zrconfiguration"),"/SetUpWizard.do?forwardTo=zrconfig","zohoreportsintegration"));
				if(!is_mdh_setup){
					configList.put(constructConfig(bnd.getString("admin.ssp.attachmentsettings"),"/app#/admin/attachment-settings","attachment-settings"));
					configList.put(constructConfig(bnd.getString("ads.login.twofactor.two_factor_authentication_heading"),"/app#/admin/two-factor-auth","two-factor-auth"));
					// This label is a literal string rather than a bundle key, so it is not
					// localized.
					configList.put(constructConfig("Auto Update","/app#/admin/auto-update","auto-update"));
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.general.backupschedule"),"/SetUpWizard.do?forwardTo=backupschedule","backupscheduling"));
				}
			}
			// Data archiving depends on its own role and the build type, not on SDAdmin.
			if(!isAssetBuild && isDataArchiveConfig){
	  			configList.put(constructConfig(bnd.getString("sdp.archive.adminSetup.dataArchivingTitle"),"/SetUpWizard.do?forwardTo=archive","dataarchiving"));
			}
			if(isSDAdmin) {
				if(!isAssetBuild){
					configList.put(constructConfig(bnd.getString("admin.custom.schedules"), "/app#/admin/custom-schedules", "custom-schedules"));
					configList.put(constructConfig(bnd.getString("admin.custom.schedules.function"), "/app#/admin/custom-functions/csf/custom-actions", "csf"));
					configList.put(constructConfig(bnd.getString("admin.callback.custom.function"), "/app#/admin/custom-functions/cbf/custom-actions", "cbf"));
					// The migration entry appears only when the global config value for
					// ("isEnabled", "OPtoODMigration") is exactly "true".
					if("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration")))
						configList.put(constructConfig(bnd.getString("admin.optood"), "/SetUpWizard.do?forwardTo=optood", "optood"));
				}
				// The API entry uses the app route with id "api" on non-asset builds and the
				// wizard route with id "apisettings" on asset builds. Both are hidden when
				// AssetUtil.isRemote is set.
				if(!isAssetBuild){
					if(!AssetUtil.isRemote)
						configList.put(constructConfig(bnd.getString("sdp.admin.api.key.head"),"/app#/admin/api", "api"));
			 	}
				else{
					if(!AssetUtil.isRemote)
						configList.put(constructConfig(bnd.getString("sdp.admin.api.key.head"),"/SetUpWizard.do?forwardTo=apisettings", "apisettings"));	
				}

				if(isCustomModuleEnabled) configList.put(constructConfig(bnd.getString("custom.modules"), "/app#/admin/custom-modules", "custom-modules"));
			}
			if(!is_mdh_setup && isSDAdmin){
				configList.put(constructConfig(bnd.getString("sdp.dc.dcmenus.admin.proxy_settings"),"/SetUpWizard.do?forwardTo=ProxySettings","proxysettings"));
			}
			// Privacy settings come from two different ids and routes depending on the build. The
			// asset-build variant is also hidden when remote.
			if(isSDAdmin){
				if(!isAssetBuild)
					configList.put(constructConfig(bnd.getString("admin.privacysettings"),"/SetUpWizard.do?forwardTo=PrivacySettings","PrivacySettings"));
				if(isAssetBuild && !AssetUtil.isRemote)
					configList.put(constructConfig(bnd.getString("admin.privacysettings"),"/SetUpWizard.do?forwardTo=privacy-settings","privacy-settings"));

				if(!is_mdh_setup && !AssetUtil.isRemote){
					configList.put(constructConfig(bnd.getString("admin.performancesettings"),"/SetUpWizard.do?forwardTo=PerformanceSettings","PerformanceSettings"));
				}
				if(!isAssetBuild){
					// The OS test uses the JVM property os.name, so this monitoring entry appears
					// only when the server process runs on Windows and the helpdesk is IT.
					if(System.getProperty("os.name").startsWith("Windows") && isITHelpDesk) {
						configList.put(constructConfig(bnd.getString("sdp.admin.s247.title"),"/SetUpWizard.do?forwardTo=s247settings","selfmonitoringserviceforsdp"));
					}
					// The label key gets a ".mdh" suffix from isMDHSetup() alone. For example,
					// with two accessible portals but no MDH setup, is_mdh_setup is true but the
					// plain key is used.
					configList.put(constructConfig(bnd.getString("sdp.admin.translation.title"+(MDHSettings.getInstance().isMDHSetup() ? ".mdh" : "")),"/SetUpWizard.do?forwardTo=translations","translations"));
					configList.put(constructConfig(bnd.getString("admin.pagescripts"),"/app#/admin/pagescripts","pagescripts"));
				}
				if(!is_mdh_setup){
					configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.fos.configuration"),"/SetUpWizard.do?forwardTo=fosconfiguration","aesm-fosconfiguration"));
					// FOS replication needs a Windows server plus either an asset build or an
					// enabled Fos module, and is nested under single-portal mode.
					if(System.getProperty("os.name").startsWith("Windows") && (ServiceDeskUtil.getInstance().isAssetBuild() || ServiceDeskUtil.getInstance().isModuleEnabled("Fos"))) {
						configList.put(constructConfig(bnd.getString("sdp.admin.leftpanel.fos.replication"),"/SetUpWizard.do?forwardTo=fosreplication","aesm-fosreplication"));
					}
				}
			}
			// Integrations and webhooks are offered to SDAdmin on non-asset builds. The
			// integration key and global variables entries after this inner block are added on
			// every build.
			if(isSDAdmin){
				if(!isAssetBuild){
					configList.put(constructConfig(bnd.getString("admin.ziaconfiguration"), "/SetUpWizard.do?forwardTo=ziaconfiguration", "ziaconfigurations"));
					configList.put(constructConfig(bnd.getString("zia.common.actions"),"/app#/admin/modules/zia-bot-action","zia-bot-action"));
					configList.put(constructConfig(bnd.getString("zia.common.buttons"),"/app#/admin/modules/zia-bot-button","zia-bot-button"));
					configList.put(constructConfig(bnd.getString("admin.custom.zia.function"),"/app#/admin/custom-functions/zcf/custom-actions", "zcf"));
					// A second bridge instance is created here, separate from the one in the
					// problem-and-change block. It is needed for the project webhook check and
					// carries the same reflective-loading failure behaviour.
					AeSdpBridgeInterface sdpBridge =  (AeSdpBridgeInterface)Class.forName(aeSdpBridgeImpl).newInstance();
  					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk))
						configList.put(constructConfig(bnd.getString("common.admp"),"/app#/admin/admanagerplus","admanagerplus"));
					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
						configList.put(constructConfig(bnd.getString("meintegration.adselfservice.title"),"/app#/admin/adselfserviceplus","adselfserviceplus"));
					}
				    // The reports integration needs a non-rebranded product and a second SDAdmin
				    // check through ServiceDeskUtil. It also needs the current helpdesk, taken
				    // from MDHThreadLocal, not to be retired or license-expired.
				    if(!SDDataManager.getInstance().isRebranded() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
						if(!(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())))
							configList.put(constructConfig(bnd.getString("sdp.admin.zreports.zrconfiguration"),"/SetUpWizard.do?forwardTo=zrconfig","zohoreportsintegration"));
				    }
					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
						configList.put(constructConfig(bnd.getString("sdp.uem.products"),"/app#/admin/uemproducts","uemproducts"));
						// equalsIgnoreCase on the literals returns false for a null license type,
						// so a missing license type hides the entry instead of throwing.
						String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
						//Show mobile device manager plus for Enterprise and Professional licenses only
						if("Enterprise".equalsIgnoreCase(licenseType) || "Professional".equalsIgnoreCase(licenseType))
							configList.put(constructConfig(bnd.getString("meintegration.mdmp.title"),"/app#/admin/mobiledevicemanagerplus","mobiledevicemanagerplus"));
						configList.put(constructConfig(bnd.getString("meintegration.opmanager.title"),"/app#/admin/opmanager","opmanager"));
						configList.put(constructConfig(bnd.getString("pmp.title"),"/app#/admin/passwordmanagerpro","passwordmanagerpro"));
						configList.put(constructConfig( "Site24x7","/app#/admin/site24x7","site24x7"));
					}
					// creator links display name
					String creatorLinksName = GlobalConfigUtil.getInstance().getGlobalConfigValue("display_name","CreatorLinks");
					configList.put(constructConfig(creatorLinksName,"/app#/admin/custom-link","custom-link"));
					if(!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
						configList.put(constructConfig(bnd.getString("msteams.title"), "/app#/admin/microsoftteams", "microsoftteams"));
						configList.put(constructConfig(bnd.getString("kmp.title"), "/app#/admin/keymanagerplus", "keymanagerplus"));
						configList.put(constructConfig(bnd.getString("outlookoffice.title"),"/app#/admin/outlookoffice","outlookoffice"));
						configList.put(constructConfig(bnd.getString("mscalendar.title"),"/app#/admin/mscalendar","mscalendar"));
						if (ServiceDeskUtil.getInstance().isCTIEnabled()) {
							configList.put(constructConfig(bnd.getString("com.me.admin.telephony.title"), "/app#/admin/telephony/", "telephony"));
						}
						configList.put(constructConfig(bnd.getString("jira.title"),"/app#/admin/jira/","jira"));					
						// The flow-agent entry is controlled by a static feature flag rather than
						// by a role or module check.
						if (FeatureConfigurator.IS_FLOWAGENT_ENABLED) {
							configList.put(constructConfig(bnd.getString("common.zflowagent"),"/app#/admin/modules/zflowagent", "zflowagent"));
						}
					}
					// The webhook entries share one label and differ only in id and route.
					// Problem, change and release webhooks follow their module flags, task
					// webhooks follow TaskConfig, and project webhooks need both Projects and
					// bridge permission.
					configList.put(constructConfig(bnd.getString("common.webhooks"),"/app#/admin/modules/webhooks","webhooks"));
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
						configList.put(constructConfig(bnd.getString("common.webhooks"),"/app#/admin/modules/problem_webhook","problem_webhook"));
					}
					if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
						configList.put(constructConfig(bnd.getString("common.webhooks"),"/app#/admin/modules/change_webhook","change_webhook"));
						configList.put(constructConfig(bnd.getString("common.webhooks"),"/app#/admin/modules/release_webhook","release_webhook"));
					}
					if(isTaskConfig) {
						configList.put(constructConfig(bnd.getString("common.webhooks"),"/app#/admin/modules/task_webhook","task_webhook"));
					}
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && sdpBridge.isUserAllowedToViewProjectsTab()) {
						configList.put(constructConfig(bnd.getString("common.webhooks"),"/app#/admin/modules/project_webhook","project_webhook"));
					}
				}
				configList.put(constructConfig(bnd.getString("sdp.admin.integration.name.key"),"/SetUpWizard.do?forwardTo=integrationkey","integrationkey"));
				configList.put(constructConfig(bnd.getString("common.admin.globalvariables"),"/app#/admin/modules/globalvariables","globalvariables"));
			} 
			// The array is attached only on the granted branch. An empty array is still attached
			// if every guard was false.
			adminSettingsJson.put("admin_settings", configList);
		
		}
		else {
			// On denial the object has only the "Error" key with the localized no-privilege text,
			// and no "admin_settings" key.
			adminSettingsJson.put("Error", bnd.getString("sdp.common.noprivilege"));
		}
		return adminSettingsJson;

	}
}
