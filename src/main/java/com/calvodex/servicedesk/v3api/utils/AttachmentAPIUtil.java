/*
 * Manages file attachments for the v3 API. It accepts uploaded items, local files, input streams
 * or existing attachment IDs, creates an attachment record through the internal ADD API, and then
 * copies the content to the path that record returns, under the configured attachment root or, if
 * that root is missing, the server home directory. When password-protected storage is on, files
 * are kept as encrypted zip archives named after the target path plus ".zip". The authentication
 * ID that selects the zip password is written to SDeskAttachment, and reads unzip into a unique
 * temporary directory. Other helpers build upload security rules, sync a parent's attachment list,
 * format sizes and error messages, and schedule the notification task that runs when the
 * attachment root goes missing.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AttachmentAPIUtil {
	
	/**
	 * Lazily created on the first getInstance call and then reused; instances hold no state of
	 * their own beyond the constant sub-folder name.
	 */
	private static AttachmentAPIUtil attachmentAPIUtil                      = null;
	private static Logger logger                                            = Logger.getLogger(com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil.class.getName());
	
	/**
	 * Sub-folder of the JVM temp directory under which every temporary attachment copy is placed;
	 * isFileInTmpFolder uses it as the boundary for deletions.
	 */
	private final String sdpAttachment                                      = "SDPAttachment";
	public static final String SINGLE_ATTACHMENT                            = "attachment";
	public static final String MULTIPLE_ATTACHMENTS                         = "attachments";
	public static final String NON_LOGIN_DOWNLOAD                           = "NonLoginDownload";
	private static final String OS_TEMP_DIR                                 = "java.io.tmpdir";
	/**
	 * Cached by getRootContextPath once a matching web context is found; stays null, and is
	 * searched again on the next call, while none matches.
	 */
	private static String rootContextPath = null;
	/**
	 * Built lazily by setFilenameRegex and shared by every caller of getFilenameRegex.
	 */
	private static Pattern fileNameRegexPattern = null;
	public static final int ATTACHMENT_MAX_TUPLE_LIMIT                      = 50;
	/**
	 * Group 1 captures the numeric attachment ID, e.g.
	 * "/api/v3/requests/5/attachments/77/download" yields "77"; the module segment may only hold
	 * lowercase letters, digits, underscores and slashes.
	 */
	public static final Pattern ATTACHMENT_URL_PATTERN                      = Pattern.compile("/api/v3/[a-z0-9_/]+/attachments/(\\d+)/download");
	/**
	 * Compared case-insensitively against the Strict_Or_Lenient attachment setting in
	 * getUploadFileRule.
	 */
	public static final String LENIENT_MODE                                 =                 "lenient";

	
	/**
	 * Returns the shared instance, constructing it on the first call.
	 */
	public static AttachmentAPIUtil getInstance()
	{
		if(attachmentAPIUtil == null){
			attachmentAPIUtil = new AttachmentAPIUtil();
		}
		return attachmentAPIUtil;
	}
	
	/**
	 * Scans the service web contexts for one ending in separator + "webapps" + separator + "ROOT"
	 * + separator; if several match, the last one iterated wins. The result names the
	 * security-filter instance used when no HTTP request is available.
	 */
	private String getRootContextPath() {
        if (rootContextPath == null) {
            Set<String> contextMap = com.adventnet.iam.security.SecurityFilterProperties.getServiceWebContexts();
            for (String path : contextMap) {
                if (path.endsWith(File.separator + "webapps" + File.separator + "ROOT" + File.separator)) {
                	rootContextPath = path;
                }
            }
        }
        return rootContextPath;
    }
	
	/**
	 * Starts from the built-in pattern so a default exists even if the XML cannot be read. It then
	 * looks in server.home's security-customregex.xml for a regex element whose name attribute is
	 * "filename" and, if found, compiles its value instead. External entities are disabled before
	 * parsing, and any failure is only logged, leaving the default in place.
	 */
	private static void setFilenameRegex(){
		// This is the regex which matches the security-customregex.xml's file name reg ex which is default. 
		fileNameRegexPattern = Pattern.compile("[0-9a-zA-Z()\\[\\]{}+_\\-\\;\\#\\^\\.\\$@\\?\\,\\:\\'\\!\\P{InBasicLatin}\\s]+");
		try {
			String xmlPath = System.getProperty("server.home")+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"security"+File.separator+"security-customregex.xml";
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dbFactory.setExpandEntityReferences(false);
	        Document doc = dbFactory.newDocumentBuilder().parse(xmlPath);
	        NodeList nList = doc.getElementsByTagName("regex");
	        
	        // Only the first element named "filename" is used; the early return stops the scan
	        // there.
	        for (int i = 0; i < nList.getLength(); i++) {
	        	Element element = (Element) nList.item(i);
	            if(element.getAttribute("name").equals("filename")) {
	            	 fileNameRegexPattern = Pattern.compile(element.getAttribute("value"));
	                 return;
	            }
	        }
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
	}
	
	/**
	 * Loads the pattern on the first call; uploadStreamAsAttachment matches the whole file name
	 * against it before accepting a stream.
	 */
	public Pattern getFilenameRegex() {
    	if(fileNameRegexPattern == null) {
    		setFilenameRegex();
    	}
    	return fileNameRegexPattern;
    }
	
	/**
	 * Builds a path of the form tmpdir/SDPAttachment/<first 10 hex chars of a random UUID>, so
	 * concurrent operations get separate folders. The directory is not created here, and callers
	 * create it before writing.
	 */
	public String getUniqueAttachmentTempDirectory() {
		String uuid = UUID.randomUUID().toString();
		uuid = uuid.replaceAll("-", "");

		uuid = uuid.substring(0, 10);

		return System.getProperty(OS_TEMP_DIR) + File.separator + sdpAttachment + File.separator + uuid;
	}

	public String getAttachmentTempDirectory() {
		return System.getProperty(OS_TEMP_DIR) + File.separator + sdpAttachment;
	}

	/**
	 * Entry point for multipart uploads. Each uploaded item is passed to addAttachments, with a
	 * single file giving a singular "attachment" response and more files a list response. The
	 * first item carrying a security exception aborts the request with a localized message from
	 * getErrorMessage. After all items are stored, a failed overall status is turned into an
	 * exception, every stored file is written to the file-IO log, and internal fields are removed
	 * before the result is wrapped.
	 */
	public APIResult handleAttachments(APIRequest apiRequest, Entity entity) throws Exception {
		InputData inputData = apiRequest.inputData;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(MULTIPLE_ATTACHMENTS, true);

		// The "images" convenience operation stores into the entity's images field; every other
		// request uses the attachments field, and either may be absent, giving a null field.
		Field attachmentField = EntityFields.getFieldByName(entity, "images".equals(apiRequest.convenienceOperationName) ? "images" : "attachments");
		// Adding attachments and getting the result
		if (inputData.getFileList() != null) {

			ArrayList<UploadedFileItem> filelist = (ArrayList<UploadedFileItem>) inputData
					.getFileList();
			if (filelist.size() == 1) {
				er = new EntityOrRelationshipResponse(SINGLE_ATTACHMENT);
			}

			for (UploadedFileItem uploadedFileItem : filelist) {
				if (uploadedFileItem.getException() == null) {
					addAttachments(entity, null, attachmentField, navigationInfo, null, null, uploadedFileItem, inputData, null, er, null);
				} else {
					SDPAPIUtil.logFileOperationError(uploadedFileItem.getFileName(), uploadedFileItem.getException().getMessage());
					throw new SDPAPIException(getErrorMessage(uploadedFileItem.getException().getErrorCode()),
							4001, uploadedFileItem.getFileName(), false);
				}
			}
		}

		if (er.getFinalStatus() == MessageType.FAILED) {
			List<EntityMessages> messages = er.getMessages();
			// Throws on the first message of the first message group, so only one error code
			// reaches the caller even when several files failed.
			for (EntityMessages msg : messages) {
				List<Message> msgArray = msg.getMessages();
				for (Message m : msgArray) {
					throw new SDPAPIException(m.getErrorCode());
				}
			}
		}

		/*
		 * Logging the uploaded attachment file
		 */
		Object data = er.getData();
		// The response data is an array for list responses and a single object for a singular one;
		// wrapping the single object lets one loop log both cases.
		for (JSONObject attachmentData : data instanceof JSONObject[] ? (JSONObject[]) data : new JSONObject[] {(JSONObject) data}) {
		String filePath = getAbsolutePath(attachmentData.getString("path"));
		// The size field is a JSON object with a "value" key as built by getAttachmentSizeJSON,
		// and a null size is logged as null.
		Long fileSize = attachmentData.isNull("size") ? null : attachmentData.getJSONObject("size").getLong("value");
		SDPAPIUtil.logFileIO(apiRequest.reqPath, attachmentData.getString("name"), fileSize,
				(new File(filePath)).getParent(), apiRequest.userId, attachmentData.getString("module"),
				APIContext.getClientIP(), true);
		}

		// Falls back to the generic attachment entity to decide which internal fields to strip
		// when the parent entity has no such field.
		er.removeInternalFields(attachmentField != null ? attachmentField.getRefEntity() : Entity.getByName("attachment"));
		return new APIResult(er);

	}
	
	/**
	 * Attaches already existing files, keyed by File with the authentication ID of any
	 * password-protected copy as value. Each entry runs through the single-file overload, and its
	 * data and messages are merged into one response that is singular only when the map has
	 * exactly one entry.
	 */
	public APIResult handleAttachments(Map<File, Long> fileMap, NavigationInfo navigationInfo, Entity entity, Long entityId, Long userId, String attachmentFieldName, String attachmentDescription) throws Exception {
		
		EntityOrRelationshipResponse er;
		
		Field attachmentField = EntityFields.getFieldByName(entity, attachmentFieldName);
		
		if (fileMap.size() == 1) {
			er = new EntityOrRelationshipResponse(SINGLE_ATTACHMENT);
		}
		else {
			er = new EntityOrRelationshipResponse(MULTIPLE_ATTACHMENTS, true);
		}
		for(Map.Entry<File,Long> entry : fileMap.entrySet()) {
			EntityOrRelationshipResponse response = handleAttachments(entry.getKey(), entry.getValue(), navigationInfo, entity, entityId, attachmentField, userId, attachmentDescription);
			if(response.getData() != null)
			{
				er.setData((JSONObject) response.getData()); 
			}
			er.addMessages(response.getMessages());
		}
		if (attachmentField != null)
		{
			er.removeInternalFields(attachmentField.getRefEntity());
		}
		return new APIResult(er);
	}

	public EntityOrRelationshipResponse  handleAttachments(File file, Long authId, NavigationInfo navigationInfo, Entity entity, Long entityId, Field attachmentField, Long userId, String attachmentDescription) throws Exception {
		return handleAttachments(file, authId, navigationInfo, entity, entityId, attachmentField, userId, attachmentDescription, null);
	}

	/**
	 * Attaches one file from disk. If the plain file is missing but an authentication ID is given
	 * and a "<path>.zip" archive exists, the archive is extracted into a fresh temp folder and the
	 * extracted copy is used, then deleted after storing. Without either file, a FAILED "file not
	 * found" message is returned instead of throwing. The optional forParam is appended to the
	 * stored module name.
	 */
	public EntityOrRelationshipResponse handleAttachments(File file, Long authId, NavigationInfo navigationInfo, Entity entity, Long entityId, Field attachmentField, Long userId, String attachmentDescription, String forParam) throws Exception {


		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(SINGLE_ATTACHMENT);
		EntityMessages entityMessages = new EntityMessages();
		String fileName = file.getName();
		File tmpDir = new File(getUniqueAttachmentTempDirectory());
		boolean deleteUnzippedFile = false;
		if(!file.exists()) {
			if(authId != null && isPasswordProtectedZipFileExist(file.getAbsolutePath())) {
			deleteUnzippedFile = unzipPasswordProtectedAttachment(file.getAbsolutePath(), authId, tmpDir.getAbsolutePath());
			file = new File(tmpDir.getAbsolutePath() + File.separator + fileName);
		}
		else {
			Message message = new Message(MessageType.FAILED, "file not found: "+file.getAbsolutePath());
			entityMessages.addMessageObj(message);
			er.addMessages(entityMessages);
			return er;
		}
		}
		addAttachments(entity, entityId, attachmentField, navigationInfo, attachmentDescription, file, null, null, userId, er, forParam);
		
		// Only the extracted plain copy is removed here; the temp folder created for it is left in
		// place.
		if( deleteUnzippedFile && file.exists()) {
			file.delete();
		}
		return er;
	}

	/**
	 * Stores one file in two ordered steps: the attachment record is created first, to obtain its
	 * ID and stored relative path, and only then is the content moved, because moveAttachments
	 * needs that ID to tag a password-protected copy. Exactly one of file or uploadedFileItem is
	 * expected, chosen by whether inputData is null. Any exception, including a failed move, is
	 * recorded as a failure in this file's message group instead of propagating, and the group is
	 * always added to the response.
	 */
	private void addAttachments(Entity entity, Long entityId, Field attachmentField, NavigationInfo navigationInfo,
			String attachmentDescription, File file, UploadedFileItem uploadedFileItem, InputData inputData, Long userId,
			EntityOrRelationshipResponse er, String forParam) {

		EntityMessages msg = new EntityMessages();

		JSONObject jsonObject;
		try {
			if (inputData != null) {
				jsonObject = addEntityAttachmentDetails(uploadedFileItem, entity, attachmentField, navigationInfo,
						inputData);
			} else {
				jsonObject = addEntityAttachmentDetails(file, file.getName(), entity, entityId, attachmentField,
						navigationInfo, userId, attachmentDescription, forParam);
			}

			Long attachmentId = jsonObject.getLong("id");
			msg.setEntityID(attachmentId);

			String path = jsonObject.getString("path");

			// moveAttachments is called without an authentication ID, so an existing zip next to
			// the source is not unzipped first.
			boolean moved = moveAttachments(file != null ? file : uploadedFileItem.getUploadedFile(), path, attachmentId, null);
			if (!moved) {
				logger.log(Level.SEVERE, "Unexpected error occurred in moveAttachments.");
				throw new SDPAPIException(4004);
			} else {
				er.setData(jsonObject);
			}

		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Unexpected error occurred in attachment handling", exception);
			msg.addFailure(exception);
		}
		er.addMessages(msg);

	}

	
	/**
	 * Pulls the first "description" and "for" request parameters, when present, and delegates to
	 * the file-based overload with the uploaded temp file and the client's original file name.
	 */
	private JSONObject addEntityAttachmentDetails(UploadedFileItem fileItem, Entity entity, Field attach, NavigationInfo navigationInfo, InputData inputdata) throws Exception
	{
		String description = null;
		String forParam = null;
		if(inputdata.getParams() != null)
		{
			if(inputdata.getParams().containsKey("description")) {
				description=inputdata.getParams().get("description")[0];
			}
			if(inputdata.getParams().containsKey("for")) {
				forParam=inputdata.getParams().get("for")[0];
			}
		}
		return addEntityAttachmentDetails(fileItem.getUploadedFile(), fileItem.getFileName(), entity, inputdata.getEntityId(), attach, navigationInfo, null, description, forParam);
	}
	/**
	 * Creates the attachment record through the internal ADD API. The name is stripped of special
	 * and directory-traversal characters, and the same value goes into "path", so the API's
	 * returned "path" is the relative storage location that addAttachments moves the file to. When
	 * an entity ID is given, the record is marked as associated and the parent bean is attached to
	 * the navigation info. The first error of a failed call is thrown as an SDPAPIException, and
	 * on success the "attachment" object of the ADD result is returned.
	 */
	private JSONObject addEntityAttachmentDetails(File file, String fileName, Entity entity, Long entityId, Field attach, NavigationInfo navigationInfo, Long userId, String description, String forParam) throws Exception
	{
		
		JSONObject result = new JSONObject();

		fileName = StringUtil.getInstance().replaceSpecialCharactersInFileName(fileName);
		fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);

		/*
		 * Adding Fields to the Attachment Entity
		 */

		Entity entityName = Entity.getByName("attachment");
		EntityBeanObject obj = EntityBeanObject.getNewBeanObject(entityName);

		obj.put("name", fileName);
		obj.put("path", fileName);
		obj.put("attachmentsize", file.length());
		obj.put("key", getAttachmentKey());
		// With a "for" parameter the module becomes "<module>_<for>", e.g. module "request" with
		// for "resolution" gives "request_resolution"; countUnassociatedAttachments and the
		// association checks compare against this exact string.
		obj.put("module", forParam == null? getModuleName(entity, navigationInfo) :  getModuleName(entity, navigationInfo)+"_"+forParam);
		// The content type is detected from the file's bytes together with its name, not taken
		// from the client.
		obj.put("content_type", com.adventnet.iam.security.SecurityUtil.getMimeTypeUsingTika(file, fileName));
		obj.put("description", description);

		NavigationInfo nav_info = new NavigationInfo(entity, entityId, attach, navigationInfo);
		if (attach == null) {
			nav_info = null;
		}

		if (entityId != null) {
			obj.put("is_entity_associated", "true");
			EntityBeanObject entityBean = EntityBeanUtil.getTempObject(entity, entityId);
			nav_info.setParentBean(entityBean);
		}
		
		APIRequest req = SDPAPIUtil.invokeAPICall(SINGLE_ATTACHMENT, null, EntityOperation.ADD, obj, nav_info, null, null,
				true, false, false, userId, false, null, false);

		if (req.er.getFinalStatus() == MessageType.FAILED) {
			List<EntityMessages> messages = req.er.getMessages();
			for (EntityMessages msg : messages) {
				List<Message> msgArray = msg.getMessages();
				for (Message m : msgArray) {
					throw new SDPAPIException(m.getErrorCode());
				}
			}
		}

		result = req.er.getResultJSON(EntityOperation.ADD);
		result = result.getJSONObject("attachment");

		return result;
	}

	/**
	 * Returns an upper-case random UUID string with dashes, stored as the attachment's key.
	 */
	public String getAttachmentKey() throws Exception {
		String key = UUID.randomUUID().toString().toUpperCase();

		return key;
	}

	/**
	 * A child entity reached through navigation uses the singular name of the field it is linked
	 * by, e.g. a task's note stores "note" instead of the child entity's own name; top-level
	 * entities, or calls without navigation info, use the entity name.
	 */
	private String getModuleName(Entity entity, NavigationInfo navInfo) {
		if ((entity.getParentEntityName() != null) && (navInfo != null)) {
			return navInfo.getRefField().getSingularFieldName();
		}
		return entity.getName();
	}
	
	/**
	 * Writes the content's toString() text into the shared temp folder, creating the folder if
	 * needed. The name is first stripped of traversal characters and then suffixed with "(n)" by
	 * checkAndUpdateFileName when a file of that name already exists, so an earlier temp file is
	 * not overwritten. The text is written with FileWriter, which uses the platform default
	 * charset.
	 */
	public File createTempFile(Object fileContent, String fileName) throws Exception
	{
		fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		String filePath = getAttachmentTempDirectory();
		File file = new File(filePath);
		file.mkdirs();

		fileName = checkAndUpdateFileName(filePath, fileName);
		try (BufferedWriter bufferedWriter = new BufferedWriter(
				new FileWriter(filePath + File.separator + fileName))) {
			bufferedWriter.write(fileContent.toString());
		}
		return new File(filePath + File.separator + fileName);
	}

	/**
	 * Counts the user's attachments in the given module that are neither deleted nor yet
	 * associated with an entity. The module is resolved the same way as at upload, without any
	 * "for" suffix.
	 */
	public Long countUnassociatedAttachments(Long userId, Entity entity, NavigationInfo navigationInfo) throws Exception {

		SelectQuery sq = new SelectQueryImpl(new Table("SDeskAttachment"));
		sq.addSelectColumn(new Column(null, "ATTACHMENTID").count());

		Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), false, QueryConstants.EQUAL);

		criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDBY"), userId, QueryConstants.EQUAL));

		criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), false, QueryConstants.EQUAL));

		criteria = criteria.and(
				new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), getModuleName(entity, navigationInfo), QueryConstants.EQUAL));

		sq.setCriteria(criteria);

		return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
	}
	
	/* 
	 * Method to verify the attachment path specified in the global config table exists or not,
	 * if path is not accessible to give the file attachments, then the default path should be used i.e., home directory.
	 * This method is used to update the status (Path_available) in global config table and send notification based on the availability of attachment path.
	 */

	public boolean checkAndUpdateStorageFlag() throws Exception
	{
		  // The stored flag is compared with "yes" and "no" only. A flag holding any other value,
		  // or none, is left unchanged and triggers no scheduling.
		  String path = ServiceDeskUtil.getInstance().getAttachmentPath();
		  String is_available = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path_available", "FileAttachment");
		  boolean exists = (new File(path)).exists();
		  if (exists)
		  {
			if ("no".equals(is_available))
			{
			  GlobalConfigUtil.getInstance().updateGlobalConfigValue("Attachment_Path_available", "FileAttachment", "yes");
			  // The root is reachable again, so the "path not available" notification task is
			  // disabled.
			  scheduleToTriggerMail(Integer.valueOf(Scheduler.DISABLED));
			}
			return true;
		  }
		  if ("yes".equals(is_available))
		  {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("Attachment_Path_available", "FileAttachment", "no");
			// The flag moves from yes to no only once, so the notification task is enabled on that
			// transition and not on every failed check.
			scheduleToTriggerMail(Integer.valueOf(Scheduler.ENABLED));
		  }
   	   return false;
	}
	
	/**
	 * Checks whether the attachment ID appears among the parent bean's values for the field. A
	 * single-valued field is wrapped in a one-element array so both shapes share the loop, and
	 * each element must be an EntityBeanObject.
	 */
	public boolean isAssociatedToParent(Long attachmentId, EntityBeanObject oldParentBean, Field parentField) {
		
		JSONArray attachmentsArray = parentField.isCollection() ? 
				oldParentBean.getJSONArray(parentField) : new JSONArray().put(oldParentBean.getJSONObject(parentField));
		for(Object attachmentJSON: attachmentsArray) {
			Long id = ((EntityBeanObject)attachmentJSON).getId();
			if(attachmentId.equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Allows linking an uploaded attachment to the navigation target only if its stored module
	 * matches, case-insensitively, either the parent entity's name or the grandparent's linking
	 * field name, and only if the current user uploaded it. Attachments uploaded for
	 * "notification" may also be linked to a "draft". The method never returns false: a mismatch
	 * throws an SDPAPIException that names the offending field.
	 */
	public boolean isValidAssociation(NavigationInfo navigationInfo, EntityBeanObject attachmentBean, Long userId) throws Exception {

		boolean isValid = false;
		String module = attachmentBean.getString("module");
		ArrayList<String> validModules = new ArrayList<>();
		validModules.add(module.toLowerCase());

		if (module.equalsIgnoreCase("notification")) {
			validModules.add("draft");
		}

		if (!validModules.contains(navigationInfo.getParentEntity().getName().toLowerCase())
				&& !(navigationInfo.getGrandParentInfo() != null && validModules
				.contains(navigationInfo.getGrandParentInfo().getRefField().getSingularFieldName().toLowerCase()))) {
			logger.log(Level.INFO, "module column mismatch for uploaded attachment("+module+") and the associating entity("+navigationInfo.getParentEntity().getName()+")");
			throw new SDPAPIException("api.attachment.module.mismtach", 4001, "module");
		} else {
			if (attachmentBean.getEntityBeanObject("attached_by").getId().equals(userId)) {
				isValid = true;
			} else {
				logger.log(Level.INFO, "attached_by column value ("+attachmentBean.getEntityBeanObject("attached_by").getId()+") mismatch with the current user("+userId+")");
				throw new SDPAPIException("api.attachment.attachedby.mismatch", 4001, "attached_by");
			}
		}
		return isValid;
	}

	/**
	 * Maps lower-case module names to capitalized folder names, e.g. "milestone" gives
	 * "MileStone". The lookup is case-sensitive, and any other module, including "Request", is
	 * returned unchanged.
	 */
	public String getFolderNameForModule(String module){
		HashMap<String, String> folderNames = new HashMap<>();
		folderNames.put("request","Request");
		folderNames.put("project","Project");
		folderNames.put("milestone","MileStone");
		folderNames.put("task","Task");

		if(folderNames.get(module) != null){
			return folderNames.get(module);
		}
		else{
			return module;
		}
	}

  	/**
  	 * Resolves a stored relative path against the attachment root, or the server home directory
  	 * when the root does not exist, and then applies checkAndUpdateFileName in that folder. If
  	 * anything throws, the original name is returned.
  	 */
  	public String checkAndUpdateFileNameGivenRelativepath(String path, String fileName){
		String updatedFileName = fileName;
		try {
			String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
			if (!(new File(attachmentPath)).exists())
			{
				attachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
			}

			// replace the first '.' and the character after it with the attachment root
			path = path.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPath));
			updatedFileName =  checkAndUpdateFileName(path, fileName);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return updatedFileName;
	}

	@Deprecated
	public File getUploadedFile(Long fileId, String moduleParam) throws Exception
	{
		File file = null;

		SelectQuery selectQuery = new SelectQueryImpl( new Table("SDeskAttachment"));

		selectQuery.addSelectColumn( Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		selectQuery.addSelectColumn( Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));

		Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), fileId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), moduleParam, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

		if(!dataObject.isEmpty()){
		 	String filePath = (String)dataObject.getFirstValue("SDeskAttachment", "ATTACHMENTPATH");
		 	file = new File(getAbsolutePath(filePath));
		   }

		return file;
	}

	/**
	 * Reads ID, name, path and authentication ID for the given IDs, always excluding deleted rows,
	 * and ANDs in the caller's extra criteria when supplied.
	 */
	private DataObject getAttachmentDO(ArrayList<Long> fileIds, Criteria crit) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl( new Table("SDeskAttachment"));
		selectQuery.addSelectColumn( Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"));
		selectQuery.addSelectColumn( Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
		selectQuery.addSelectColumn( Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
		selectQuery.addSelectColumn( Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
		Criteria baseCrit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), fileIds.toArray(), QueryConstants.IN );
		baseCrit = baseCrit.and(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), false, QueryConstants.EQUAL));
		if(crit == null){
			selectQuery.setCriteria(baseCrit);
		}
		else {
			selectQuery.setCriteria(crit.and(baseCrit));
		}
		return DataAccessUtil.getInstance().get(selectQuery);

	}

	/**
	 * Returns null, not an empty DataObject, when the list is null or empty, so callers must check
	 * for null before use. Otherwise it returns every column the callers need for non-deleted
	 * rows.
	 */
	public DataObject getSDeskAttachmentAsDO(ArrayList<Long> attachmentIds) throws Exception {
		DataObject sdeskDO = null;
		if(attachmentIds != null && !attachmentIds.isEmpty()) {
			SelectQuery sdeskSql = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTID"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTNAME"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTPATH"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTSIZE"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHMENTKEY"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "DESCRIPTION"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHEDBY"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ATTACHEDON"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "MODULE"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "ISDELETED"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "CONTENTTYPE"));
			sdeskSql.addSelectColumn(Column.getColumn("SDeskAttachment", "HELPDESKID"));

			Criteria sdeskCrit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),
					attachmentIds.toArray(), QueryConstants.IN);
			sdeskCrit = sdeskCrit
					.and(new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), false, QueryConstants.EQUAL));
			sdeskSql.setCriteria(sdeskCrit);
			sdeskDO = DataAccessUtil.getInstance().get(sdeskSql);
		}
		return sdeskDO;
	}

	/**
	 * Filters the given IDs down to those uploaded by the user, with the given association flag
	 * and exact module. The result follows the DataObject's row order, not the input order, and
	 * excludes unknown or deleted IDs.
	 */
	public ArrayList<Long> checkAttachmentCriteria(ArrayList<Long> fileIds, Long userId, String moduleParam, boolean isAssociated) throws Exception {
		ArrayList<Long> ids = new ArrayList<>();

		Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDBY"), userId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), isAssociated, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), moduleParam, QueryConstants.EQUAL));
		DataObject dataObject = getAttachmentDO(fileIds, crit);

		if(!dataObject.isEmpty()) {
			Iterator i = dataObject.getRows("SDeskAttachment");
			while (i.hasNext())
			{
				Row r = (Row)i.next();
				ids.add(r.getLong("ATTACHMENTID"));
			}
		}

		return ids;
	}

	/**
	 * Produces a readable plain copy of a stored attachment in a fresh temp folder, named by the
	 * stored ATTACHMENTNAME. A zipped attachment is extracted with its recorded authentication ID;
	 * otherwise the plain file is copied. No matching row, or a failed extraction, throws
	 * SDPAPIException 4004. Callers should remove the copy with deleteTmpFile.
	 */
	private File getUploadedTmpFile(Long fileId, Criteria crit) throws Exception {
		File file = null;
		Long authId = null;
		String filePath = null;
		String attachName= null;
		// The ID is wrapped in a mutable list because getAttachmentDO builds an IN criterion from
		// its array form.
		DataObject dataObject = getAttachmentDO(new ArrayList<>(Arrays.asList(fileId)), crit);
		if(!dataObject.isEmpty()) {
			attachName = (String) dataObject.getFirstValue("SDeskAttachment", "ATTACHMENTNAME");
			authId = (Long) dataObject.getFirstValue("SDeskAttachment", "AUTHENTICATIONID");
			filePath = (String) dataObject.getFirstValue("SDeskAttachment", "ATTACHMENTPATH");
			file = new File(getAbsolutePath(filePath));
			File tmpFile = new File(getUniqueAttachmentTempDirectory());
			if(isPasswordProtectedZipFileExist(file.getAbsolutePath())) {
				boolean secureFile = unzipPasswordProtectedAttachment(file.getAbsolutePath(), authId, tmpFile.getAbsolutePath());
				if(!secureFile) {
					logger.log(Level.SEVERE, "unable to unzip the file in getUploadedTmpFile flow for ID - "+fileId);
					throw new SDPAPIException(4004);
				}
			}
			else {
				tmpFile.mkdirs();
				FileUtils.copyFile(file, new File(tmpFile.getAbsolutePath() + File.separator + attachName));
			}
			return new File(tmpFile.getAbsolutePath() + File.separator + attachName);
		}
		else {
			logger.log(Level.SEVERE, "Given attachment ID - " + fileId + " for getUploadedTmpFile is Invalid");
			throw new SDPAPIException(4004);
		}
	}

	/**
	 * Restricts the lookup to attachments uploaded by the given user.
	 */
	public File getUploadedTmpFile(Long fileId, Long userId) throws Exception {
		return getUploadedTmpFile(fileId, new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDBY"), userId, QueryConstants.EQUAL));
	}

	/**
	 * Applies no ownership or module restriction beyond excluding deleted rows.
	 */
	public File getUploadedTmpFile(Long fileId) throws Exception {
		return getUploadedTmpFile(fileId, (Criteria)null);
	}

	/**
	 * Applies the same uploader, association and module filters as checkAttachmentCriteria.
	 */
	public File getUploadedTmpFile(Long fileId, Long userId, String moduleParam, boolean isAssociated) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDBY"), userId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), isAssociated, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), moduleParam, QueryConstants.EQUAL));
		return getUploadedTmpFile(fileId, crit);
	}

	/**
	 * Only files that resolve inside the shared temp folder are removed. After the file is
	 * deleted, its parent (the per-operation UUID folder) is deleted too, which succeeds only if
	 * that folder is now empty; the return value reflects that second delete.
	 */
	public boolean deleteTmpFile(File tmpFile) throws IOException {
		if(tmpFile.exists() && isFileInTmpFolder(tmpFile)) {
			if (tmpFile.delete()) {
				return tmpFile.getParentFile().delete();
			} else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	/**
	 * Uses canonical paths so ".." segments and symlinks are resolved before the prefix test.
	 */
	public boolean isFileInTmpFolder(File f) throws IOException {
		String path = f.getCanonicalPath();
		return path.startsWith(new File(getAttachmentTempDirectory()).getCanonicalPath());
	}

	
	/**
	 * Returns the name, stripped of traversal characters, and suffixed with "(n)" when the folder
	 * already holds that name ignoring case. For example, with "report.pdf" present, "report.pdf"
	 * becomes "report(1).pdf", or "report(2).pdf" if that exists too. A name without a dot gets
	 * the suffix at the end. A missing or unreadable folder leaves the name unchanged, and errors
	 * are logged, not thrown.
	 */
	public String checkAndUpdateFileName(String path, String fileName) throws Exception
	{
		String updatedFileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		try {
			File directory = new File(path);
			File[] files = directory.listFiles();
			ArrayList<String> fileNameList = new ArrayList<>();
			if(files != null) {
				for (File file : files) {
					fileNameList.add(file.getName().toLowerCase());
					// Removing a trailing ".zip" makes "report.pdf.zip", the encrypted form of
					// "report.pdf", also block the name "report.pdf".
					fileNameList.add(file.getName().toLowerCase().replaceFirst("\\.zip$", "")); // a password-protected file takes its own name too
				}

				if (fileNameList != null && fileNameList.size() > 0) {
					if (fileNameList.contains(fileName.toLowerCase())) {
						// File already exists
						int attIndex = fileName.lastIndexOf(".");

						String name = fileName;
						String ext = "";
						if (attIndex != -1) // If attachment name contain "." means, we have file extension
						{
							name = fileName.substring(0, attIndex);
							ext = fileName.substring(attIndex);
						}
						int i = 1;
						while (fileNameList.contains(updatedFileName.toLowerCase())) {
							updatedFileName = name + "(" + i + ")" + ext;
							i++;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while processing the file");
		}
		return updatedFileName;
	}

	/**
	 * Stores the uploaded content at the given relative path under the configured attachment root,
	 * or under the server home when the root does not exist. If storing under the configured root
	 * fails, it retries once under the server home; when the server home was already the first
	 * choice, there is no retry.
	 */
	public boolean moveAttachments(File uploadedFile, String path, Long attachmentID, Long authID) throws Exception {
			
		  String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
			
		  String finalPath = "";
		  boolean isDefault = false;
		  if((new File(attachmentPath)).exists()) {
			  finalPath = attachmentPath; 
		     }
		  else {
			  isDefault = true;
			  finalPath = ServiceDeskUtil.getInstance().getServerHomeDir();
			}
		  
		  String fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(finalPath)); //replacing only the first occurance
		 if(moveFile(fullPath, uploadedFile, attachmentID, authID)) {
			 return true;
		 }  
		 else {
			 if(!isDefault) {
				 return moveFile(path.replaceFirst("\\..", Matcher.quoteReplacement(ServiceDeskUtil.getInstance().getServerHomeDir())), uploadedFile, attachmentID, authID);
			 }
			 return false;
		 }
	}
	
	/**
	 * Copies the file to path as is when password-protected storage is off and no zip exists
	 * beside the source. Otherwise it builds an encrypted zip in a fresh temp folder and moves it
	 * into the target folder, replacing any existing zip. With an authentication ID and a zip
	 * beside the source, the zip is extracted first so the plain content is re-encrypted. Errors
	 * are logged and yield false.
	 */
	private boolean moveFile(String path, File uploadedFile, Long attachmentID, Long authID) throws Exception {
         boolean isMoved = false;
			boolean isSecureFileExist = false;
		File tmpDir = new File(getUniqueAttachmentTempDirectory());
			try {
				boolean isPasswordProtectedZipFileExist = isPasswordProtectedZipFileExist(uploadedFile.getAbsolutePath());
				File file = new File(path);
				File dir = file.getParentFile();
				dir.mkdirs();
				if ((!isAttachmentsStoredAsPasswordProtected()) && (!isPasswordProtectedZipFileExist)) {
					FileUtils.copyFile(uploadedFile, file);
					return true;
				} else {
					// Unzip the uploaded file before converting it to a password protected file
					if (authID != null && isPasswordProtectedZipFileExist) {
						isSecureFileExist = unzipPasswordProtectedAttachment(uploadedFile.getAbsolutePath(), authID, tmpDir.getAbsolutePath());
					}
					// The format in which files have been uploaded
					File tmpFile = new File(tmpDir.getPath() + File.separator + file.getName());

					if(!tmpFile.exists()) {
						tmpDir.mkdir();
						FileUtils.copyFile(uploadedFile, tmpFile);
					}
					// When protection is off but a zip existed, this returns the plain temp file,
					// which is then moved without zipping. A null result, from a missing password
					// or a failed zip, makes getName throw, and the catch turns that into false.
					File tmpZipFile = makePasswordProtectedAttachment(tmpFile.getPath(), attachmentID);
					File zipFile = new File(file.getParent() + File.separator + tmpZipFile.getName());
					Files.move(tmpZipFile.toPath(), zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					isMoved = true;
				}

			} catch (Exception exception) {
				logger.log(Level.SEVERE, "Unexpected error occurred in movement of attached file", exception);

			} finally {
				// The source is deleted only when it was extracted from a zip. The temp folder
				// delete succeeds once the zip has been moved out and the plain copy removed by
				// makePasswordProtectedAttachment.
				if (isSecureFileExist) {
					deleteAttachmentFile(uploadedFile.getAbsoluteFile());
				}
				if(tmpDir.exists()){
					deleteAttachmentFile(tmpDir);
				}
			}

			  return isMoved;
		}
	
	public boolean deleteAttachmentFile(String filePath) {
		return deleteAttachmentFile(new File(filePath));
	}
	/**
	 * Returns false only when the file is missing or an exception occurs. A delete that
	 * File.delete refuses is logged but still reported as true.
	 */
	public boolean deleteAttachmentFile(File file) {
		try {
			if(!file.exists()) {
				return false;
			}
			if (!file.delete()) {
				logger.log(Level.INFO,"Unable to delete the file :::: " + file);
			}
			return true;

		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while deleting file :::: " + file);
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Pairs the raw byte count with a localized display string, e.g. 2048 gives value 2048 and
	 * display "2.0" followed by the KB unit label.
	 */
	public JSONObject getAttachmentSizeJSON(long size) throws Exception {
		Hashtable formattedSize = getFormattedAttachmentSize( size );
		JSONObject json = new JSONObject();
		json.put("display_value", formattedSize.get("size")+""+formattedSize.get("units"));
		json.put("value", size);
		return json;
	}
	
	/**
	 * Sizes below 1024 bytes are shown as whole bytes; anything from 1024 up is divided by 1024,
	 * shown in KB and cut, not rounded, to at most two decimals. For example, 1100 bytes is
	 * 1.0742188, giving "1.07"; 1536 bytes is "1.5". No unit larger than KB is used. Labels come
	 * from the current user's locale.
	 */
	public Hashtable getFormattedAttachmentSize(long fileLength) throws Exception
	{
		String fileSize = null;
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		Locale userLocale = ResourcesUtil.getInstance().getLocale(userID);
		SDResourceBundle bnd= new SDResourceBundle(userLocale);
		String sizeUnit = bnd.getString("sdp.common.attach.unit.byte");
		String sizeInt = new Long(fileLength).toString();
		if(fileLength >= 1024L){
			sizeUnit = bnd.getString("sdp.common.attach.unit.kb");
			Float fSize = new Float(sizeInt);
			fileSize = new Float(fSize / 1024).toString();
			int index = fileSize.indexOf(".");
			if(index > -1)
			{
				if( index+2 < fileSize.length() )
					fileSize = fileSize.substring(0,index+3); //truncates to two decimals
				else if( index+1 < fileSize.length() )
					fileSize = fileSize.substring(0,index+2);
				else if( index < fileSize.length() )
					fileSize = fileSize.substring(0,index-1);
			}
		} else {
			fileSize = sizeInt;
		}
		
		Hashtable has = new Hashtable();
		has.put("size", fileSize);
		has.put("units", sizeUnit);
		
		return has;
	}

		/**
		 * Checks for the archive name derived by getPasswordProtectedFileName, not the plain path.
		 */
		public boolean isPasswordProtectedZipFileExist(String filePath) throws Exception{
		return (new File(getPasswordProtectedFileName(filePath))).exists();
	}

	/**
	 * Extracts into the folder that holds the archive, so the plain file reappears next to its
	 * ".zip". Any failure is logged and gives false.
	 */
	public boolean unzipPasswordProtectedAttachment(String filePath,Long authID) throws Exception {
			try {
				String destPath = (new File(getPasswordProtectedFileName(filePath))).getParent();
				return unzipPasswordProtectedAttachment(filePath, authID, destPath);
			} 
			catch (Exception e) {
				logger.log(Level.INFO,"Exception while extracting password protected file :::: " + filePath, e);
			}
			return false;
		}

	/**
	 * Returns false without throwing when the ID is null, has no cached password, or no archive
	 * exists, or when extraction fails. Only the first entry of the archive is extracted, written
	 * into destPath under the plain file's own name.
	 */
	public boolean unzipPasswordProtectedAttachment(String filePath, Long authID, String destPath) {

		try {
			if(authID == null) {
				return false;
			}
			String secretPassword = getSecureAttachmentPassword(authID);
			if (secretPassword == null) {
				return false;
			}
			File exportedZipFile = new File(getPasswordProtectedFileName(filePath));
			if(!exportedZipFile.exists()) {
				return false;
			}
			ZipFile zipFile = new ZipFile(exportedZipFile);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(secretPassword.toCharArray());
			}
			List fileHeaderList = zipFile.getFileHeaders();
			zipFile.extractFile((FileHeader) fileHeaderList.get(0), destPath,(new File(filePath)).getName());
			return true;

		} catch (Exception exception) {
			logger.log(Level.INFO,"Exception while extracting password protected file :::: " + filePath, exception);
		}

		return false;
	}

	/**
	 * Streams the file into a new zip entry in 1 KB chunks until read returns -1. With
	 * isSecureFile set, the source is deleted afterwards even if copying failed, since the
	 * deletion sits in the finally block.
	 */
	public void addToZipFile(ZipOutputStream zipOutputStream, String fileName, File file, boolean isSecureFile) throws Exception {
		ZipEntry zipEntry = new ZipEntry(fileName);
		zipOutputStream.putNextEntry(zipEntry);
		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fileInputStream.read(bytes)) >= 0) {
				zipOutputStream.write(bytes, 0, length);
			}
		} finally {
			if (isSecureFile)
				deleteAttachmentFile(file.getPath());
		}
	}
	
	/**
	 * Appends ".zip" to the path. Names of 250 or more characters are first shortened by removing
	 * the last four characters before the extension; for instance, a 252-character name ending in
	 * ".pdf" becomes 248 characters, then 252 with ".zip". Such long names must contain a dot, or
	 * substring throws. A null path is returned as null.
	 */
	public String getPasswordProtectedFileName(String filePath) throws Exception{

		if (filePath != null) {
			File f = new File(filePath);
			String fileName =  f.getName();
			if (fileName.length() >= 250) {
				logger.log(Level.INFO, ":::::More than 250 characters are given in file attachment name.:::::");
				logger.log(Level.INFO, "FILENAME ::: " + fileName);
				String name = fileName.substring(0,fileName.lastIndexOf("."));
				name = name.substring(0, name.length() - 4);
				String extn = fileName.substring(fileName.lastIndexOf("."));
				logger.log(Level.INFO, "RENAMED FILENAME ::: " + name + extn);
				if (f.getParent() == null)
					filePath = name + extn;
				else
					filePath = f.getParent()+File.separator+name + extn;

			}
			filePath = filePath + ".zip";
		}
		return filePath;
	}

	/**
	 * When protected storage is on, zips the file with the current helpdesk's password and records
	 * that authentication ID on the attachment row through MDHSettings.updateAllHelpdeskData. On
	 * success the plain file is deleted; if the update fails the zip is deleted instead, so
	 * exactly one copy remains. The return is null when no password exists or zipping fails. With
	 * protection off, the plain path is returned untouched.
	 */
	public File makePasswordProtectedAttachment(String filePath, Long attachmentID) throws Exception {
		if (isAttachmentsStoredAsPasswordProtected()) {
			File zipFile = null;
			String zipFilePath = getPasswordProtectedFileName(filePath);
			Long authID = getAuthenticationIDForHelpDesk();
			String secretPassword = getSecureAttachmentPassword(authID);
			if (secretPassword != null) {
				zipFile = createPasswordProtectedFile(filePath, zipFilePath, secretPassword);
			}
			//Could add a flag after the file is compressed so that a cron job would delete all the unzipped files
			if (zipFile != null && isPasswordProtectedZipFileExist(filePath)) {
				boolean isUpdate = false;
				try {
					UpdateQueryImpl uQuery = new UpdateQueryImpl("SDeskAttachment");
					uQuery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),
							attachmentID, QueryConstants.EQUAL));
					uQuery.setUpdateColumn("AUTHENTICATIONID", authID);
					MDHSettings.getInstance().updateAllHelpdeskData(uQuery);
					isUpdate = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (isUpdate) {
						deleteAttachmentFile(filePath);
					}
					else
					{
						deleteAttachmentFile(zipFilePath);
					}
				}
			}
			return zipFile;
		} else {

			// Attachments are not stored as password protected.
			return new File(filePath);
		}
	}

	/**
	 * Errors are logged and turned into a null return, which callers treat as no zip being
	 * created.
	 */
	private File createPasswordProtectedFile(String uploadFilePath, String zipFilePath, String secretPassword) {
		try {
			return ReportUtil.getInstance().zipTheFile(uploadFilePath, zipFilePath, secretPassword);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while creating password protected attachment file :::: " + uploadFilePath);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For a positive helpdesk ID, the ID comes from the cached ESMSecureAttachmentConfig row, or
	 * is null when none exists. Otherwise it comes from the
	 * SECURE_ATTACHMENT_AUTHENTICATION_FOR_ESM_DIR setting. When that setting is absent, a new
	 * AttachmentAuthConfig row with a random 20-character key is created together with the setting
	 * that points at it, in one add, and the new row's ID is read back.
	 */
	public Long getAuthenticationIDForHelpDesk() throws Exception {

		Long helpdeskID = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
		Long authID = null;
		if(helpdeskID != null && helpdeskID>0L) {
				DataObject dObject = getSecureAttachmentConfigCacheDO();
				if (dObject.containsTable("ESMSecureAttachmentConfig")) {
					authID = dObject.getFirstRow("ESMSecureAttachmentConfig").getLong("AUTHENTICATIONID");
				}
			}
			else {
				String authIDStr = ServiceDeskUtil.getInstance()
						.getAttachmentConfigParamValue("SECURE_ATTACHMENT_AUTHENTICATION_FOR_ESM_DIR");
				if (authIDStr == null) {
					DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
					Row rowObj = new Row("AttachmentAuthConfig");
					rowObj.set("AUTHENTICATIONKEY", UUID.randomUUID().toString().replaceAll("-", "").substring(0, 20));
					dObject.addRow(rowObj);
					Object authIDObj = rowObj.get("ID");
					rowObj = new Row("AttachmentConfig");
					rowObj.set("PARAMETER", "SECURE_ATTACHMENT_AUTHENTICATION_FOR_ESM_DIR");
					rowObj.set("PARAMVALUE", authIDObj);
					rowObj.set("DESCRIPTION", "This authentication id is used to create and unzip password protected attachment which is create from ESM Directory.");
					dObject.addRow(rowObj);
					dObject = ResourcesUtil.getInstance().add(dObject);
					authID = dObject.getFirstRow("AttachmentAuthConfig").getLong("ID");
				} else {
					authID = Long.valueOf(authIDStr);
				}
			}
		return authID;
	}

	/**
	 * Reads ESMSecureAttachmentConfig through the SDP cache under a fixed key, loading the whole
	 * table and caching it on a miss. The cache is tied to the table name, so changes to that
	 * table are expected to refresh it.
	 */
	public DataObject getSecureAttachmentConfigCacheDO() throws Exception {

		ArrayList<String> tableNames = new ArrayList<>(Arrays.asList("ESMSecureAttachmentConfig"));
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if ((cacheRepositoryObj instanceof SDPCacheRepositoryImpl)) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		DataObject cachedDO = (DataObject) cacheRepository.getFromCache("SECURE_ATTACHMENT_CONFIG_DO", tableNames, true);
		if(cachedDO == null){
			cachedDO = DataAccessUtil.getInstance().get("ESMSecureAttachmentConfig", (Criteria) null);
			cacheRepository.addToCache("SECURE_ATTACHMENT_CONFIG_DO", cachedDO, tableNames);
		}

		return cachedDO;
	}

	/**
	 * An ESM directory context always counts as protected. Elsewhere, the first row's
	 * ISPASSWORDPROTECTED flag decides, and a missing row means unprotected.
	 */
	public boolean isAttachmentsStoredAsPasswordProtected() throws Exception {
		// If it is ESM directory then by default all the files create from ESM should be password protected.
		if (!com.calvodex.mdh.MDHThreadLocal.isESMDirectory()) {
			DataObject dObject = getSecureAttachmentConfigCacheDO();
			boolean isEnable = Boolean.FALSE;
			if (dObject.containsTable("ESMSecureAttachmentConfig")) {
				isEnable = (dObject.getFirstRow("ESMSecureAttachmentConfig").getBoolean("ISPASSWORDPROTECTED"));
			}
			return isEnable;
		}
		return true;
	}

	/**
	 * Returns the zip password mapped to the ID, or null for a null or unknown ID; callers treat
	 * null as "cannot zip or unzip".
	 */
	public String getSecureAttachmentPassword(Long authID) throws Exception {
		String securePassword = null;
		if (authID != null) {
			Map<Long,String> authenticationObj = getAttachmentAutheticationConfigCache();
			if (authenticationObj != null && authenticationObj.size() > 0) {
				if(authenticationObj.containsKey(authID)) {
					securePassword = authenticationObj.get(authID);
				}
			}
		}
		return securePassword;
	}

	/**
	 * Builds a map of AttachmentAuthConfig ID to key from the common cache, loading the table on a
	 * miss. The map is cached only when the table returned rows, so an empty result is rebuilt on
	 * each call.
	 */
	private Map<Long,String> getAttachmentAutheticationConfigCache() throws Exception {
		ArrayList<String> tableNames = new ArrayList<>(Arrays.asList("AttachmentAuthConfig"));
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if ((cacheRepositoryObj instanceof SDPCacheRepositoryImpl)) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		Map<Long, String> authenticationObj = (Map<Long, String>)cacheRepository.getFromCommonCache("ATTACHMENT_AUTHENTICATION_CACHE", tableNames, true);
		if(authenticationObj == null){
			authenticationObj = new HashMap<>();
			DataObject dObject = DataAccessUtil.getInstance().get("AttachmentAuthConfig", (Criteria) null);
			if (dObject.containsTable("AttachmentAuthConfig")) {
				Row rowObj = null;
				// Iterate through the rows and populate the map
				for (java.util.Iterator<?> it = dObject.getRows("AttachmentAuthConfig"); it.hasNext();) {
					rowObj = (Row) it.next();
					authenticationObj.put(rowObj.getLong("ID"), rowObj.getString("AUTHENTICATIONKEY"));
				}
				cacheRepository.addToCommonCache("ATTACHMENT_AUTHENTICATION_CACHE", authenticationObj, tableNames);
			}
		}
		return authenticationObj;
	}
	
	/**
	 * Resolves a stored relative path against the attachment root. If neither the plain file nor
	 * its zip exists there, the server-home location is used instead. The result then passes
	 * through validateFilePath, which throws for existing files outside either fileAttachments
	 * folder.
	 */
	public String getAbsolutePath(String attachPath) throws Exception
	{
		String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
		String defaultPath = ServiceDeskUtil.getInstance().getServerHomeDir();
		defaultPath = defaultPath.replace("..\\", "\\..");
		logger.log(Level.FINE,"get from cache " + attachmentPathHome);	
		String attachFullPath = "";
		attachFullPath = attachPath.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome)); //replacing only the first occurance
		// An existing zip counts as present even when the plain file is gone, so zipped
		// attachments are not redirected to the server home.
		if(isPasswordProtectedZipFileExist(attachFullPath)){
			return validateFilePath(attachFullPath);
		}
		File checkIfPresent = new File(attachFullPath);
		if(! checkIfPresent.exists()) {		
			attachFullPath = attachPath.replaceFirst("\\..", Matcher.quoteReplacement(defaultPath));	
			logger.log(Level.FINE," Attachments have been got from default path.");
		}	
		return validateFilePath(attachFullPath);
	}

	/**
	 * Applies only to files that exist: the canonical path must start with the fileAttachments
	 * folder under the attachment root or under the server home, else an exception is thrown.
	 * Paths of missing files are returned unchecked.
	 */
	public String validateFilePath(String filePath) throws Exception{
		File file = new File(filePath);
		if(file.exists()) {
			File fileStorage = new File(ServiceDeskUtil.getInstance().getAttachmentPath()+File.separator+"fileAttachments");
			File defaultPathFile = new File(ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"fileAttachments");
			String defaultPath = defaultPathFile.getCanonicalPath();
			String canonicalFilePath = file.getCanonicalPath();
			if (canonicalFilePath.startsWith(defaultPath) || canonicalFilePath.startsWith(fileStorage.getCanonicalPath())) {
				return filePath;
			} else {
				logger.log(Level.SEVERE, "Attachment file path validation failed - "+canonicalFilePath);
				throw new Exception("Unsolicited attachment path detected");
			}
		}
		return filePath;
	}
	public String getErrorMessage(String errorCode){
		return getErrorMessage(errorCode, true);
	}
	
	/**
	 * Maps the security layer's upload error codes to localized text and returns any other code
	 * unchanged. The size-limit message is filled with the configured attachment size, or "3" when
	 * isAttachment is false. Any exception leaves the message empty.
	 */
	public String getErrorMessage(String errorCode, boolean isAttachment){
		String errorMessage = "";
		try{
		String fileSize ;
		if(isAttachment){
			fileSize =ServiceDeskUtil.getInstance().getFileAttachmentSize();
		}
		else{
			fileSize = "3";
		}
			if("INVALID_FILE_EXTENSION".equals(errorCode)){
				errorMessage = SDPAPIUtil.getI18NString("sdp.security.invalid.extension");
			}
			else if("UNMATCHED_FILE_CONTENT_TYPE".equals(errorCode)){
				errorMessage = SDPAPIUtil.getI18NString("sdp.security.invalid.contenttype");
			}
			else if("FILE_SIZE_MORE_THAN_ALLOWED_SIZE".equals(errorCode)){
				errorMessage = SDPAPIUtil.getI18NString("sdp.common.maxattach.message",new Object[]{fileSize});
			}
			else if("EMPTY_FILE_NOT_ALLOWED".equals(errorCode)){
				errorMessage = SDPAPIUtil.getI18NString("sdp.common.minattach.message");
			}
			else if("PATTERN_NOT_MATCHED".equals(errorCode)){
				errorMessage = SDPAPIUtil.getI18NString("sdp.security.filname.notmatched");
			}
			else if("VIRUS_DETECTED".equals(errorCode)){
				errorMessage = SDPAPIUtil.getI18NString("sdp.av.scan.error.message");
			}
			else if("MORE_THAN_MAX_LENGTH".equals(errorCode)){
				errorMessage = SDPAPIUtil.getI18NString("apicodes.4405");
			}	
			else
				errorMessage = errorCode;
		}catch(Exception e){
			e.printStackTrace();
		}
		return errorMessage;
	}

	
	/**
	 * Uses the current time as the cut-off, so every file already present is eligible for
	 * deletion.
	 */
	public void deleteDirectoryContents(File directoryFile) throws Exception{
		deleteDirectoryContents(directoryFile, System.currentTimeMillis());
	}
	
	/**
	 * Recursively deletes files last modified before the cut-off and logs each failed delete to
	 * the system log. Each directory, including this one, is then deleted only if it ended up
	 * empty, because File.delete refuses non-empty directories.
	 */
	public void deleteDirectoryContents(File directoryFile, Long timeInMilliSeconds) throws Exception{
		 File files[] = directoryFile.listFiles();
		 if(files != null) {
	     for (File eachFile : files) {
	    	 if (eachFile.isDirectory()) {
	    		 deleteDirectoryContents(eachFile,timeInMilliSeconds);
	          } else {
	        	  try {
			        	if(eachFile.lastModified() < timeInMilliSeconds) {
			        		Boolean deleteSuccess = eachFile.delete();
			        		if(!deleteSuccess) {
			        			ServiceDeskUtil.getInstance().populateSystemLog("Attachment", getClass().getName(), "Attachment delete failure.\n Path is "+eachFile.getPath(), "", 1, 3);
			        		}
			        	}
	        	  }catch(Exception exception) {
	        		  logger.log(Level.SEVERE,"Unexpected error occurred in deleting the directory", exception);
	        		  ServiceDeskUtil.getInstance().populateSystemLog("Attachment", getClass().getName(), "Attachment delete failure.\n Path is "+eachFile.getPath(), exception.getMessage(), 1, 3);
	        	  }
	          }
	      }
		 }
	    try {
			directoryFile.delete();
		} catch (Exception exception){
			logger.log(Level.SEVERE,"Exception while deleting directory -"+directoryFile.getName(), exception);
		}
  }

	/**
	 * Resolves the navigation info from the request path and delegates.
	 */
	public void associateAttachments(String reqPath, List<Long> inputIds) throws Exception{
		associateAttachments(SDPAPIUtil.getNavigationInfo(reqPath), inputIds);
	}
	/**
	 * Makes the parent's attachment list equal inputIds. Existing attachments are read 100 at a
	 * time, and input IDs are split into those to add and those to keep. New ones are linked with
	 * a bulk update that sets is_entity_associated, and existing ones missing from the input are
	 * deleted afterwards. For example, existing [1,2,3] with input [2,4] adds 4 and deletes 1 and
	 * 3.
	 */
	public void associateAttachments(NavigationInfo navigationInfo, List<Long> inputIds) throws Exception{
		Field attachmentField = navigationInfo.getRefField();
		JSONArray existingAttachments = new JSONArray();
		List<Long> existingAttachmentIds = new ArrayList<>();
		JSONObject listInfo = new JSONObject();
		listInfo.put("row_count", 100);
		int start_index = 1;
		boolean hasMoreRows = true;
		while(hasMoreRows){

			listInfo.put("start_index",start_index);
			JSONObject inputJSON = new JSONObject();
			inputJSON.put("list_info", listInfo);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("attachment", new JSONObject().put("list_info", listInfo), navigationInfo, null, null, ServiceDeskUtil.getInstance().getUserId(), false, false, null, null, null, false);
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
				throw new Exception("Unexpected error occurred in fetching the existing attachments.");
			}
			JSONObject data[] = (JSONObject[])apiRequest.er.getData();
			for(JSONObject attachmentObj : data){
				existingAttachments.put(attachmentObj);
				existingAttachmentIds.add(attachmentObj.getLong("id"));
			}
			// Pages advance 1, 101, 201 and so on until list_info reports no more rows.
			hasMoreRows = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").optBoolean("has_more_rows");
			if(hasMoreRows){
				start_index += 100;
			}
		}
		ArrayList<Long> idsToBeAdded = new ArrayList<>();
		List<Long> idsToBeRetained = new ArrayList<>();
		for(Long value : inputIds){
			if(existingAttachmentIds.contains(value)){
				idsToBeRetained.add(value);
			}else{
				idsToBeAdded.add(value);
			}
		}
		ArrayList<Long> idsToBeDeleted = new ArrayList<>(existingAttachmentIds);
		idsToBeDeleted.removeAll(idsToBeAdded);
		idsToBeDeleted.removeAll(idsToBeRetained);
		boolean isAPICallSuccessfull = true;
		if(!idsToBeAdded.isEmpty()) {
			JSONArray input = new JSONArray();
			idsToBeAdded.forEach((id) -> {
				input.put(new JSONObject().put("id", id).put("is_entity_associated", true));
			});
			HashMap hashMap = new HashMap<String, EntityBeanObject>();
			// The parent bean carries the current attachment list so the bulk update sees what is
			// already associated.
			EntityBeanObject beanObject = EntityBeanUtil.getTempObject(navigationInfo.getParentEntity(), navigationInfo.getParentId());
			beanObject.put(attachmentField, existingAttachments);
			hashMap.put("parentBean", beanObject);
			APIRequest apiRequest = SDPAPIUtil.invokeBulkOperation("attachment", null, EntityOperation.UPDATE, input, navigationInfo, null, null, false, false, null, null, null, false, false, hashMap, false, false);
			isAPICallSuccessfull = SDPAPIUtil.isAPICallSuccessfull(apiRequest);
		}
		// Deletion runs only if the add succeeded or nothing needed adding, so a failed add leaves
		// existing links untouched.
		if(isAPICallSuccessfull && !idsToBeDeleted.isEmpty()){
			Long[] idsArray = new Long[idsToBeDeleted.size()];
			idsArray = idsToBeDeleted.toArray(idsArray);
			SDPAPIUtil.invokeBulkOperation("attachment",  idsArray, EntityOperation.DELETE, null, navigationInfo, null, null, false, false, null, null, null, false, false, null, false, false);
		}
	}
	
	/**
	 * Sets the existing task input's admin status to enableDisable when it differs; for ENABLED the
	 * schedule is also moved to now. Without a schedule, ENABLED creates a weekly one for today at the
	 * current time and DISABLED does nothing. Errors are logged, not thrown.
	 */
	public void scheduleToTriggerMail(Integer enableDisable) throws Exception {
    try
    {
      // An existing schedule is only toggled, while a missing schedule is created only for
      // ENABLED.
      Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AttachmentPathNotAvblNotifySchedule", QueryConstants.EQUAL);
      DataObject dObject = DataAccessUtil.getInstance().get("Schedule", c);
      if ((!dObject.isEmpty()) && (dObject.containsTable("Schedule")) && (dObject.getRow("Schedule", c) != null))
      {
        Row row = dObject.getFirstRow("Schedule");
        
        Long scheduleID = (Long)row.get("SCHEDULE_ID");
        c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        dObject = DataAccessUtil.getInstance().get("Task_Input", c);
        if ((!dObject.isEmpty()) && (dObject.containsTable("Task_Input")) && (dObject.getRow("Task_Input", c) != null))
        {
          row = dObject.getFirstRow("Task_Input");
          
          Long instanceId = (Long)row.get("INSTANCE_ID");
          Integer opStatus = (Integer)row.get("ADMIN_STATUS");
          // Re-enabling also calls scheduleUpdateTask so the next run is moved to the present
          // instead of waiting for the old slot.
          if ((enableDisable.equals(Integer.valueOf(Scheduler.ENABLED))) && (!opStatus.equals(Integer.valueOf(Scheduler.ENABLED))))
          {
            ServiceDeskUtil.getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.ENABLED);
            scheduleUpdateTask();
          }
          else if ((enableDisable.equals(Integer.valueOf(Scheduler.DISABLED))) && (!opStatus.equals(Integer.valueOf(Scheduler.DISABLED))))
          {
            ServiceDeskUtil.getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.DISABLED);
          }
        }
      }
      else if (enableDisable.equals(Integer.valueOf(Scheduler.ENABLED)))
      {
        Long taskId = getTaskEngineId("AttachmentPathNotAvblNotify");
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        if (taskId != null)
        {
          // The schedule, calendar, scheduled-task and task-input rows are added to one DataObject
          // and written by a single update; the calendar and scheduled-task rows copy the schedule
          // row's first column to point at the same schedule.
          DataObject data = DataAccessUtil.getInstance().constructDataObject();
          Row scheduleRow = new Row("Schedule");
          scheduleRow.set(2, "AttachmentPathNotAvblNotifySchedule");
          
          Row scheduledTaskRow = new Row("Scheduled_Task");
          scheduledTaskRow.set(1, scheduleRow.get(1));
          scheduledTaskRow.set(2, taskId);
          
          CalendarRowConfig calRowConf = new CalendarRowConfig();
          calRowConf.setScheduleType("WEEKLY");
          calRowConf.setSkipFrequency(0);
          // The weekly run falls on today's weekday at the current hour, minute and second.
          calRowConf.setDaysOfWeek(new int[] { calendar.get(Calendar.DAY_OF_WEEK) });
          calRowConf.setExecutionTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
          


          Row calendarRow = calRowConf.toCalendarRow();
          calendarRow.set(1, scheduleRow.get(1));
          

          data.addRow(scheduleRow);
          data.addRow(calendarRow);
          data.addRow(scheduledTaskRow);
          
          Row taskInputRow = new Row("Task_Input");
          taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
          taskInputRow.set("TASK_ID", taskId);
          taskInputRow.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
          
          data.addRow(taskInputRow);
          DataAccessUtil.getInstance().update(data);
        }
        else
        {
          logger.log(Level.SEVERE, "Task for \"Attachment Path Not Avbl Notify\" is not present in TaskEngine Table:", "AttachmentPathNotAvblNotify");
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.INFO, "Exception while triggering mail for Attachment Path Not Availability :{0}", "");
      e.printStackTrace();
    }
  }
	
	/**
	 * Uses a LIKE comparison and takes the first matching row; returns null when no task matches.
	 */
	public Long getTaskEngineId(String taskName)
  throws Exception
  {
    Long taskId = null;
    Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.LIKE);
    DataObject dObj = DataAccessUtil.getInstance().get("TaskEngine_Task", c);
    if ((dObj.containsTable("TaskEngine_Task")) && (dObj.getRow("TaskEngine_Task", c) != null))
    {
      Row r = dObj.getFirstRow("TaskEngine_Task");
      taskId = (Long)r.get("TASK_ID");
    }
    return taskId;
  }
	
	/**
	 * Moves the notification schedule's calendar to the current moment, enables its scheduled task
	 * and saves the schedule, but only when the fetched data carries a Calendar row. The existing
	 * task input's schedule time is then set to now as well.
	 */
	public static void scheduleUpdateTask() throws Exception
 {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AttachmentPathNotAvblNotifySchedule", QueryConstants.EQUAL);
    DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", c);
    if ((scheduleDO.containsTable("Calendar")) && (scheduleDO.getRow("Calendar", c) != null))
    {
      Row calendarRow = scheduleDO.getFirstRow("Calendar");
      // Minutes since midnight, e.g. 14:30 gives 14 * 60 + 30 = 870; the month value is Calendar's
      // zero-based month, so March is stored as 2.
      calendarRow.set("TIME_OF_DAY", Long.valueOf(calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)));
      calendarRow.set("DATE_OF_MONTH", Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
      calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(calendar.get(Calendar.MONTH)));
      calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(calendar.get(Calendar.YEAR)));
      scheduleDO.updateRow(calendarRow);
      Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
      scheduler.setScheduledTaskAdminStatus("AttachmentPathNotAvblNotifySchedule", "AttachmentPathNotAvblNotify", Scheduler.ENABLED);
      scheduler.updateSchedule(scheduleDO);
    }
    DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("AttachmentPathNotAvblNotify");
    if (!schTaskDO.isEmpty())
    {
      Row taskInputRow = schTaskDO.getRow("Task_Input");
      taskInputRow.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis()));
      schTaskDO.updateRow(taskInputRow);
      DataAccessUtil.getInstance().update(schTaskDO);
    }
  }

	/**
	 * Runs the attachment list call for the path with the NonLoginDownload flag in its extra
	 * parameters, with no user ID.
	 */
	public APIResult getAttachmentResponseForNonLogin(String reqPath) throws Exception
	{
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(reqPath);
		HashMap fromNonlogin = new HashMap();
		fromNonlogin.put(NON_LOGIN_DOWNLOAD,true);
		APIRequest req = SDPAPIUtil.invokeListAPICall(SINGLE_ATTACHMENT, new ListInfo().getListInfo(), navInfo,reqPath, navInfo.getParentEntity().getName(), null, false, true,null,null,fromNonlogin,false);
		return req.result;
	}

	/**
	 * Copies existing attachments, by ID, onto another entity. The rows are read from the first
	 * ID's helpdesk, temporarily switching the thread-local helpdesk and restoring it in the
	 * finally block. Each file then goes through the single-file overload, which unzips protected
	 * copies using the row's authentication ID. Unknown IDs add a FAILED message and are skipped.
	 * ids must be non-empty.
	 */
	public APIResult handleAttachments(ArrayList<Long> ids, NavigationInfo navigationInfo, Entity entity, Long entityId, Long userId, String attachmentFieldName) throws Exception {

		Field attachmentField = EntityFields.getFieldByName(entity, attachmentFieldName); //get field for attachment
		EntityOrRelationshipResponse er;
		if (ids.size() == 1) {
			er = new EntityOrRelationshipResponse(SINGLE_ATTACHMENT);
		}
		else {
			er = new EntityOrRelationshipResponse(MULTIPLE_ATTACHMENTS, true);
		}
		// Only the first ID decides the helpdesk, so every ID is looked up in that helpdesk.
		Long attachHelpdeskId = MDHSettings.getInstance().getHelpdeskId(ids.get(0));
		if (MDHThreadLocal.getHelpdesk().equals(attachHelpdeskId)) {
			attachHelpdeskId = null;
		}
		DataObject dobj;
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk(); //to restore the helpdesk id in thread local
		try {
			if(attachHelpdeskId != null) {
				MDHThreadLocal.setHelpdeskId(attachHelpdeskId);
			}
			dobj = AttachmentUtil.getInstance().getSDeskAttachmentAsDO(ids);
		} finally {
			if(attachHelpdeskId != null) {
				MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
			}
		}
		for(Long id : ids)
		{
			Row attachmentRow = dobj.getRow("SDeskAttachment", new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), id, QueryConstants.EQUAL));
			if(attachmentRow == null)
			{
				logger.log(Level.SEVERE, "attachment id not found: "+id);
				Message message = new Message(MessageType.FAILED, "id not found: "+id);
				EntityMessages entityMessages = new EntityMessages();
				entityMessages.addMessageObj(message);
				er.addMessages(entityMessages);
				continue;
			}
			String path = attachmentRow.getString("ATTACHMENTPATH");
			String absolutePath = AttachmentUtil.getInstance().getAbsolutePath(path);
			Long authID = attachmentRow.getLong("AUTHENTICATIONID");
			String attachmentDescription =  attachmentRow.getString("DESCRIPTION");

			EntityOrRelationshipResponse response = handleAttachments(new File(absolutePath), authID, navigationInfo, entity, entityId, attachmentField, userId, attachmentDescription);
			if(response.getData() != null)
			{
				er.setData((JSONObject) response.getData());
			}
			er.addMessages(response.getMessages());
		}
		if (attachmentField != null)
		{
			er.removeInternalFields(attachmentField.getRefEntity());
		}
		return new APIResult(er);
	}
	/**
	 * Wraps one ID in a list; attachmentField must be non-null since only its name is passed on.
	 */
	public APIResult handleAttachments(Long id, NavigationInfo navigationInfo, Entity entity, Long entityId, Field attachmentField, Long userId) throws Exception{
		ArrayList<Long> ids = new ArrayList<>();
		ids.add(id);
		return handleAttachments(ids, navigationInfo, entity, entityId, userId, attachmentField.getName());

	}
	
	/**
	 * Builds the security rule an upload is validated against and registers the matching
	 * content-type pattern as "type_restriction". With allowAllFiles, no extension settings are
	 * read and the pattern is ".*". The rule also limits file names to the "filename" regex and
	 * 250 characters, rejects empty files and takes EXIF removal from global config. Any exception
	 * while reading settings makes it return null.
	 */
	public UploadFileRule getUploadFileRule(HttpServletRequest request, String fileName,String fieldName, boolean allowAllFiles) {
		String blackOrWhite = null,lenientOrStrict = null,extension= null;
		String[] disallowedExtensions = null;
		String[] allowedExtensions = null;
		UploadFileRule uploadFileRule = null;
		String typeRestriction = null;
		long maximumAttachmentSize;
		try {
			Long sizeInMB = Long.parseLong(ServiceDeskUtil.getInstance().getFileAttachmentSize());
			// The configured size is multiplied by 1024 to give the rule's maximum size.
			maximumAttachmentSize = sizeInMB* 1024L;

			if (!allowAllFiles){
				lenientOrStrict = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("Strict_Or_Lenient");
				blackOrWhite = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
				extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
			}

			if (blackOrWhite != null && !blackOrWhite.isEmpty() && extension != null && !extension.isEmpty()) {
				// The lower-case text after the last dot; a name without a dot yields the whole
				// name.
				String fileExtension = fileName.substring(fileName.lastIndexOf('.')+1,fileName.length()).toLowerCase();
				boolean validExtension = ServiceDeskUtil.getInstance().validateFileExtension(fileName, extension);
				if ("WHITELIST".equalsIgnoreCase(blackOrWhite)) {
					// The helper's result is taken as is for a blacklist and inverted for a
					// whitelist; true leads to the branch that allows the extension.
					validExtension = !validExtension;
				}
				if (validExtension) {
					allowedExtensions = new String[]{fileExtension};
					List<String> mimeTypes = new ArrayList<>();
					// Lenient mode collects MIME types for every configured extension, while
					// strict mode uses only this file's extension; no known types disallows the
					// extension.
					if(LENIENT_MODE.equalsIgnoreCase(lenientOrStrict)) {
						List<String> extensions =Arrays.asList(extension.replace("[","").replace("]","").split(","));
						for(Map.Entry<String, List<String>> entry : SecurityUtil.getInstance().getExtnVsMimeTypeList().entrySet()) {
							if(extensions.contains(entry.getKey())) {
								mimeTypes.addAll(entry.getValue());
							}
						}
					}
					else {
						mimeTypes = SecurityUtil.getInstance().getExtnVsMimeTypeList().get(fileExtension);
					}
					if (mimeTypes == null) {
						allowedExtensions = null;
						disallowedExtensions = new String[]{fileExtension};
						typeRestriction = "";
					} else {
						typeRestriction = mimeTypes.toString();
						// The list text "[image/png, image/jpeg]" becomes "image/png|image/jpeg".
						// For a lenient blacklist it is wrapped as "^(?!image/png|image/jpeg).*$",
						// so matching content types are rejected.
						typeRestriction = typeRestriction.replaceAll("\\[|\\]", "").replaceAll(",( )*", ",").replaceAll(",", "|");
						if(blackOrWhite.equalsIgnoreCase("blacklist") && LENIENT_MODE.equalsIgnoreCase(lenientOrStrict)){
							typeRestriction = "^(?!" + typeRestriction + ").*$";
						}

					}
				} else {
					disallowedExtensions = new String[]{fileExtension};
					typeRestriction = "";
				}
			}
			Properties contentType = new Properties();
			if (blackOrWhite != null && !"".equals(blackOrWhite) && typeRestriction != null) {
				contentType.put("type_restriction", typeRestriction);
			}
			else {
				contentType.put("type_restriction", ".*");
			}
			if(request == null) {
				// Without a request, the pattern goes to the security-filter instance of the ROOT
				// web context found by getRootContextPath.
				SecurityFilterProperties.FILTER_INSTANCES.get(getRootContextPath()).addContentTypes(contentType);
			}
			else {
				SecurityFilterProperties.getInstance(request).addContentTypes(contentType);
			}
		}catch (Exception e){
			logger.log(Level.SEVERE,"Exception while setting blacklist/whitelist extension param");
			e.printStackTrace();
			return uploadFileRule;
		}
		uploadFileRule = new UploadFileRule(fieldName, "type_restriction", maximumAttachmentSize,allowedExtensions, null, null);

		ParameterRule fileNameRule = new ParameterRule();
		fileNameRule.setAllowedValueRegex("filename");
		fileNameRule.setMaxLength(250);
		uploadFileRule.setFileNameRule(fileNameRule);
		if(request != null) {
			// Only request-driven uploads continue after an error, which lets handleAttachments
			// report per-file errors from each item's exception.
			uploadFileRule.setContinueOnError(true);
		}
		uploadFileRule.setAllowEmptyFile(false);
		try {
			uploadFileRule.setRemoveExif(Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS")));
		}
		catch (Exception e) {
			uploadFileRule.setRemoveExif(false);
			logger.log(Level.SEVERE, "Exception while setting remove exif for uploading files");
			e.printStackTrace();
		}
		if(disallowedExtensions != null) {
			uploadFileRule.setDisAllowedExtensions(disallowedExtensions);
		}
		return uploadFileRule;
	}
	/**
	 * Stores a stream as an attachment. It checks the file name against getFilenameRegex, rejects
	 * empty streams and enforces the configured MB limit (e.g. 10 gives 10 × 1024 × 1024 =
	 * 10485760 bytes). The stream is then written to a unique temp folder, validated with the
	 * upload rule and attached without an authentication ID. Any exception gives a FAILED 4001
	 * response with name, size, content type and extension, and the temp copy is removed in every
	 * case.
	 */
	public EntityOrRelationshipResponse uploadStreamAsAttachment(String reqPath, BufferedInputStream inputStream, String fileName, Entity entity, Long entityId, Field attachmentField, Long userId, String attachmentDescription) throws Exception {
		// Size is taken from available(), the bytes readable without blocking, and is checked
		// again for the limit below.
		Long fileSize = (long) inputStream.available();
		String contentType = com.adventnet.iam.security.SecurityUtil.getMimeTypeUsingTika(inputStream, null);
		File attachmentTmpFile = null;
		try{
			if(!getFilenameRegex().matcher(fileName).matches()) {
				throw new IAMSecurityException("INVALID_FILE_NAME");
			}
			if( fileSize == 0) {
				throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED");
			}
			Long sizeInMB = Long.parseLong(ServiceDeskUtil.getInstance().getFileAttachmentSize());
			Long maximumAttachmentSize= sizeInMB* 1024L * 1024L;
			if(inputStream.available() > maximumAttachmentSize) {
				throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE");
			}
			NavigationInfo navigationInfo =SDPAPIUtil.getNavigationInfo(reqPath);
			fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
			String attachmentTmpPath = getUniqueAttachmentTempDirectory();
			attachmentTmpFile = new File(attachmentTmpPath+File.separator+fileName);
			// mkdirs also creates a directory at the file's own path; REPLACE_EXISTING lets
			// Files.copy replace that empty directory with the file.
			attachmentTmpFile.mkdirs();
			Files.copy(inputStream, attachmentTmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			com.adventnet.iam.security.SecurityUtil.validateFileViaApi(getUploadFileRule(null, attachmentTmpFile.getName(), null,
					false), attachmentTmpFile,attachmentTmpFile.getName(), getRootContextPath());
			EntityOrRelationshipResponse entityOrRelationshipResponse = handleAttachments(attachmentTmpFile, null, navigationInfo, entity, entityId, attachmentField, userId, attachmentDescription);
			return entityOrRelationshipResponse;
		}
		catch (Exception exception){
			logger.log(Level.SEVERE,"Exception while writing Attachment file",exception);
			EntityMessages messages = new EntityMessages();
			EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(AttachmentAPIUtil.SINGLE_ATTACHMENT);
			JSONObject errJson = new JSONObject();
			errJson.put("message",exception.getMessage());
			errJson.put("name",fileName);
			errJson.put("size",fileSize);
			errJson.put("contentType",contentType);
			errJson.put("extension",fileName.substring(fileName.lastIndexOf(".")+1));
			messages.addMessageObject(MessageType.FAILED, 4001, errJson);
			entityOrRelationshipResponse.addMessages(messages);
			return entityOrRelationshipResponse;
		}
		finally {
			if(attachmentTmpFile != null && isFileInTmpFolder(attachmentTmpFile)) {
				deleteTmpFile(attachmentTmpFile);
			}
		}
	}

	/**
	 * Acts only in the mail flow, signalled by the thread-local "mailflow" value being true, and
	 * only for a non-empty list, which must be an ArrayList. A null module or user leaves that
	 * column unchanged, and deleted attachments are skipped.
	 */
	public void updateAttachmentModule(List<Long> attachIds, String moduleName, Long uploadedUser) throws Exception {

		if(!attachIds.isEmpty() && com.calvodex.mdh.MDHThreadLocal.getAdditionalInfo("mailflow") != null
				&& (Boolean) com.calvodex.mdh.MDHThreadLocal.getAdditionalInfo("mailflow")){
			DataObject attachDo = AttachmentAPIUtil.getInstance().getSDeskAttachmentAsDO((ArrayList<Long>)attachIds);
			for (java.util.Iterator i = (attachDo).getRows("SDeskAttachment"); i.hasNext();) {
				Row r = (Row) i.next();
				if(moduleName != null)
					r.set("MODULE", moduleName);
				if(uploadedUser != null)
					r.set("ATTACHEDBY", uploadedUser);
				attachDo.updateRow(r);
			}
			DataAccessUtil.getInstance().update(attachDo);
		}
	}

	/**
	 * Uses the helpdesk reported for the attachment ID. When that equals the default helpdesk, the
	 * row's own HELPDESKID column is read instead, and a missing or deleted row throws
	 * SDPAPIException 4004.
	 */
	public Long getAttachmentHelpdeskID(Long attachmentId) throws Exception{

		Long attachHelpdeskId = com.calvodex.mdh.MDHSettings.getInstance().getHelpdeskId(attachmentId);

		if (attachHelpdeskId.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
			DataObject dObj = getSDeskAttachmentAsDO(new ArrayList<Long>(Arrays.asList(attachmentId)));
			if (!dObj.isEmpty()) {
				attachHelpdeskId = dObj.getRow("SDeskAttachment").getLong("HELPDESKID");
			} else {
				throw new SDPAPIException(4004);
			}
		}
		return attachHelpdeskId;
	}
}
