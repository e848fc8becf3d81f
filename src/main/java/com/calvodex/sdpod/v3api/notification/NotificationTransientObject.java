/*
 * Holds the per-notification options and context that travel with one notification: skip switches
 * for sending, visibility, recipients, validation and rule execution, sender and draft ids, module
 * details, attachment maps and the parent bean. The class is a plain holder, so every member is a
 * field with a getter and a setter and there is no validation or cross-field logic. Callers set
 * values before handing the object on, and later readers see exactly what was last assigned. Most
 * flags start false and most references start null. The exceptions are isModuleHistoryNeeded and
 * isTriggerCanBeInvoked, which start TRUE, and requestMailProperties, which starts as an empty
 * map.
 */
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.HashMap;
import java.util.logging.Logger;

public class NotificationTransientObject {
	private static Logger logger = Logger.getLogger(NotificationTransientObject.class.getName());

	/**
	 * Whether replacing of notification types is skipped
	 */
	private boolean skipReplaceNotificationTypes = false;

	/**
	 * The getter returns the raw field value, which defaults to false when never set.
	 */
	public boolean getSkipReplaceNotificationTypes() {
	    return skipReplaceNotificationTypes;
	}

	public void setSkipReplaceNotificationTypes(boolean skipReplaceNotificationTypes) {
	    this.skipReplaceNotificationTypes = skipReplaceNotificationTypes;
	}
	/**
	 * Threaded reason of the notification
	 */
	private String threaded_reason = "";

	public void setThreaded_reason(String threaded_reason) {
		this.threaded_reason = threaded_reason;
	}

	public String getThreaded_reason() {
		return threaded_reason;
	}

	/**
	 * Defaults to false, so notify base validation runs unless a caller opts out through the
	 * setter.
	 */
	private boolean canSkipNotifyBaseValidation = false;

	public boolean getCanSkipNotifyBaseValidation() {
	    return canSkipNotifyBaseValidation;
	}

	public void setCanSkipNotifyBaseValidation(boolean canSkipNotifyBaseValidation) {
	    this.canSkipNotifyBaseValidation = canSkipNotifyBaseValidation;
	}

	/**
	 * Generate the mail notification without firing it
	 */
	private boolean skipSendNotification = false;

	public boolean getSkipSendNotification() {
		return skipSendNotification;
	}

	/**
	 * The parameter name differs from the field, but the value is stored in skipSendNotification.
	 */
	public void setSkipSendNotification(boolean skipSendMailNotification) {
		this.skipSendNotification = skipSendMailNotification;
	}

	/**
	 * Skip the default setting of the visibility mode
	 */
	private boolean skipSetVisibilityMode = false;

	public boolean getSkipSetVisibilityMode() {
		return skipSetVisibilityMode;
	}

	public void setSkipSetVisibilityMode(boolean skipSetVisibilityMode) {
		this.skipSetVisibilityMode = skipSetVisibilityMode;
	}

	/**
	 * Skip the default setting of the recipient details
	 */
	private boolean skipAddRecipientDetails = false;

	public boolean getSkipAddRecipientDetails() {
		return skipAddRecipientDetails;
	}

	public void setSkipAddRecipientDetails(boolean skipAddRecipientDetails) {
		this.skipAddRecipientDetails = skipAddRecipientDetails;
	}

	private boolean isFromConversationMail = false;

	public boolean getIsFromConversationMail() {
		return isFromConversationMail;
	}

	public void setIsFromConversationMail(boolean isFromConversationMail) {
		this.isFromConversationMail = isFromConversationMail;
	}

	private boolean isSystemUserForSender = false;

	public boolean getIsSystemUserForSender() {
		return isSystemUserForSender;
	}

	public void setIsSystemUserForSender(boolean isSystemUserForSender) {
		this.isSystemUserForSender = isSystemUserForSender;
	}

	/*
	 * Whether the notification is a system notification
	 */
	private Boolean isSystemNotification = Boolean.FALSE;

	public Boolean getIsSystemNotification() {
		return isSystemNotification;
	}

	public void setIsSystemNotification(Boolean isSystemNotification) {
		this.isSystemNotification = isSystemNotification;
	}
	
	/*
	 * Whether rule execution is skipped for system mails
	 */
	private Boolean skipRuleExecutionForSystemMail = Boolean.FALSE;
	
	public Boolean getSkipRuleExecutionForSystemMail() {
		return skipRuleExecutionForSystemMail;
	}

	/**
	 * The parameter is a primitive boolean that is autoboxed, so this field cannot become null
	 * through the setter, unlike isSystemNotification.
	 */
	public void setSkipRuleExecutionForSystemMail(boolean skipRuleExecutionForSystemMail) {
		this.skipRuleExecutionForSystemMail = skipRuleExecutionForSystemMail;
	}

	/*
	 * Id of the sending user
	 */
	private Long fromUserId = null;

	public void setFromUserId(Long fromUserId) {
		this.fromUserId = fromUserId;
	}

