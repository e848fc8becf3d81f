/*
 * Holds the values of a settings form as bean properties on top of LanguageForm. Each setting has
 * one private field with a public getter and setter. Most settings are Strings; a few are boolean,
 * Boolean, Integer or a String array, and no method parses, checks or converts its input. Only
 * setEnableAcknowledgeNotification and setApprovalRequiresLogin add logic: they ignore null, so
 * the field keeps its earlier value, which starts as "false". No setter reads or changes another
 * field, so setters may be called in any order. A property's bean name comes from its accessor
 * names, which do not always match the field name.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.servicedesk.form.LanguageForm;

public class SettingsForm extends LanguageForm
{
	/**
	 * None of the fields in this block has an initializer, so each getter returns null until its
	 * matching setter runs.
	 */
	private String dnsName;
	private String attachmentPath;
	private String attachmentSize;
	private String showFreeAnswers;
	/**
	 * Several fields share one declaration here. The accessors for logcheck and headcheck are
	 * getLogCheck/setLogCheck and getHeadCheck/setHeadCheck, so bean introspection names these
	 * properties logCheck and headCheck, not the lowercase field names.
	 */
	private String logcheck,headcheck,logSubmit,headSubmit,taskShow;
	private String reqSearch;
	/**
	 * Served by getReqDetail/setReqDetail, so the bean property is reqDetail, while the field name
	 * is all lowercase.
	 */
	private String reqdetail;	
	private String editIncident,editService;
	/**
	 * Currency name and symbol are stored independently; setting one neither derives nor updates
	 * the other.
	 */
	private String currency;
	private String currencySymbol;
	private String solSelfApprove;
	private String addUser,localAuth;
	private String showAssocWS,addLogin,emailIDBased;
	private String unAuthorizedView,processEmailFromNewUser;
	private String quickCreate;
	private String remoteDA;
	private String selectAsset;
	private String reqCloseOption;
	private String reqReOpenOption;
	private String onholdOption;
	private String reqGlobalReOpenOption;
	private String approvalRestrictionType;
	private String advancedApprovalRestriction;
	/**
	 * Served by getReOpenAge/setReOpenAge, so the bean property is reOpenAge. The age is kept as a
	 * String and is never parsed here.
	 */
	private String reopenAge;
	private String showSiteDetails;
	private String weekStartDay, stopTimer, stopTimerStatus, showApprovalTab;
	private String mergeTemplates,disableDefaultTemplate,trashTimeLimit;
	private String historyRecordsLimit;
	private String allowMobileAppsForRequester, taskClosed_Completed, autoSuggestForRequesters,statusCommentForRequest;
	private String approvalReminder, stopApprovalReminderNotifBasedOnCount,approvalClarifReminder, stopApprovalClarifReminderNotifBasedOnCount;
	/**
	 * These String flags start as the text "false" rather than null, so their getters return
	 * "false" until a setter runs. Only the acknowledge and approval-login setters below keep
	 * "false" when given null.
	 */
	private String cleanClosedWOSystemNotificationEnabled = "false";
	/**
	 * Backs the approvalRequiresLogin property through
	 * getApprovalRequiresLogin/setApprovalRequiresLogin. No accessor uses this field's own name.
	 */
	private String isApprovalLoginEnabled = "false";
	/**
	 * Primitive flags cannot hold null. Their accessors expose them as approveIfRequesterIsAppr
	 * and approveIfAlreadyApproved, without the is prefix.
	 */
	private boolean isApproveIfRequesterIsAppr = false;
	private boolean isApproveIfAlreadyApproved = false;
        private String approvalReplyActionEnabled = "false";
	private String enableAcknowledgeNotification = "false";
		
	/**
	 * These four accessor pairs serve fields declared further down the class, which Java allows.
	 * Each stores and returns its String unchanged, null included.
	 */
	public String getUserRestrictedFields(){
		return userRestrictedFields;
	}
	
	public void setUserRestrictedFields(String userRestrictedFields){
			this.userRestrictedFields = userRestrictedFields;
	}
	
	public String getUserFieldRestrictionType(){
		return userFieldRestrictionType;
	}
	
	public void setUserFieldRestrictionType(String userFieldRestrictionType){
			this.userFieldRestrictionType = userFieldRestrictionType;
	}
	
	public String getTechRestrictedFields(){
		return techRestrictedFields;
	}
	
	public void setTechRestrictedFields(String techRestrictedFields){
			this.techRestrictedFields = techRestrictedFields;
	}
	
	public String getTechFieldRestrictionType(){
		return techFieldRestrictionType;
	}
	
	public void setTechFieldRestrictionType(String techFieldRestrictionType){
			this.techFieldRestrictionType = techFieldRestrictionType;
	}
	
	private String reqProjectOption;
	private boolean hideSolutionToReq;
	private boolean hideForwardSolutionToReq;
	private String inc_nonOperationalHours;
	
	/**
	 * Primitive booleans without an initializer default to false. So worklogTypeMandatory,
	 * enableAccountLocked, hideSolutionToReq, hideForwardSolutionToReq and
	 * allowCancelRequestDirectly read false on a new form.
	 */
	private boolean worklogTypeMandatory;
	private boolean enableAccountLocked;
	/**
	 * Integer rather than int, so both stay null until set, and any caller that unboxes them must
	 * allow for null. Their setters check neither enableAccountLocked nor each other.
	 */
	private Integer timePeriod, noOfTries;    //failed login features
	private boolean showCostToReq = false;
	private boolean showCostToApprover = false;
	private boolean allowCancelRequestDirectly;
	private String approvalPreview, printPreview;
	private String userRestrictedFields;
	private String[] portalList;
	private boolean mandateApprovalComments = false;
	/**
	 * Stored apart from mandateApprovalComments; neither setter reads or updates the other field.
	 */
	private String actionNameForMandateComments;
	private String userFieldRestrictionType;
	private String techRestrictedFields;
	private String techFieldRestrictionType;
	
	/**
	 * Stores the value as given, null included, and overwrites any earlier value.
	 */
	public void setAutoSuggestForRequesters(String AutoSuggestForRequesters){
		this.autoSuggestForRequesters = AutoSuggestForRequesters;
	}

	public String getAutoSuggestForRequesters(){
		return autoSuggestForRequesters;
	}
	
	
	/**
	 * The approval and clarification reminder settings are four independent Strings. No setter
	 * among them reads or changes another, so callers must keep related values consistent
	 * themselves.
	 */
	public void setApprovalReminder(String AppReminder){
		this.approvalReminder = AppReminder;
	}

	public String getApprovalReminder(){
		return approvalReminder;
	}
	
	
	public void setStopApprovalReminderNotifBasedOnCount(String stopAppRmindNotif){
		this.stopApprovalReminderNotifBasedOnCount = stopAppRmindNotif;
	}
	
	public String getStopApprovalReminderNotifBasedOnCount(){
		return stopApprovalReminderNotifBasedOnCount;
	}
	
	public void setApprovalClarifReminder(String appClarifReminder){
		this.approvalClarifReminder = appClarifReminder;
	}

	public String getApprovalClarifReminder(){
		return approvalClarifReminder;
	}
	
	
	public void setStopApprovalClarifReminderNotifBasedOnCount(String stopAppClarifRmindNotif){
		this.stopApprovalClarifReminderNotifBasedOnCount = stopAppClarifRmindNotif;
	}
	
	public String getStopApprovalClarifReminderNotifBasedOnCount(){
		return stopApprovalClarifReminderNotifBasedOnCount;
	}
	
	/**
	 * This setter has no null check, unlike the acknowledge and approval-login setters. A null
	 * argument therefore replaces the initial "false", and the getter then returns null.
	 */
	public void setCleanClosedWOSystemNotificationEnabled(String cleanClosedWporksforSystem){
		this.cleanClosedWOSystemNotificationEnabled = cleanClosedWporksforSystem;
	}
	
	public String getCleanClosedWOSystemNotificationEnabled(){
		return cleanClosedWOSystemNotificationEnabled;
	}
	
        /**
         * Also lacks a null check: null overwrites the initial "false" just as any other string
         * does.
         */
        public void setApprovalReplyActionEnabled(String approvalReplyActionEnabled){
		this.approvalReplyActionEnabled = approvalReplyActionEnabled;
	}
	
	public String getApprovalReplyActionEnabled(){
		return approvalReplyActionEnabled;
	}
	
        /**
         * Ignores null, so the field keeps its last value, which is "false" on a new form. Any
         * other string, empty included, replaces it. For example, calling with "true" and then
         * null leaves "true".
         */
        public void setEnableAcknowledgeNotification(String enableAcknowledgeNotification){
		if(enableAcknowledgeNotification != null){		
			this.enableAcknowledgeNotification = enableAcknowledgeNotification;
		}
	}
	
	public String getEnableAcknowledgeNotification(){
		return enableAcknowledgeNotification;
	}
	
	public void setStatusCommentForRequest(String CommentForRequest){
		this.statusCommentForRequest = CommentForRequest;
	}

	public String getStatusCommentForRequest(){
		return statusCommentForRequest;
	}
	
 	public void setEmailIDBased(String emailIDBased)
	{
		this.emailIDBased=emailIDBased;
	}
	
	public String getEmailIDBased()
	{
		return this.emailIDBased;
	}
	
	public String getSolSelfApprove()
	{
		return solSelfApprove;
	}
	
	public void setSolSelfApprove(String solSelfApprove)
	{
		this.solSelfApprove=solSelfApprove;
	}
	
	public String getDnsName() 
	{
		return dnsName;
	}
	
	public void setDnsName(String dnsName)
	{
		this.dnsName = dnsName;
	}

	public String getShowFreeAnswers() 
	{
		return showFreeAnswers;
	}
	
	public void setShowFreeAnswers(String showFreeAnswers)
	{
		this.showFreeAnswers = showFreeAnswers;
	}
		
	public String getTaskShow() 
	{
		return taskShow;
	}
	
	public void setTaskShow(String taskShow)
	{
		this.taskShow = taskShow;
	}
	
	public String getReqSearch() 
	{
		return reqSearch;
	}
	
	public void setReqSearch(String reqSearch)
	{
		this.reqSearch = reqSearch;
	}
	
	/**
	 * Bean property logCheck maps onto the field logcheck, so code that uses the property name and
	 * code that uses the field name refer to the same value.
	 */
	public String getLogCheck() 
	{
		return logcheck;
	}
	
	public void setLogCheck(String logcheck)
	{
		this.logcheck = logcheck;
	}
	
	public String getHeadCheck() 
	{
		return headcheck;
	}
	
	public void setHeadCheck(String headcheck)
	{
		this.headcheck = headcheck;
	}
	
	public String getLogSubmit() 
	{
		return logSubmit;
	}
	
	public void setLogSubmit(String logSubmit)
	{
		this.logSubmit = logSubmit;
	}
	
	public String getHeadSubmit() 
	{
		return headSubmit;
	}
	
	public void setHeadSubmit(String headSubmit)
	{
		this.headSubmit = headSubmit;
	}
	
	//GUI-configuration starts here
	
	public String getReqDetail()
	{
		return reqdetail;
	}
	
	public void setReqDetail(String reqdetail)
	{
		this.reqdetail=reqdetail;
	}
	
	public String getEditIncident()
	{
		return editIncident;
	}
	
	public void setEditIncident(String editIncident)
	{
		this.editIncident=editIncident;
	}
	//To enable/disable the approval preview in the incident details page
	public void setApprovalPreview(String approvalPreview)
	{
		this.approvalPreview = approvalPreview;
	}
	
	public String getApprovalPreview()
	{
		return approvalPreview;
	}
	//To enable/disable the print of Incident details in the incident details page
	public void setPrintPreview(String printPreview)
	{
		this.printPreview = printPreview;
	}
	
	public String getPrintPreview()
	{
		return printPreview;
	}
	
	public String getEditService()
	{
		return editService;
	}
	
	public void setEditService(String editService)
	{
		this.editService=editService;
	}
	
	
	//GUI-configuration ends here
		
	public String getCurrency() 
	{
		return currency;
	}
	
	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public String getCurrencySymbol() 
	{
		return currencySymbol;
	}
	
	public void setCurrencySymbol(String currencySymbol)
	{
		this.currencySymbol = currencySymbol;
	}

	/**
	 * The path is stored exactly as given; nothing here trims, normalises or checks it.
	 */
	public String getAttachmentPath()
	{
		return attachmentPath;
	}
	public void setAttachmentPath(String attachmentPath) 
	{
		this.attachmentPath = attachmentPath;
	}
	public String getUnAuthorizedView() 
	{
		return unAuthorizedView;
	}
	
	public void setUnAuthorizedView(String unAuthorizedView)   
	{
		this.unAuthorizedView=unAuthorizedView;
	} 
	
  /**
   * setAddUser, setLocalAuth and setAddLogin each take a parameter named value and store it
   * unchanged, null included.
   */
  public void setAddUser(String value)   
	{
		this.addUser=value;
	}
	public String getAddUser()  
  {
	  return this.addUser;
  }
	
	
  public void setLocalAuth(String value)   
	{
		this.localAuth=value;
	}
	public String getLocalAuth()  
  {
	  return this.localAuth;
  }
	
	
  public void setAddLogin(String value)   
	{
		this.addLogin=value;
	}
	public String getAddLogin()  
  {
	  return this.addLogin;
  }
	
	
