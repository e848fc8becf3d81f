/*
 * Builds, stores, sends and cleans up notifications for the v3 API by combining database queries,
 * nested internal API calls and the mail and SMS factories. Recipient rows are read into TO, CC
 * and BCC arrays and then turned into email_id objects for the bean, while
 * addNotificationRecipientsInTable writes bean addresses back as recipient rows without
 * duplicates. Attachments already stored on a draft or a parent record are found by paging through
 * attachment list calls and copied through AttachmentUtil, and other attachment entries pass
 * through unchanged. sendNotificationsUsingAPI puts together a bean plus a
 * NotificationTransientObject and runs the add API as the system user. getInstance(String) picks a
 * request-specific subclass by reflection and stores it in the shared static field, which the
 * no-argument getInstance then returns.
 */
package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationV3APIUtil {

    /**
     * Shared instance handed out by both getInstance overloads; the overload that takes a module
     * replaces it on every call, so a later no-argument getInstance returns whichever instance was
     * chosen last.
     */
    static NotificationV3APIUtil notificationV3APIUtil=null;

    private static Logger logger = Logger.getLogger(NotificationV3APIUtil.class.getName());
    
    /**
     * Module name recorded only when getInstance(String) picks the request subclass; when it is
     * non-empty, getAllowedFileAttachmentsDirForCopy adds that module's attachment folder.
     */
    protected String module ="";
    /**
     * Creates the base instance lazily on first use and reuses it afterwards, unless
     * getInstance(String) has already put a different object in the shared field.
     */
    public static NotificationV3APIUtil getInstance(){
    	if(notificationV3APIUtil==null){
    		notificationV3APIUtil= new NotificationV3APIUtil();
    	}
    	
    	return notificationV3APIUtil;
    }
    
    /**
     * Any module name containing "request" (for example "request" or "request_note") resolves to
     * the request subclass through its own static getInstance, called by reflection with a null
     * target, and gets its module field set. Every other name, null included, gets a new base
     * instance. Both branches overwrite the shared field.
     */
    public static NotificationV3APIUtil getInstance(String module) throws Exception {
        if (module!=null && module.contains("request")){
            
        	notificationV3APIUtil = (NotificationV3APIUtil) Class.forName("com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil").getMethod("getInstance").invoke(null);
        	notificationV3APIUtil.module = module;
        	
        } else {
        	notificationV3APIUtil = new NotificationV3APIUtil();
        }
        
        return notificationV3APIUtil;
    }
    /**
     * Changes only the visibility flag: a new bean with just is_public set is sent as a nested
     * UPDATE on the same entity id and navigation, run as the caller's user. Success adds a
     * localized success message to the outer request's response. On failure the nested call's
     * messages are copied over. Input without is_public returns the response unchanged.
     */
    public APIResult updateNotificationScope(APIRequest apiRequest, Entity entity) throws Exception {
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if(inputData != null && inputData.has("is_public")){
            NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(entity);
            notifyBean.setValue("is_public", inputData.optBoolean("is_public"));

            APIRequest apirequest = SDPAPIUtil.invokeAPICall(entity.getName(), apiRequest.entityId, EntityOperation.UPDATE, notifyBean, apiRequest.navigationInfo, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE ,apiRequest.userId, Boolean.FALSE,null,false);

            if(SDPAPIUtil.isAPICallSuccessfull(apirequest)){
                EntityMessages messages =new EntityMessages();
                messages.addLocalizedSuccessMessage("sdp.admin.common.updatedsuccessfully");
                apiRequest.er.addMessages(messages);
            }
            else {
                apiRequest.er.addMessages(apirequest.er.getMessages());
            }

        }
        return new APIResult(apiRequest.er);
    }

    /**
     * Loads the recipient rows of one notification by left-joining the base table to the recipient
     * table on NOTIFICATIONID, then sorts each address by its TO_CC_BCC value.
     */
    public HashMap<String,JSONArray> getRecipientDetails( String baseTableName, String recipientTableName, Long notifyID) throws Exception {

        Criteria critWO = new Criteria(Column.getColumn(baseTableName, "NOTIFICATIONID"), (Object)notifyID, QueryConstants.EQUAL);

        SelectQueryImpl notifySQImpl = new SelectQueryImpl(Table.getTable(baseTableName));
        // A left join keeps the base row even when there are no recipient rows, so containsTable
        // below can tell "notification exists" apart from "has recipients".
        Join woRecipiJoin = new Join(baseTableName,recipientTableName, new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);

        notifySQImpl.addJoin(woRecipiJoin);
        notifySQImpl.addSelectColumn(Column.getColumn(baseTableName, "NOTIFICATIONID"));

        notifySQImpl.addSelectColumn(Column.getColumn(recipientTableName, "*"));
        notifySQImpl.setCriteria(critWO);

        DataObject recipientDo = DataAccessUtil.getInstance().get(notifySQImpl);

        HashMap<String,JSONArray> recipientMap = new HashMap<>();

        JSONArray ccAddress = new JSONArray();
        JSONArray toAddress = new JSONArray();
        JSONArray bccAddress = new JSONArray();


        // When no base row matches, the three arrays stay empty and are still returned.
        if(recipientDo.containsTable(baseTableName)) {
            Iterator recipIterator = recipientDo.getRows(recipientTableName);

            while (recipIterator.hasNext()) {

                Row recipientRow = (Row) recipIterator.next();
                String recipientType = (String) recipientRow.get("TO_CC_BCC");
                String recipientmailID = (String) recipientRow.get("RECIPIENT_EMAIL");


                // Type matching ignores case, so "To", "TO" and "to" all count as TO. Rows with a
                // null or unknown type are dropped.
                if (recipientType != null && "to".equalsIgnoreCase(recipientType)) {

                    toAddress.put(recipientmailID);

                } else if (recipientType != null && "cc".equalsIgnoreCase(recipientType)) {

                    ccAddress.put(recipientmailID);

                } else if (recipientType != null && "bcc".equalsIgnoreCase(recipientType)) {
                    bccAddress.put(recipientmailID);
                }
            }

        }

        // The map always holds all three keys, possibly with empty arrays, so callers can look
        // them up without null checks.
        recipientMap.put("CCADDRESS",ccAddress);
        recipientMap.put("TOADDRESS",toAddress);
        recipientMap.put("BCCADDRESS",bccAddress);



        return recipientMap;
    }





    /**
     * Fills the bean's TO, CC and BCC lists from the stored recipient rows, turning each raw
     * address into an email_id object through emailsFormatter. It needs an API request in
     * APIContext, because it reads transient values from it.
     */
    public void appendRecipientDetails(String baseTableName, String childTableName, NotificationBean notifyBean) throws Exception {
        HashMap<String,JSONArray> recipientMap = getRecipientDetails(baseTableName,childTableName,notifyBean.getNotificationID());

        if(recipientMap!=null) {

            APIRequest apiRequest = APIContext.getAPIRequest();

            Boolean fromWebClient = false;
            Boolean fromDocTool = false;

            if(apiRequest.getTransientValue("fromWebClient") != null && ((Boolean) apiRequest.getTransientValue("fromWebClient"))){
                fromWebClient=true;
            }

            if(apiRequest.getTransientValue("Referer") != null && apiRequest.getTransientValue("Referer").toString().contains("/SetUpWizard.do?forwardTo=apidoc")){
                fromDocTool = true;
            }


                // Each recipient list is replaced as a whole, so addresses already on the bean are
                // overwritten, not merged.
                if(recipientMap.containsKey("TOADDRESS")) {
                    notifyBean.setEmailTO(emailsFormatter(recipientMap.get("TOADDRESS")));
                }
                if(recipientMap.containsKey("CCADDRESS")) {
                    notifyBean.setEmailCC(emailsFormatter(recipientMap.get("CCADDRESS")));
                }
                if(recipientMap.containsKey("BCCADDRESS")) {
                    notifyBean.setEmailBCC(emailsFormatter(recipientMap.get("BCCADDRESS")));
                }

        }

    }

    /**
     * Adds one recipient row per address of the given type to notifyDO, using the NOTIFICATIONID
     * of the first base-table row already in that data object. emailType must be exactly "TO",
     * "CC" or "BCC"; any other value leaves the list null and adds nothing.
     */
    public void addNotificationRecipientsInTable(String baseTableName, String recipientsTableName, NotificationBean notifyBean, DataObject notifyDO, String emailType) throws Exception
    {
        List<String> emailidlist = null;
        if ("TO".equals(emailType)){
            emailidlist = Arrays.asList(notifyBean.getEmailTOAsString().split(","));
        }
        else if ("CC".equals(emailType)){
            // CC leaves out addresses that are also in TO, and BCC below leaves out addresses in
            // TO or CC. With TO "a,b", CC "b,c" and BCC "a,c,d", only c is written as CC and only
            // d as BCC, so each address is stored under one type.
            emailidlist = new ArrayList(Arrays.asList(notifyBean.getEmailCCAsString().split(",")));
            emailidlist.removeAll(Arrays.asList(notifyBean.getEmailTOAsString().split(",")));
        }
        else if ("BCC".equals(emailType)){
            emailidlist = new ArrayList(Arrays.asList(notifyBean.getEmailBCCAsString().split(",")));
            emailidlist.removeAll(Arrays.asList(notifyBean.getEmailTOAsString().split(",")));
            emailidlist.removeAll(Arrays.asList(notifyBean.getEmailCCAsString().split(",")));
        }

        String emailID = null;
        // Nothing is written when notifyDO is null or empty, because there would be no base row to
        // take the NOTIFICATIONID from.
        if(emailidlist != null && notifyDO!=null && !notifyDO.isEmpty() ) {
            Column emailColumn = Column.getColumn(recipientsTableName,"RECIPIENT_EMAIL");
            for(int i=0; i<emailidlist.size(); i++) {
                emailID = emailidlist.get(i);
                // Empty pieces from splitting, such as after a trailing comma, are skipped.
                if (emailID != null && !"".equalsIgnoreCase(emailID)) {
                    Criteria emailCrit = new Criteria(emailColumn,emailID,QueryConstants.EQUAL,false);
                    // A row already holding this address in the recipient table is left alone, so
                    // calling this more than once does not create duplicate recipients.
                    Row recpRow = notifyDO.getRow(recipientsTableName,emailCrit);

                    if (recpRow != null) {
                        logger.log(Level.FINE, "{0} is already present in conversationDO ::: {1}", new Object[] {emailID, recpRow });
                    } else {
                        Row row = new Row(recipientsTableName);
                        row.set("NOTIFICATIONID", notifyDO.getFirstValue(baseTableName, "NOTIFICATIONID"));
                        row.set("TO_CC_BCC", emailType);
                        row.set("RECIPIENT_EMAIL", emailID);
                        notifyDO.addRow(row);
                    }
                }
            }
        }
    }
    
    /**
     * Sends the bean's TO string as SMS recipients with its subject and description as the text,
     * tagged with the transient's module and module id when a transient is given. The user comes
     * from the API context. A returned message id is stored on the bean.
     */
    public void sendSMSNotification(NotificationBean notificationBean, NotificationTransientObject notifyTrans) throws Exception {
    	//send sms
      	String module = null;
		Long moduleId = null;
		if(notifyTrans != null) {
			moduleId = notifyTrans.getModuleId();	
			module = notifyTrans.getModule();	
		}
    	String messageID= NotificationFactory.getInstance().sendSMSNotification(module, moduleId, notificationBean.getEmailTOAsString(),notificationBean.getSubject(),notificationBean.getDescription(),  ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
    	
    	if(messageID!=null) {
    		logger.log(Level.INFO, "Sms sent : {0}", new Object[]{messageID});
    		notificationBean.setMessageID(messageID);
    	}

    }
    
    /**
     * Runs when a notification is sent from a draft: it lists the drafts under parentURL, takes
     * the first one and, if that draft has attachments, copies the bean's attachments that belong
     * to the draft onto the parent through AttachmentUtil. Other attachment entries are kept as
     * they are.
     */
    public void handleDraftAttachments(NotificationBean notifyBean, String parentURL, Long userId, String entityName) throws Exception{
    	
    	JSONArray attachments = notifyBean.getAttachments();
    	if(attachments!=null && attachments.length()>0){
    		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(parentURL);
        	// Draft listing runs as userId; a failed call, an empty result or a draft without
        	// attachments leaves the bean's attachments unchanged.
        	APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entityName, null, navInfo, null, null, userId, Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
        	
        	if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);

                if(!JSONObject.NULL.equals(resultJSON)) {

                    JSONArray drafts = resultJSON.optJSONArray("drafts");

                    if(drafts != null && drafts.length() > 0) {

                        JSONObject draft = drafts.optJSONObject(0);

                        if(!JSONObject.NULL.equals(draft) && draft.has("has_attachments") && draft.optBoolean("has_attachments")) {
                            // Attachments of the chosen draft are listed under
                            // parentURL/<draftId>/attachments, starting at the first row with
                            // pages of 100; getAllAttachmentsBasedOnNav follows further pages on
                            // its own.
                            NavigationInfo oldAttachNav = SDPAPIUtil.getNavigationInfo(parentURL + "/" + draft.optString("id") + "/attachments");

                            JSONObject listInfo = new JSONObject();
                            HashMap<Long,JSONObject> parentAttachments = new HashMap<>();

                            listInfo.put("start_index", "1");
                            listInfo.put("row_count", "100");

                            getAllAttachmentsBasedOnNav(oldAttachNav, new JSONObject().put("list_info", listInfo), parentAttachments, userId);

                            ArrayList<Long> attachmentsToCopy = new ArrayList<>();
                            JSONArray attachArray = notifyBean.getAttachments();
                            JSONArray newAttachments = new JSONArray();

                            for(int i=0; i<attachArray.length(); i++) {
                                JSONObject attachObj = attachArray.optJSONObject(i);

                                if(!JSONObject.NULL.equals(attachObj)) {
                                    Long attachmentId = attachObj.optLong("id");

                                    // Ids are compared as Long values; an entry without an id
                                    // gives 0 from optLong and so is only copied if the draft
                                    // listing also produced key 0.
                                    if(parentAttachments.containsKey(attachmentId)) {
                                        // copy existing attachment
                                        attachmentsToCopy.add(attachmentId);
                                    }
                                    else {
                                        newAttachments.put(attachObj);
                                    }
                                }
                            }

                            if(attachmentsToCopy.size() > 0) {
                                NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);

                                APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachmentsToCopy, newNav, Entity.getByName(entityName), null, userId, "attachments");

                                // The copy call may return one object or an array, so both are
                                // turned into a JSONArray before being added after the untouched
                                // entries.
                                if (apiResult.er.getData() != null) {
                                    JSONArray copiedAttachmentList = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
                                    newAttachments.putAll(copiedAttachmentList);
                                }

                                // A failed copy is only logged. Entries that did get copied still
                                // end up on the bean, so a failure does not stop the send.
                                if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                                    logger.log(Level.SEVERE, "Error while copying draft attachments to notification: " + apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                                }
                            }

                            // The bean's attachments are replaced only when something remains; if
                            // nothing was copied and nothing was kept, the original array stays on
                            // the bean.
                            if(newAttachments.length() > 0) {
                                notifyBean.setAttachments(newAttachments);
                            }
                        }
                    }
                }
        	}
    	}
    }
    
    /**
     * Collects every attachment under navInfo into outputArr, keyed by id, by calling the
     * attachment list API and calling itself again while list_info.has_more_rows is true. The
     * result array is read under the name of the navigation's reference field.
     */
    public void getAllAttachmentsBasedOnNav(NavigationInfo navInfo, JSONObject inputData, HashMap<Long,JSONObject> outputArr, Long userId) throws Exception {
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", inputData, navInfo, null, null, userId, Boolean.FALSE, Boolean.FALSE, null, null, null, Boolean.FALSE);
        	
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);

            if(!JSONObject.NULL.equals(resultJSON)) {

                JSONArray attachments = resultJSON.optJSONArray(navInfo.getRefField().getName());
                if (attachments != null && attachments.length() > 0) {

                    for (int i = 0; i < attachments.length(); i++) {
                        JSONObject attachObj = attachments.optJSONObject(i);
                        if(!JSONObject.NULL.equals(attachObj)) {
                            outputArr.put(attachObj.optLong("id"), attachObj);
                        }
                    }
                }

                Boolean hasMore = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");

                if(hasMore) {
                    logger.log(Level.INFO, "Fetching next set of 100 values");
                    JSONObject listInfo = inputData.optJSONObject("list_info");
                    // Moves the window forward by the fixed page size: a start_index of "1" is
                    // read as 1 and becomes 101, then 201 and so on. inputData is changed in place
                    // and passed to the next call.
                    listInfo.put("start_index", listInfo.optInt("start_index") + 100);
                    inputData.put("list_info", listInfo);

                    getAllAttachmentsBasedOnNav(navInfo, inputData, outputArr, userId);
                }
        	}
        }
        else {
            // Any failed list call, the first or a later page, ends the whole collection with this
            // API error. Entries collected before the failure stay in outputArr.
            throw new SDPAPIException(4001, "copied_from");
        }
    }

    /**
     * Same split as handleDraftAttachments, but the source attachments come from every navigation
     * in navInfoList and the copies are made for the notification entity under parentURL. Returns
     * the combined array, or null when attachArray is null.
     */
    public JSONArray modifyAttachmentsObject(JSONArray attachArray, Long entityID, Long copiedFromModuleID, Long userId, String copiedFromModule, String parentURL, ArrayList<NavigationInfo> navInfoList) throws Exception {
        if(attachArray != null) {
            HashMap<Long,JSONObject> parentAttachments = new HashMap<>();

            // A null navInfoList leaves the lookup map empty, so every entry is returned unchanged
            // and nothing is copied.
            if(navInfoList != null) {
                Iterator itr = navInfoList.iterator();
                while (itr.hasNext()) {
                    NavigationInfo navInfo = (NavigationInfo) itr.next();

                    JSONObject listInfo = new JSONObject();
                    listInfo.put("start_index", "1");
                    listInfo.put("row_count", "100");

                    getAllAttachmentsBasedOnNav(navInfo, new JSONObject().put("list_info", listInfo), parentAttachments, userId);

                }
            }


            ArrayList<Long> attachmentsToCopy = new ArrayList<>();
            JSONArray newAttachments = new JSONArray();

            for(int i=0; i<attachArray.length(); i++) {
                JSONObject attachObj = attachArray.optJSONObject(i);
                if(!JSONObject.NULL.equals(attachObj)) {
                    Long attachmentId = attachObj.optLong("id");

                    if(parentAttachments.containsKey(attachmentId)) {
                        // copy existing attachment
                        attachmentsToCopy.add(attachmentId);
                    }
                    else {
                        newAttachments.put(attachObj);
                    }
                }
            }

            if(attachmentsToCopy.size() > 0) {
                NavigationInfo newNav = SDPAPIUtil.getNavigationInfo(parentURL);

                APIResult apiResult = AttachmentUtil.getInstance().handleAttachments(attachmentsToCopy, newNav, Entity.getByName("notification"), null, userId, "attachments");

                if (apiResult.er.getData() != null) {
                    JSONArray copiedAttachments = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
                    newAttachments.putAll(copiedAttachments);
                }

                // A copy failure is logged and the partial result is still returned, matching the
                // draft path above.
                if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
                    logger.log(Level.SEVERE, "Error while copying attachments to notification: " + apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
                }
            }

            return newAttachments;
        }
        return null;
    }
    
    /**
     * Returns the transient object stored on the request, creating and storing one on first use,
     * so later steps of the same request share one instance. A null request gets a new object that
     * is not stored anywhere.
     */
    public static NotificationTransientObject getNotificationTransientObject(APIRequest apiRequest) {

		// Create Transient if not present
		NotificationTransientObject notifyTrans = new NotificationTransientObject();

		if (apiRequest != null) {
			notifyTrans = (NotificationTransientObject) apiRequest.getTransientValue("notification_transient_object");
			if (notifyTrans == null) {
				notifyTrans = new NotificationTransientObject();
				apiRequest.setTransientValue("notification_transient_object", notifyTrans);
			}
		}

		return notifyTrans;

	}

    // Send mail
	public void sendMailNotification(NotificationBean notifyBean, NotificationTransientObject notifyTrans) throws Exception {

        // Sender, user id and report title are never assigned in this method, so the builder
        // always receives null for them.
        Long queueID = null;
        Long userID = null;
        Long moduleID = null;
        String inReplyTo = null;
        String sender = null;
        String reportTitle = null;
		String module = null;
        Boolean isSystemNotification = Boolean.FALSE;

        ArrayList<Long> attachIDs = new ArrayList<>();

        HashMap inlineAttachments = null;

        // Without a transient, queue, module, in-reply-to and inline attachments stay null and the
        // mail is not marked as a system notification.
        if(notifyTrans != null) {
            queueID = notifyTrans.getQueueId();
            moduleID = notifyTrans.getModuleId();
			module = notifyTrans.getModule();
            isSystemNotification = notifyTrans.getIsSystemNotification();
            inReplyTo = notifyTrans.getInReplyTo();
            inlineAttachments = notifyTrans.getInlineAttachments();

        }

        String toAddress = notifyBean.getEmailTOAsString();
        String ccAddress = notifyBean.getEmailCCAsString();
        String bccAddress = notifyBean.getEmailBCCAsString();

        String subject = notifyBean.getSubject();
        String content = notifyBean.getDescription();
        String contentType = notifyBean.getContentType();

        JSONArray attachments = notifyBean.getAttachments();

        // Each attachment entry must carry a numeric id; getLong throws if one lacks it, which
        // stops the send before anything is built.
        if(attachments != null && attachments.length() > 0) {
            for(Object attachObj : attachments){
                attachIDs.add(((JSONObject)attachObj).getLong("id"));
            }
        }

        OutgoingMailBuilder builder = new OutgoingMailBuilder();

        // Partial sending is turned off for every mail built here; what that means for partly
        // invalid address lists is decided by the mail factory.
        OutgoingMail outgoingMail = builder.setSender(sender)
                .setToAddress(toAddress)
                .setTitle(subject)
                .setDescription(content)
                .setCcAddress(ccAddress)
                .setBccAddress(bccAddress)
                .setContentType(contentType)
                .setAttachmentIds(attachIDs)
                .setUserId(userID)
                .setSystemNotification(isSystemNotification)
                .setQueueId(queueID)
                .setInReplyTo(inReplyTo)
                .setReportTitle(reportTitle)
                .setModule(module)
                .setModuleId(moduleID)
                .setInlineAttachments(inlineAttachments)
                .setSendPartial(false)
                .build();

        String messageID = NotificationFactory.getInstance().sendMail(outgoingMail);

        // A null message id leaves the bean's message id as it was.
        if(messageID != null) {
            notifyBean.setMessageID(messageID);
        }

    }

    /**
     * Folder names that copySystemNotificationAttachments accepts as copy sources: the folder of
     * this instance's module, if one is set, plus notification_template. With module "request" the
     * list is that module's folder followed by notification_template.
     */
    protected List<String> getAllowedFileAttachmentsDirForCopy() {
        List<String> allowedDirectoryNames = new ArrayList<>();

        if (module != null && !module.equals("")){
            allowedDirectoryNames.add(AttachmentUtil.getInstance().getFolderNameForModule(module));
        }
        allowedDirectoryNames.add("notification_template");

        return allowedDirectoryNames;
    }
    /**
     * For users who are not technicians in the current API context, narrows the query to rows
     * whose ISPUBLIC column is true, ANDed with any existing criteria. Technicians get the query
     * unchanged. A null query is ignored.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, String tableName) throws Exception {
        if(query != null) {

            Criteria queryCriteria = query.getCriteria();

            if(!ServiceDeskUtil.getInstance().isTechnicianInAPIContext()){
                Criteria requesterCriteria = new Criteria(Column.getColumn(tableName, "ISPUBLIC"), true, QueryConstants.EQUAL);

                if(queryCriteria != null){
                    queryCriteria = queryCriteria.and(requesterCriteria);
                } else{
                    queryCriteria = requesterCriteria;
                }
            }

            // The criteria are set back even when unchanged, which leaves a technician's query as
            // it came in.
            query.setCriteria(queryCriteria);
        }
    }

    /**
     * Joins the email_id values of an array of objects into one comma-separated string, in order
     * of first appearance and without repeats. For example [{a},{b},{a}] gives "a,b".
     */
    public String toCCAddressFormatter(JSONArray toCCAddress)throws Exception{
        StringBuffer emailIDs = new StringBuffer();
        JSONObject emailJson = new JSONObject();
        String emailID = null;

        if (toCCAddress != null && toCCAddress.length() > 0) {
            for (int i = 0; i < toCCAddress.length(); i++) {
                emailJson = toCCAddress.optJSONObject(i);

                if (emailJson != null) {
                    emailID = emailJson.optString("email_id");

                    // Duplicates are found by splitting the text built so far, so matching is
                    // exact and case-sensitive: "A@x" and "a@x" both stay.
                    if (emailID != null && !Arrays.asList(emailIDs.toString().split(",")).contains(emailID)) {

                        if (emailIDs.length() != 0) {
                            emailIDs.append(",");
                        }
                        emailIDs.append(emailID);
                    }
                }

            }
        }

        return emailIDs.toString();
    }
    
    public  JSONArray emailsFormatter(JSONArray emailArray)throws Exception{
    	JSONArray formattedEmailArray = new JSONArray();
    	JSONObject emailIdJson=null;
    	for(int i=0;i<emailArray.length();i++) {
    		int firstIndex;
    		int lastIndex;
    		emailIdJson = new JSONObject();
    		String mail=emailArray.optString(i);
    		if(mail!=null && !"".equals(mail.trim())) {
	    		if(mail.contains(">") && mail.contains("<")) {
	    			firstIndex=mail.indexOf("<");
		    		lastIndex=mail.lastIndexOf(">");
		    		mail=mail.substring(firstIndex+1, lastIndex);
	    		}
	    		emailIdJson.put("email_id",mail);
	    		formattedEmailArray.put(emailIdJson);
    		}
    	}
    	return formattedEmailArray;
    }

    public JSONArray emailIdsFormatter(String emailArray)throws Exception{
        ArrayList<String> emailArrayList = new ArrayList<String>();
        Collections.addAll(emailArrayList, emailArray.toLowerCase().split(","));
        return emailIdsFormatter(emailArrayList);
    }

    /**
     * Wraps each string in its own email_id object, in list order, with no trimming, filtering or
     * duplicate check.
     */
    public JSONArray emailIdsFormatter(ArrayList<String> emailArray)throws Exception{
        JSONArray formattedEmailArray = new JSONArray();
        emailArray.forEach((email)-> {
            JSONObject emailIdJson = new JSONObject();
            emailIdJson.put("email_id", email);
            formattedEmailArray.put(emailIdJson);
        });
        return formattedEmailArray;
    }

    /**
     * Fetches the notification named by the current request's entity id again through the GET API,
     * under /<moduleName>/<parentId>/notifications, as the user in the API context. The cast
     * assumes the GET result data is a NotificationBean.
     */
    public NotificationBean getNotificationBean(String moduleName, String entityName) throws Exception {
        APIRequest notifyRequest = APIContext.getAPIRequest();
        Long notifyID = notifyRequest.entityId;
        Long moduleID = notifyRequest.navigationInfo.getParentId();

        String urlPath = "/"+moduleName+"/"+moduleID+"/notifications";
        APIRequest newAPIRequest = SDPAPIUtil.invokeGetAPI(entityName, notifyID, urlPath, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, false, false, null);
        return (NotificationBean) newAPIRequest.er.getData();
    }

    public String getSenderEmailId() throws Exception {

        // Reads the configured outgoing address and returns its email field; null is returned when
        // outgoing_address is missing or JSON null.
        JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
        if(outgoingMailDetailsObj.has("outgoing_address") && !JSONObject.NULL.equals(outgoingMailDetailsObj.optJSONObject("outgoing_address"))) {

            JSONObject outgoingMail = outgoingMailDetailsObj.getJSONObject("outgoing_address");
            return outgoingMail.optString("email");
        }

        return null;
    }

    /**
     * Defaults for system-sent notifications: no triggers, no module history, notification-type
     * replacement skipped, and the mail flagged as a system notification tied to the given module
     * and id.
     */
    public NotificationTransientObject getDefaultTransientForNotification(String entity, Long entityId) throws Exception {
        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setSkipReplaceNotificationTypes(Boolean.TRUE);
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
        notifyTrans.setModule(entity);
        notifyTrans.setModuleId(entityId);
        notifyTrans.setIsSystemNotification(Boolean.TRUE);
        return notifyTrans;
    }

    /**
     * Gives /<plural entity name>/<id>/notifications. The parent name is lowercased first, so
     * "Request" and 5 look up entity "request" and use its plural name with id 5.
     */
    public String getDefaultURLPathForNotification(String parentEntity, Long parentEntityId) {
        Entity entity = Entity.getByName(parentEntity.toLowerCase());
        return "/"+ entity.getPluralName() +"/"+parentEntityId+"/notifications";
    }

    /**
     * Maps an entity, or a note under it, to the notification entity it reports into; notes share
     * their parent's notification entity, and approval clarifications use request notifications.
     */
    public static HashMap<String,String> childEntityToNotifyEntity =new HashMap<>();
    static {
        childEntityToNotifyEntity.put("request_note", "request_notification");
        childEntityToNotifyEntity.put("request", "request_notification");
        childEntityToNotifyEntity.put("change_note", "change_notification");
        childEntityToNotifyEntity.put("change", "change_notification");
        childEntityToNotifyEntity.put("approval_clarification", "request_notification");
        childEntityToNotifyEntity.put("release", "release_notification");
        childEntityToNotifyEntity.put("problem", "problem_notification");
        childEntityToNotifyEntity.put("problem_note", "problem_notification");
    }
    /**
     * Returns null for any child entity not in the map.
     */
    public Entity getNotificationEntityBasedOnChild(String childEntityName){
        if(childEntityToNotifyEntity.containsKey(childEntityName)){
            return Entity.getByName(childEntityToNotifyEntity.get(childEntityName));
        }
        return null;
    }

    /**
     * Shortest form: no attachment copying, no separate stored description and no caller
     * transient, so default transient values are used.
     */
    public Boolean sendNotificationsUsingAPI(String subject, String content, String parentEntity, Boolean isPublic, Long parentEntityId, Entity entity, String notificationType, String toAddress, String contentType, String ccAddress, String mode) throws Exception {
        return sendNotificationsUsingAPI(subject, content, parentEntity, isPublic, parentEntityId, entity, notificationType, toAddress, contentType, ccAddress, mode, null, null, null);
    }

    /**
     * Copies the given attachments, id mapped to source module, onto the notification path, but
     * only ids whose module folder is in getAllowedFileAttachmentsDirForCopy; others are dropped
     * without notice. Returns an empty array when nothing qualifies or the copy gives no data.
     */
    public JSONArray copySystemNotificationAttachments(Entity entity, String reqPath, HashMap<Long,String> attachmentDetail) throws Exception {
        JSONArray copiedAttachments = new JSONArray();
        if(attachmentDetail!=null && attachmentDetail.size()>0){
            ArrayList<Long> allowedAttachIDs= new ArrayList<>();
            List<String> allowedModulesToCopy = getAllowedFileAttachmentsDirForCopy();
            for(Long attachID : attachmentDetail.keySet()){
            	if(allowedModulesToCopy.contains(AttachmentAPIUtil.getInstance().getFolderNameForModule(attachmentDetail.get(attachID)))) {
            		allowedAttachIDs.add(attachID);
            	}
            }
            if(allowedAttachIDs.size()>0){
            	NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
                APIResult apiResult = AttachmentAPIUtil.getInstance().handleAttachments(allowedAttachIDs, navigationInfo, entity, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "attachments");
	            // A failed copy is logged, yet any data the call returned is still used as the
	            // copied list.
	            if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
	                logger.log(Level.SEVERE, "Exception while copying attachments for system notification, response: " + apiResult.er.getResultJSON(EntityOperation.ADD).get("response_status"));
	            }
	            if(apiResult.er.getData() != null) {
	                copiedAttachments = apiResult.er.getData() instanceof JSONObject ? new JSONArray().put(apiResult.er.getData()) : new JSONArray(apiResult.er.getData());
	            }
            }
        }
        return copiedAttachments;
    }

    /**
     * Passes a null stored description through to the full form.
     */
    public Boolean sendNotificationsUsingAPI(String subject, String content, String parentEntity, Boolean isPublic, Long parentEntityId, Entity entity, String notificationType, String toAddress, String contentType, String ccAddress, String mode, HashMap<Long, String> copyAttachmentDetail, HashMap transientMap) throws Exception {
        return sendNotificationsUsingAPI(subject, content, parentEntity, isPublic, parentEntityId, entity, notificationType, toAddress, contentType, ccAddress, mode, copyAttachmentDetail, null, transientMap );
    }

    /**
     * Builds a notification bean and sends it through the internal add API as the system user,
     * under the parent's notifications path. Returns TRUE on success and FALSE otherwise, after
     * logging the response.
     */
    public Boolean sendNotificationsUsingAPI(String subject, String content, String parentEntity, Boolean isPublic, Long parentEntityId, Entity entity, String notificationType, String toAddress, String contentType, String ccAddress, String mode, HashMap<Long, String> copyAttachmentDetail, String modifiedDescription, HashMap transientMap) throws Exception {
        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(entity);

        notifyBean.setSubject(subject);
        notifyBean.setDescription(content);

        NotificationTransientObject notifyTrans = null;
        // A transient supplied in transientMap is used as is; otherwise the default transient from
        // the parent-specific instance is used. The same object is then put back into the map
        // under the key the add API reads.
        if(transientMap != null) {
            if (transientMap.containsKey("notification_transient_object")) {
                notifyTrans = (NotificationTransientObject) transientMap.get("notification_transient_object");
            } else {
                // getInstance(parentEntity) replaces the shared instance as a side effect, so a
                // later no-argument getInstance returns the request subclass when the parent is a
                // request.
                notifyTrans = getInstance(parentEntity).getDefaultTransientForNotification(parentEntity, parentEntityId);
            }
        } else {
            transientMap = new HashMap<>();
            notifyTrans = getInstance(parentEntity).getDefaultTransientForNotification(parentEntity, parentEntityId);
        }

        // A system-notification transient, which is what the defaults give, always sets the type
        // to system_notification and ignores notificationType; that value then only appears in the
        // log lines.
        if(notifyTrans.getIsSystemNotification()) {
            notifyBean.setNotificationType("system_notification");
        } else {
            notifyBean.setNotificationType(notificationType);
        }
        notifyBean.setIsPublic(isPublic);
        // toAddress is required, since it is lowercased and split here; ccAddress is optional and
        // BCC is never set on this path.
        notifyBean.setEmailTO(getInstance().emailIdsFormatter(toAddress));

        if(ccAddress != null) {
            notifyBean.setEmailCC(getInstance().emailIdsFormatter(ccAddress));
        }
        if(copyAttachmentDetail != null) {
        	notifyBean.setAttachments(copySystemNotificationAttachments(entity,getDefaultURLPathForNotification(parentEntity, parentEntityId),copyAttachmentDetail));
        }
        // Stores a separate description on the transient while the bean keeps the sent content.
        if(modifiedDescription != null) {
        	notifyTrans.setDbDescription(modifiedDescription);
        }

        notifyBean.setMode(mode);
        notifyBean.setContentType(contentType);

        transientMap.put("notification_transient_object",notifyTrans);

        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(entity,notifyBean).setAPIURL(getInstance(parentEntity).getDefaultURLPathForNotification(parentEntity, parentEntityId)).setTransientObj(transientMap).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();

        if(internalAPICallResult.isAPICallSuccessfull()){
            logger.log(Level.INFO,"Sending notification successful for notifyType : {0} for entityId : {1}",new Object[]{notificationType,parentEntityId});
            return Boolean.TRUE;
        }else{
            logger.log(Level.INFO,"Sending notification failed for notifyType : {0} for entityId : {1} with response : {2}",new Object[]{notificationType,parentEntityId,internalAPICallResult.getResultJSON()});
            return Boolean.FALSE;
        }
    }

    public APIRequest invokeReplyOrNotificationTemplateAPI(String opName, Long repOrNotifyTemplateID) throws Exception {
        return invokeReplyOrNotificationTemplateAPI(opName, repOrNotifyTemplateID, null, null);
    }

    public APIRequest invokeReplyOrNotificationTemplateAPI(String opName, Long repOrNotifyTemplateID, String module, String notifyType) throws Exception {
        return invokeReplyOrNotificationTemplateAPI(opName, repOrNotifyTemplateID, module, notifyType, false);
    }

    /**
     * With a template id, gets that template directly, with auth skipping as requested. Without an
     * id, a reply template request fails with error 4007 and a notification template is searched
     * by module and type.
     */
    public APIRequest invokeReplyOrNotificationTemplateAPI(String opName, Long repOrNotifyTemplateID, String module, String notifyType, boolean canSkipAuth) throws Exception {
        if(repOrNotifyTemplateID != null) {
            return SDPAPIUtil.invokeGetAPI(opName, repOrNotifyTemplateID, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), canSkipAuth, true, false, null);
        }
        else {
            if("reply_template".equals(opName)){ //No I18N
                throw new SDPAPIException(4007);
            } else {
                // Criteria: module is <module> AND type is <notifyType>, with the type condition
                // as a child so both must match.
                JSONObject search_cri = new JSONObject().put("field", "module").put("condition", "is").put("value", module);  //No I18N
                JSONArray child_cri = new JSONArray();
                child_cri.put(new JSONObject().put("field", "type").put("condition", "is").put("value", notifyType).put("logical_operator", "and"));
                search_cri.put("children", child_cri);

                ArrayList<String> fieldsRequired=new ArrayList<>();

                fieldsRequired.add("id");
                fieldsRequired.add("type");
                fieldsRequired.add("mode");
                fieldsRequired.add("subject");
                fieldsRequired.add("content");
                fieldsRequired.add("module");
                fieldsRequired.add("isenabled");
                fieldsRequired.add("display_name");

                // For MSP or SCP setups the search is wrapped in list_info and sent with a
                // transient map carrying module, type and the current URI entity id, so the list
                // handler can pick a template for that record. woID is null when no URI context is
                // set.
                if(ServiceDeskUtil.getInstance().isMSPOrSCP()){

                    HashMap mspTransObject = new HashMap();

                    Long woid = APIContext.getURIContext() != null ? APIContext.getURIContext().entityId : null;

                    mspTransObject.put("module", module);
                    mspTransObject.put("notifyType", notifyType);
                    mspTransObject.put("woID", woid);
                    JSONObject listInfo = new JSONObject().put("search_criteria", search_cri).put("fields_required", fieldsRequired);
                    return SDPAPIUtil.invokeListAPICall("notification_template", new JSONObject().put("list_info", listInfo), null, null, null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),Boolean.valueOf(false),Boolean.valueOf(false),null,null,mspTransObject,Boolean.valueOf(false));
                }
                // The usual path passes the search and the field list at the top level of the
                // input, without list_info.
                return SDPAPIUtil.invokeListAPICall("notification_template", new JSONObject().put("search_criteria", search_cri).put("fields_required", fieldsRequired), null, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),Boolean.valueOf(false),Boolean.valueOf(false));
            }
        }
    }

    /**
     * Lists notification templates matching module and type as the system user. These criteria use
     * "=" with a "values" key, unlike the "is"/"value" form above. The cast assumes the list
     * result data is a JSONObject array.
     */
    public JSONObject[] getNotificationJSON(String module, String notifType) throws Exception {

        JSONObject search_cri = new JSONObject().put("field", "module").put("condition", "=").put("values", module).put("logical_operator", "AND"); //No I18N
        JSONArray child_cri = new JSONArray();
        child_cri.put(new JSONObject().put("field", "type").put("condition", "=").put("values", notifType).put("logical_operator", "and"));
        search_cri.put("children", child_cri);
        
        APIRequest apiReq = SDPAPIUtil.invokeListAPICall("notification_template", new JSONObject().put("search_criteria", search_cri), null, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), Boolean.valueOf(false));

    	return (JSONObject[] ) apiReq.er.getData();

    }

    /**
     * Allows a draft operation only when the old bean is a draft whose sender id equals userId; a
     * null bean, a non-draft or another user's draft gives false.
     */
    public boolean validateDraftOperation(NotificationBean notifOldBean,Long userId) throws Exception{
        if(notifOldBean!=null) {
            Boolean isDraft= notifOldBean.getIsDraft();
            Long senderId= notifOldBean.getSenderID();
            if(isDraft && senderId!=null && senderId.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks for at least one record by listing only ids with a row count of 1 under apiURL,
     * skipping authorization and running as userId. A failed call counts as no draft.
     */
    public boolean getIsDraftAvailable(String module, Long moduleId, String apiURL, Long userId) throws Exception {
        JSONObject listInfo = new JSONObject();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        listInfo.put("fields_required", fieldsReq);
        listInfo.put("row_count", "1");

        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName(module), listInfo).setUserId(userId).setSkipAuthorization(true).setTrackKeys(Boolean.TRUE).setAPIURL(apiURL).buildAndInvoke();
        if(internalAPICallResult.isAPICallSuccessfull() && ((JSONObject[]) internalAPICallResult.getApiRequest().er.getData()).length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes one draft through the delete API as the system user, with module history turned off
     * through its own transient. Failures are logged and not thrown.
     */
    public void deleteDraftUsingAPI(Entity entity, Long entityID, String reqPath) throws Exception {
        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);

        HashMap notifyMap = new HashMap();
        notifyMap.put("notification_transient_object",notifyTrans);
        APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityID,reqPath, ServiceDeskUtil.getInstance().getSystemUser(),Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, notifyMap);

        if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            JSONObject resultJson = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONObject errorMsg = resultJson.optJSONObject("response_status");
            logger.log(Level.INFO, "draft deletion failed : "+errorMsg);
        } else {
            logger.log(Level.INFO, "Draft deletion successful for id : {0}", new Object[]{entityID});
        }
    }

    /**
     * Finds every draft row matching the caller's join and criteria and deletes each one through
     * deleteDraftUsingAPI. Both join and criteria are needed, because without them the IS_DRAFT
     * filter alone could match drafts of every module.
     */
    public void deleteDrafts(String notificationTableName, String moduleName, Join moduleMappingJoin, Criteria moduleCriteria, Entity entity, Long moduleID) throws Exception
    {
        // Return if the module join or module criteria is not passed
        if(moduleMappingJoin == null || moduleCriteria == null) {
            return;
        }

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(notificationTableName));
        sql.addSelectColumn(Column.getColumn(notificationTableName, "*"));
        sql.addJoin(moduleMappingJoin);

        Criteria draftCriteria = new Criteria(Column.getColumn(notificationTableName, "IS_DRAFT"), true, QueryConstants.EQUAL);
        draftCriteria = draftCriteria.and(moduleCriteria);

        sql.setCriteria(draftCriteria);

        DataObject dataObject = DataAccessUtil.getInstance().get(sql);

        Iterator iter = dataObject.getRows(notificationTableName);

        if (iter != null)
        {
            while ( iter.hasNext() )
            {
                Row row = (Row)iter.next();
                Long draftID = (Long)row.get("NOTIFICATIONID");
                // Each delete goes through the API path <moduleName>/<moduleID>/drafts/<draftId>,
                // so the delete handler's checks and side effects run for every draft.
                deleteDraftUsingAPI(entity, draftID, moduleName+"/"+moduleID+"/drafts/"+draftID);
            }
        }
    }

    public void transformAttachments(NotificationBean notificationBean) throws Exception {
    }

    /**
     * Replaces the bean's description with the approval-link text stored on the request as a
     * transient value; if no value was stored, the description becomes null.
     */
    public void replaceApprovalLink(APIRequest apiRequest, NotificationBean notifyBean) {
        notifyBean.setDescription((String) apiRequest.getTransientValue("mail_desc_appvl_link"));
    }
}