	public Long getFromUserId() {
		return fromUserId;
	}

	/*
	 * Id of the old draft; null if there is none
	 */
	private Long oldDraftId = null;

	public void setOldDraftId(Long oldDraftId) {
		this.oldDraftId = oldDraftId;
	}

	public Long getOldDraftId() {
		return oldDraftId;
	}

	/*
	 * Flag for identifying the module is going to merge
	 */
	private boolean isFromMergeRequest = false;

	public boolean getIsFromMergeRequest() {
		return isFromMergeRequest;
	}

	public void setIsFromMergeRequest(boolean isFromMergeRequest) {
		this.isFromMergeRequest = isFromMergeRequest;
	}

	private String module = null;

	/**
	 * This getter and the String, Long and HashMap accessors below declare throws Exception, so
	 * callers must catch or propagate it even though the bodies only read or assign the field.
	 */
	public String getModule() throws Exception {
		return module;
	}

	public void setModule(String module) throws Exception {
		this.module = module;
	}

	private String dbDescription = null;

	public String getDbDescription() throws Exception {
		return dbDescription;
	}

	public void setDbDescription(String dbDescription) throws Exception {
		this.dbDescription = dbDescription;
	}

	/**
	 * The original notification type before any replacement
	 */

	private String originalNotificationType = null;

	public String getOriginalNotificationType() throws Exception {
		return originalNotificationType;
	}

	public void setOriginalNotificationType(String originalNotificationType) throws Exception {
		this.originalNotificationType = originalNotificationType;
	}

	/**
	 * In-Reply-To value of the mail
	 */

	private String inReplyTo = null;

	public String getInReplyTo() throws Exception {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) throws Exception {
		this.inReplyTo = inReplyTo;
	}

	private Long moduleId = null;

	public Long getModuleId() throws Exception {
		return moduleId;
	}

	public void setModuleId(Long moduleId) throws Exception {
		this.moduleId = moduleId;
	}

	/* * Attachment */
	private HashMap copyAttachmentDetail = null;

	/**
	 * The setter name ends in Details while its getter is getCopyAttachmentDetail; both read and
	 * write the same field.
	 */
	public void setCopyAttachmentDetails(HashMap copyAttachmentDetail) throws Exception {
		this.copyAttachmentDetail = copyAttachmentDetail;
	}

	public HashMap getCopyAttachmentDetail() throws Exception {
		return copyAttachmentDetail;
	}

	/* * Inline Attachment */
	private HashMap inlineAttachments = null;

	public void setInlineAttachments(HashMap inlineAttachments) throws Exception {
		this.inlineAttachments = inlineAttachments;
	}

	public HashMap getInlineAttachments() throws Exception {
		return inlineAttachments;
	}

	/**
	 * Variable to track whether a request is reopened or not
	 */
	private boolean reOpenFlag = false;

	public boolean getReOpenFlag() {
		return reOpenFlag;
	}

	public void setReOpenFlag(boolean reOpenFlag) {
		this.reOpenFlag = reOpenFlag;
	}

	/**
	 * Variable to store request mail properties
	 */
	private HashMap requestMailProperties = new HashMap();

	/**
	 * Returns the stored map itself, so entries a caller adds or removes change this object's
	 * state directly.
	 */
	public HashMap getRequestMailProperties() {
		return requestMailProperties;
	}

	public void setRequestMailProperties(HashMap requestMailProperties) {
		this.requestMailProperties = requestMailProperties;
	}

	/**
	 * Whether the module history has to be updated
	 */

	private Boolean isModuleHistoryNeeded = Boolean.TRUE;

	public Boolean getIsModuleHistoryNeeded() {
		return isModuleHistoryNeeded;
	}

	public void setIsModuleHistoryNeeded(Boolean isModuleHistoryNeeded) {
		this.isModuleHistoryNeeded = isModuleHistoryNeeded;
	}

	/**
	 * The parent entity bean object
	 */
	private EntityBeanObject bean = null;

	/**
	 * Stores the reference that is passed in, so later changes to that bean are visible through
	 * getParentBean.
	 */
	public void setParentBean(EntityBeanObject bean) {
		this.bean = bean;
	}

	public EntityBeanObject getParentBean() {
		return this.bean;
	}

	private Long queueId = null;

	public Long getQueueId() {
		return queueId;
	}

	public void setQueueId(Long queueId) {
		this.queueId = queueId;
	}

	private String oldConvId = null;

	public String getOldConvId() {
		return oldConvId;
	}

	public void setOldConvId(String oldConvId) {
		this.oldConvId = oldConvId;
	}

	/**
	 * Whether the trigger can be invoked
	 */

	private Boolean isTriggerCanBeInvoked = Boolean.TRUE;

	public Boolean getIsTriggerCanBeInvoked() {
		return isTriggerCanBeInvoked;
	}

	public void setIsTriggerCanBeInvoked(Boolean isTriggerCanBeInvoked) {
		this.isTriggerCanBeInvoked = isTriggerCanBeInvoked;
	}
}