public void setProcessEmailFromNewUser(String value)   
	{
		this.processEmailFromNewUser=value;
	}
	
	public String getProcessEmailFromNewUser()  
  {
	  return this.processEmailFromNewUser;
  }
	
	public void setQuickCreate(String value)   
	{
		this.quickCreate=value;
	}
	
	public String getQuickCreate()  
  {
	  return this.quickCreate;
  }
	
	public String getShowAssocWS() 
	{
		return showAssocWS;
	}
	
	public void setShowAssocWS(String showAssocWS)   
	{
		this.showAssocWS=showAssocWS;
	} 
	
	public String getRemoteDA() 
	{
		return remoteDA;
	}
	
	public void setRemoteDA(String remoteDA)   
	{
		this.remoteDA=remoteDA;
	} 

  	public void setSelectAsset(String value)   
	{
		this.selectAsset=value;
	}
	public String getSelectAsset()  
  	{
	  return this.selectAsset;
  	}
  	/**
  	 * This method returns the request close option
  	 * @return the request close option
  	 */
  	public String getReqCloseOption()
  	{
	  	return reqCloseOption;
  	}
  	/**
  	 * This method sets the request close option
	 * @param reqCloseOption the request close option to set
  	 */
  	public void setReqCloseOption(String reqCloseOption)
  	{
	  	this.reqCloseOption = reqCloseOption;
  	}
  	/**
  	 * This method returns the request reopen option
  	 * @return the request reopen option
  	 */
  	public String getReqReOpenOption()
  	{
	  	return reqReOpenOption;
  	}
  	/**
  	 * This method sets the request reopen option
	 * @param reqReOpenOption the request reopen option to set
  	 */
  	public void setReqReOpenOption(String reqReOpenOption)
  	{
	  	this.reqReOpenOption = reqReOpenOption;
  	}

  	/**
  	 * This method returns the request global reopen option
  	 * @return the request global reopen option
  	 */
	public String getReqGlobalReOpenOption()
	{
		return reqGlobalReOpenOption;
	}
	
	/**
	 * This method sets the request global reopen option
	 * @param reqGlobalReOpenOption the request global reopen option to set
  	 */
	
	public void setReqGlobalReOpenOption(String reqGlobalReOpenOption)
	{
		this.reqGlobalReOpenOption = reqGlobalReOpenOption;
	}
	
	
	public String getApprovalRestrictionType() {
		return approvalRestrictionType;
	}

	public void setApprovalRestrictionType(String approvalRestrictionType) {
		this.approvalRestrictionType = approvalRestrictionType;
	}


	public String getAdvancedApprovalRestriction() {
		return advancedApprovalRestriction;
	}

	public void setAdvancedApprovalRestriction(String advancedApprovalRestriction) {
		this.advancedApprovalRestriction = advancedApprovalRestriction;
	}

  	/**
  	 * This method is to get the option to be set to show incident details to the requester even after the incident is put onhold
  	 * @return onholdOption
  	 */
  	public String getOnholdOption()
  	{
	  	return onholdOption;
  	}
	/**
  	 * This method is to set the option to show incident details to the requester even after the incident is put onhold
  	 * @param onholdOption the onhold option to set
  	 */
  	public void setOnholdOption(String onholdOption)
  	{
	  	this.onholdOption = onholdOption;
  	}
  	
  	public String getReOpenAge()
  	{
	  	return reopenAge;
  	}

  	public void setReOpenAge(String reopenAge)
  	{
	  	this.reopenAge = reopenAge;
  	}
  	/**
  	 * The setter parameter is all lowercase, but the field and the bean property both keep the
  	 * weekStartDay spelling.
  	 */
  	public String getWeekStartDay() {
		return weekStartDay;
	}
	
	public void setWeekStartDay(String weekstartday) {
		this.weekStartDay=weekstartday;
	}
	
	
	public void setStopTimer(String stopTimer) {
		this.stopTimer = stopTimer;
	}

	public String getStopTimer() {
		return stopTimer;
	}  	

	public void setStopTimerStatus(String stopTimerStatus) {
		this.stopTimerStatus = stopTimerStatus;
	}

	public String getStopTimerStatus() {
		return stopTimerStatus;
	}
	
	public void setShowApprovalTab(String showApprovalTab) {
		this.showApprovalTab = showApprovalTab;
	}
	
	public String getShowApprovalTab() {
		return showApprovalTab;
	}
	
	public String getShowSiteDetails() {
		return showSiteDetails;
	}
	
	public void setShowSiteDetails(String siteDetails) {
		this.showSiteDetails=siteDetails;
	}
	public void setDisableDefaultTemplate (String disableDefaultTemplate) {
		this.disableDefaultTemplate=disableDefaultTemplate;
	}
	public String getDisableDefaultTemplate () {
		return disableDefaultTemplate;
	}
	/**
	 * The limit is kept as a String and is neither parsed nor range-checked here.
	 */
	public String getTrashTimeLimit() {
		return trashTimeLimit;
	}
	public void setTrashTimeLimit(String trashTimeLimit) {
		this.trashTimeLimit=trashTimeLimit;
	}
	public void setMergeTemplates (String mergeTemplates) {
		this.mergeTemplates=mergeTemplates;
	}
	public String getMergeTemplates () {
		return mergeTemplates;
	}

	/**
	 * Kept as a String; this form does not parse the size or check its range, so any text is
	 * stored and returned unchanged.
	 */
	public String getAttachmentSize() 
	{
		return attachmentSize;
	}
	
	public void setAttachmentSize(String attachmentSize)
	{
		this.attachmentSize = attachmentSize;
	}
	
	public String getReqProjectOption() {
		return reqProjectOption;
	}
	
	public void setReqProjectOption(String reqProjectOption) {
		this.reqProjectOption=reqProjectOption;
	}

	public String getAllowMobileAppsForRequester() {
		return allowMobileAppsForRequester;
	}
	
	public void setAllowMobileAppsForRequester(String allowMobileAppsForRequester) {
		this.allowMobileAppsForRequester=allowMobileAppsForRequester;
	}
	
	/**
	 * The accessor names keep the underscore, so the bean property is inc_nonOperationalHours.
	 */
	public String getInc_nonOperationalHours() {
		return inc_nonOperationalHours;
	}
	
	public void setInc_nonOperationalHours(String inc_nonOperationalHours) {
		this.inc_nonOperationalHours=inc_nonOperationalHours;
	}
	
	/**
	 * These boolean accessors use get rather than is. Bean introspection accepts either prefix for
	 * a primitive boolean, so the property name is still hideSolutionToReq.
	 */
	public void setHideSolutionToReq (boolean hideSolutionToReq) {
		this.hideSolutionToReq = hideSolutionToReq;
	}
	
	public boolean getHideSolutionToReq () {
		return hideSolutionToReq;
	}
	
	public void setHideForwardSolutionToReq (boolean hideForwardSolutionToReq) {
		this.hideForwardSolutionToReq = hideForwardSolutionToReq;
	}
	
	public boolean getHideForwardSolutionToReq () {
		return hideForwardSolutionToReq;
	}
	
	/**
	 * Stored apart from timePeriod and noOfTries; switching this off does not clear those values.
	 */
	public void setEnableAccountLocked (boolean enableAccountLocked){
		this.enableAccountLocked  = enableAccountLocked;
	}
	
	public boolean getEnableAccountLocked (){
		return enableAccountLocked;
	}
	
	/**
	 * Returns null until setTimePeriod runs, because the Integer field has no initializer.
	 */
	public Integer getTimePeriod()
	{
		return timePeriod;
	}
	
	public void setTimePeriod( Integer timePeriod)
	{
		this.timePeriod=timePeriod;
	}
	
	public Integer getNoOfTries()
	{
		return noOfTries;
	}
	
	public void setNoOfTries( Integer noOfTries)
	{
		this.noOfTries=noOfTries;
	}

	
	/* Backup technician configuration */
		private String backupTechConfiguration = "DueBy";
		/**
		 * The field above starts as "DueBy". This setter has no null guard, so a null argument
		 * replaces that default and the getter then returns null.
		 */
		public void setBackupTechConfiguration(String backupTechConfiguration){
			this.backupTechConfiguration = backupTechConfiguration;
	}
	public String getBackupTechConfiguration(){
		return this.backupTechConfiguration;
	}
    //proxy configuration form properties
	private String proxyServer = null;
	/**
	 * Proxy settings are Strings that start as null; the port is kept as text and is not parsed or
	 * range-checked here.
	 */
	private String proxyPort = null;
	private String proxyUsername = null;
	private String proxyPassword = null;
	/**
	 * Separate from proxyPassword: setProxyPassword does not update this flag. The two can
	 * disagree unless both setters are called.
	 */
	private boolean proxyPasswordSet = false;
	private String allowNonLoginSolutionView;
	
	public String getProxyServer()
	{
		return proxyServer;
	}
	
	public void setProxyServer(String value)
	{
		 proxyServer = value;
	}
	
	public String getProxyPort()
	{
		return proxyPort;
	}
	
	public void setProxyPort(String value)
	{
		 proxyPort = value;
	}
	
	public String getProxyUsername()
	{
		return proxyUsername;
	}
	
	public void setProxyUsername(String value)
	{
		 proxyUsername = value;
	}
	
	public String getProxyPassword()
	{
		return proxyPassword;
	}
	
	public void setProxyPassword(String value)
	{
		proxyPassword = value;
	}
	
	/**
	 * Uses the is prefix, so the bean property is proxyPasswordSet; it returns false on a new
	 * form.
	 */
	public boolean isProxyPasswordSet()
	{
		return proxyPasswordSet;
	}
	
	public void setProxyPasswordSet(boolean value)
	{
		proxyPasswordSet = value;
	}
	
	public void setAllowNonLoginSolutionView(String allowNonLoginSolutionView) 
	{
		this.allowNonLoginSolutionView=allowNonLoginSolutionView;
	}
	
	public String getAllowNonLoginSolutionView() 
	{
		return allowNonLoginSolutionView;
	}
	
	// To configure if requesters to see all sites in my requests tab
	private boolean showAllSites = false;
	
	public void setShowAllSites(boolean showAllSites)
	{
		this.showAllSites = showAllSites;
	}
	
	public boolean getShowAllSites()
	{
		return showAllSites;
	}
	
	
	private boolean hideReqHistoryForRequester = false;
	/**
	 * Served by getAllowTechCreateReplyTemplate/setAllowTechCreateReplyTemplate, so the bean
	 * property is allowTechCreateReplyTemplate rather than the field name.
	 */
	private String allowTechToCreateRT;
    //to set the hide revision history property
	public void setHideReqHistoryForRequester(boolean hideReqHistoryForRequester) {
		this.hideReqHistoryForRequester = hideReqHistoryForRequester;
	}
	//to get the hide revision history property
	public boolean getHideReqHistoryForRequester(){
		return hideReqHistoryForRequester;
	}
   
	public void setWorklogTypeMandatory (boolean  worklogTypeMandatory) {
		this.worklogTypeMandatory = worklogTypeMandatory;
	}
	
	public boolean getWorklogTypeMandatory () {
		return worklogTypeMandatory;
    }
    
 	/**
 	 * Uses the same null guard as setEnableAcknowledgeNotification: null keeps the current value,
 	 * which is "false" on a new form. An empty string is not null, so it is stored.
 	 */
 	public void setApprovalRequiresLogin (String isApprovalLoginEnabled) {
 		if(isApprovalLoginEnabled != null){
 			this.isApprovalLoginEnabled = isApprovalLoginEnabled;
 		}
 	}
 	
 	public String getApprovalRequiresLogin () {
		return isApprovalLoginEnabled;
    }

	/**
	 * Independent of showCostToReq; each cost flag starts false and is changed only by its own
	 * setter.
	 */
	public void setShowCostToApprover (boolean showCostToApprover) {
		this.showCostToApprover = showCostToApprover;
	}
	
	public boolean getShowCostToApprover(){
		return showCostToApprover;
	}
	
	public void setShowCostToReq (boolean showCostToReq) {
		this.showCostToReq = showCostToReq;
	}
	
	public boolean getShowCostToReq () {
		return showCostToReq;
	}
	
	/**
	 * Keeps the array reference it receives rather than a copy. The getter returns that same
	 * array, so element changes made through either reference show in both.
	 */
	public void setPortalList (String[] portalList) {
		this.portalList = portalList;
	}
	
	public String[] getPortalList () {
		return portalList;
	}
	
	/**
	 * The bean property is approveIfRequesterIsAppr. The is prefix belongs only to the field name;
	 * this accessor pair uses get and set.
	 */
	public void setApproveIfRequesterIsAppr (boolean isApproveIfRequesterIsAppr) {
		this.isApproveIfRequesterIsAppr = isApproveIfRequesterIsAppr;
	}
	
	public boolean getApproveIfRequesterIsAppr () {
		return isApproveIfRequesterIsAppr;
	}
	
	public void setApproveIfAlreadyApproved (boolean isApproveIfAlreadyApproved) {
		this.isApproveIfAlreadyApproved = isApproveIfAlreadyApproved;
	}
	
	public boolean getApproveIfAlreadyApproved () {
		return isApproveIfAlreadyApproved;
	}
	
    public void setAllowTechCreateReplyTemplate(String allowTechToCreateRT) 
 	{
		this.allowTechToCreateRT = allowTechToCreateRT;
 	}

 	public String getAllowTechCreateReplyTemplate()
 	{
		return this.allowTechToCreateRT;
 	}
	/**
	 * moveStatus, moveConfiguration and moveClosureCode have no access modifier. Code in this
	 * package can therefore read and write them directly, bypassing their accessors.
	 */
	String moveStatus = null;

	public String getMoveStatus() {
		return moveStatus;
	}
	
	public void setMoveStatus(String moveStatus) {
		this.moveStatus = moveStatus;
	}

	String moveConfiguration = null;

	public String getMoveConfiguration() {
		return moveConfiguration;
	}
	
	public void setMoveConfiguration(String moveConfiguration) {
		this.moveConfiguration = moveConfiguration;
	}
	String moveClosureCode= null;

    private String allowLoginClose;
    
    /**
     * Time zone, date format and time format are stored as given Strings. Nothing here checks them
     * against a known zone ID or a valid date pattern.
     */
    private String appTimeZone;
    private String appDateFormat;
    private String appTimeFormat;
    
    public String getMoveClosureCode() {
		return moveClosureCode;
	}
	
	public void setMoveClosureCode(String moveClosureCode) {
		this.moveClosureCode = moveClosureCode;
	}
	
	public void setAllowLoginClose(String allowLoginClose) 
 	{
		this.allowLoginClose = allowLoginClose;
 	}

 	public String getAllowLoginClose()
 	{
		return this.allowLoginClose;
 	}
 	
    /**
     * Returns false on a new form, since the primitive field has no initializer.
     */
    public boolean getAllowCancelRequestDirectly () {
        return allowCancelRequestDirectly;
    }

    public void setAllowCancelRequestDirectly (boolean allowCancelRequestDirectly) {
        this.allowCancelRequestDirectly = allowCancelRequestDirectly;
    }      
    
    /**
     * Independent of actionNameForMandateComments; setting this flag neither requires nor clears
     * an action name.
     */
    public boolean getMandateApprovalComments(){
    	return mandateApprovalComments;
    }
    
    public void setMandateApprovalComments(boolean mandateApprovalComments){
    	this.mandateApprovalComments = mandateApprovalComments;
    }
    
    public String getActionNameForMandateComments(){
    	return actionNameForMandateComments;
    }
    
    public void setActionNameForMandateComments(String actionNameForMandateComments){
    	this.actionNameForMandateComments = actionNameForMandateComments;
    }
    
    public void setAppTimeZone(String timezone)
    {
        this.appTimeZone = timezone;
    }
    
    public String getAppTimeZone()
    {
        return this.appTimeZone;
    }
    
    public void setAppDateFormat(String dateformat)
    {
        this.appDateFormat = dateformat;
    }
    
    public String getAppDateFormat()
    {
        return this.appDateFormat;
    }
    
    public void setAppTimeFormat(String timeformat)
    {
        this.appTimeFormat = timeformat;
    }
    
    public String getAppTimeFormat()
    {
        return this.appTimeFormat;
    }
    
    /**
     * These Boolean wrappers start as false through autoboxing, but their setters accept null.
     * After a null is set, the getters return null, and unboxing that result throws
     * NullPointerException.
     */
    private Boolean langOverwrite = false;
    private Boolean siteTimezoneOverwrite = false;
    private Boolean personalizeTimezoneOverwrite = false;
    private Boolean dateFormatOverwrite = false;
    private Boolean timeFormatOverwrite = false;
    
    /**
	 * @return the langOverwrite
	 */
	public Boolean getLangOverwrite() {
		return langOverwrite;
	}

	/**
	 * @param langOverwrite the langOverwrite to set
	 */
	public void setLangOverwrite(Boolean langOverwrite) {
		this.langOverwrite = langOverwrite;
	}
	
	/**
	 * @return the siteTimezoneOverwrite
	 */
	public Boolean getSiteTimezoneOverwrite() {
		return siteTimezoneOverwrite;
	}

	/**
	 * @param siteTimezoneOverwrite the siteTimezoneOverwrite to set
	 */
	public void setSiteTimezoneOverwrite(Boolean siteTimezoneOverwrite) {
		this.siteTimezoneOverwrite = siteTimezoneOverwrite;
	}
	
	/**
	 * @return the personalizeTimezoneOverwrite
	 */
	public Boolean getPersonalizeTimezoneOverwrite() {
		return personalizeTimezoneOverwrite;
	}

	/**
	 * @param personalizeTimezoneOverwrite the personalizeTimezoneOverwrite to set
	 */
	public void setPersonalizeTimezoneOverwrite(Boolean personalizeTimezoneOverwrite) {
		this.personalizeTimezoneOverwrite = personalizeTimezoneOverwrite;
	}

	/**
	 * @return the dateFormatOverwrite
	 */
	public Boolean getDateFormatOverwrite() {
		return dateFormatOverwrite;
	}

	/**
	 * @param dateFormatOverwrite the dateFormatOverwrite to set
	 */
	public void setDateFormatOverwrite(Boolean dateFormatOverwrite) {
		this.dateFormatOverwrite = dateFormatOverwrite;
	}
	
	/**
	 * @return the timeFormatOverwrite
	 */
	public Boolean getTimeFormatOverwrite() {
		return timeFormatOverwrite;
	}

	/**
	 * @param timeFormatOverwrite the timeFormatOverwrite to set
	 */
	public void setTimeFormatOverwrite(Boolean timeFormatOverwrite) {
		this.timeFormatOverwrite = timeFormatOverwrite;
	}
	
	/**
	 * @return the historyRecordsLimit
	 */
	public String getHistoryRecordsLimit() {
		return historyRecordsLimit;
	}

	/**
	 * @param historyRecordsLimit the historyRecordsLimit to set
	 */
	public void setHistoryRecordsLimit(String historyRecordsLimit) {
		// Stored as given. This form does not parse the limit or check that it is positive, so any
		// string, empty or null, comes back unchanged from getHistoryRecordsLimit.
		this.historyRecordsLimit = historyRecordsLimit;
	}
}
