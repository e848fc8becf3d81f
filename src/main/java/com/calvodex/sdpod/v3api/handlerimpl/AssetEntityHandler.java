/*
 * Adapts the generic API entity handling to assets, workstations, virtual hosts, virtual machines
 * and their CI counterparts assetci and workstationci, all stored around the Resources table and
 * its satellite tables. Reads are narrowed by the caller's sites when access is restricted, by
 * resource type and by disposed state, and list results gain CI attributes and purchase order
 * numbers. On add, convertToDO fills ownership, location, cost, depreciation and SystemInfo rows,
 * then creates the linked CI through an internal add call. On edit, updateDOForEdit reconciles the
 * same rows and updateCIDetails pushes the changes to the CI. The internal calls carry the
 * transient value parentInfo=from_asset, which makes convertToDO and updateDOForEdit of this class
 * take their short paths, and sub-requests receive resId and field transients set here.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetConstants;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One handler class serves the whole asset family. Most methods branch on the request's entity
 * name (asset, workstation, virtual_host, virtual_machine, assetci, workstationci), while some
 * branch on the entity field held by the parent handler. CI entity ids are CIIDs and are mapped to
 * resource ids through CMDBUtil.getResourceID wherever asset tables are touched.
 */
public class AssetEntityHandler extends DefaultEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(AssetEntityHandler.class.getName());
	public AssetEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Two rewrites happen before the parent builds the criterion. For the site field, the value
	 * "-1" is turned into null, so a filter on -1 matches assets without a site. A nested
	 * criterion on a referenced entity's "id" column is moved onto the referring field's own
	 * column, keeping its value and comparator.
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if(field.getName().equals("site"))
		{
			// Only the equality comparators carry a single value here; any other comparator is
			// expected to carry an array, as IN does.
			if(comparator==QueryConstants.EQUAL || comparator==QueryConstants.NOT_EQUAL) {
				if("-1".equals(val)) {
					val = null;
				}
			}
			else {
				// The array is rewritten in place, so the caller's array also holds the nulls
				// afterwards. Example: IN ["-1","5"] becomes IN [null,"5"], which matches assets
				// with no site or with site 5.
				if(val!=null && val.getClass().isArray()) {
					for(int i=0;i<((Object[])val).length;i++) {
						if("-1".equals(((Object[])val)[i])) {
							((Object[])val)[i]=null;
						}
					}
				}
			}
		}
		if(field.getRefEntity() != null) {
			Field idField = EntityFields.getIdentifierField(field.getRefEntity());
			// This branch applies only when the referenced entity's identifier is named "id" and
			// the value is already a Criteria on that identifier column. Example: a filter
			// product.id = 9 becomes a criterion of 9 on the referring field's table and column,
			// with the same comparator.
			if(idField.getName().equals("id") && val!=null && val instanceof Criteria && ((Criteria)val).getColumn().getColumnName().equals(idField.getColumnName())) {
				return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), ((Criteria)val).getValue(), ((Criteria)val).getComparator());
			}
		}
		return super.getCriteriaForField(field, val, comparator);
	}

	/**
	 * When the logged-in user has restricted access, site criteria for that user are added to the
	 * given query, so every list and lookup through this path shows only assets in the user's
	 * sites. Unrestricted users get the query unchanged.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) { //Restricted users only see assets of their own sites.
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
	}

	/**
	 * Starts from the parent's verdict and runs the asset checks only when the parent allowed the
	 * request. Each check here can only turn the result to false, so the method never grants what
	 * the parent refused.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		//Check whether the asset is permitted for non-admin.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(isAuthorized) {
			NavigationInfo nav = apiRequest.navigationInfo;
			// When the request is nested under a parent of the asset family, the parent record
			// must lie in the user's sites. A parent from the cmdb group carries a CIID, which is
			// mapped to its resource id before the site check.
			if(nav != null && nav.getParentId()!=null && AssetConstants.ASSET_ENTITY_LIST.contains(nav.getParentEntity().getName())){ // No I18N
				Long resourceId = nav.getParentId();
				if("cmdb".equals(nav.getParentEntity().getGroup())) {
					resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
				}
				if(ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId)) { //Restricted users only see assets of their own sites.
					return false;
				}
			}
			// The request's own id is checked next. For attachments the id belongs to the
			// attachment, so the asset's id is taken from the navigation parent instead.
			Long resourceId = apiRequest.entityId;
			String entityName = apiRequest.entity.getName();
			if(entityName.equals("attachment")) {
				resourceId = apiRequest.navigationInfo.getParentId();
			}
			if(resourceId!=null) {
				// The two CI entities address their records by CIID, while isUserAllowed expects a
				// resource id.
				if("assetci".equals(entityName) || "workstationci".equals(entityName))
				{
					resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
				}
				// Only UPDATE, GET and DELETE on an existing record are site-checked here; an ADD
				// carries no existing record to check.
				if((apiRequest.operation.equals(EntityOperation.UPDATE) || apiRequest.operation.equals(EntityOperation.GET) || apiRequest.operation.equals(EntityOperation.DELETE)) && ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId)) { //Restricted users only see assets of their own sites.
					return false;
				}
			}
			
			String operationName = info.operationName;
			// Role checks that apply regardless of site: an upload through UPDATE needs
			// ModifyInventoryWS, reading an attachment needs ViewInventoryWS, and deleting an
			// attachment needs ModifyInventoryWS.
			if(apiRequest.operation == EntityOperation.UPDATE && "upload".equals(operationName) && !apiRequest.isUserInRole("ModifyInventoryWS")) { // No I18N
				return false;
			}
			if(apiRequest.operation == EntityOperation.GET && "attachment".equals(entityName) && !apiRequest.isUserInRole("ViewInventoryWS")) { // No I18N
				return false;
			}
			if(apiRequest.operation == EntityOperation.DELETE && "attachment".equals(entityName) && !apiRequest.isUserInRole("ModifyInventoryWS")) { // No I18N
				return false;
			}
		}
		
		return isAuthorized;
	}
	/**
	 * Returns the names of the fields present in the input, with group holder fields expanded into their child fields.
	 */
	private static List<String> getFieldsEdited(Map<String, Field> fieldMap, JSONObject inputJSON) {
		// Keys are gathered in the iteration order of the JSON object, and nested groups are
		// flattened recursively at any depth. Example: {"name":"x","grp":{"a":1,"b":2}}, where grp
		// is a group holder, yields [name, a, b].
		List<String> keys = new ArrayList<String>();
		Iterator iter = inputJSON.keys();
		while (iter.hasNext()) {
			String fieldName = (String) iter.next();
			Field field = fieldMap.get(fieldName);
			// A group holder whose value is JSON null is not descended into and is listed under
			// its own name. A key unknown to fieldMap is also listed as it stands.
			if (field != null && field.isGroupHolder() && !inputJSON.isNull(fieldName)) {
				keys.addAll(getFieldsEdited(fieldMap, inputJSON.getJSONObject(fieldName)));
			} else {
				keys.add(fieldName);
			}
		}
		return keys;
	}
	/**
	 * Runs only for assetci and workstationci edits. For every edited, non-identifier collection
	 * field that adds referenced entities and is tracked in the input bean, it decides whether to
	 * queue a DELETE sub-request for the rows the matching field of the base asset or workstation
	 * entity refers to. Its result is therefore seen only through apiRequest.subRequest, which the
	 * generic edit flow processes afterwards.
	 */
	private void deleteRefRowsForRefEntities(APIRequest apiRequest,DataObject dobj) throws Exception {
		if("assetci".equals(apiRequest.entity.getName()) || "workstationci".equals(apiRequest.entity.getName())) {
			List<Field> entityFields = EntityFields.getFields(apiRequest.entity);
			Iterator<Field> iter = entityFields.iterator();
			Map<String, Field> fieldMap = EntityFields.getFieldMap(apiRequest.entity);
			List< String> fieldsEdited = getFieldsEdited(fieldMap, apiRequest.inputData.getCurrentBeanObject());
			EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			// In a single request the body sits under the singular entity key. In a bulk request
			// that key is missing, and the element for the current entity id is picked from the
			// plural array.
			if ("assetci".equals(apiRequest.entity.getName())) {
				inputData = inputData.optJSONObject("assetci");
				if (inputData == null && apiRequest.isBulkOperation()) {
					JSONArray inputArray = apiRequest.inputData.getInputJSON().optJSONArray("assetcis");
					inputData = AssetApiUtil.getInputJSONForBulkOp(inputArray, apiRequest.inputData.getCurrentEntityID());
				}
			} else {
				inputData = inputData.optJSONObject("workstationci");
				if (inputData == null && apiRequest.isBulkOperation()) {
					JSONArray inputArray = apiRequest.inputData.getInputJSON().optJSONArray("workstationcis");
					inputData = AssetApiUtil.getInputJSONForBulkOp(inputArray,apiRequest.inputData.getCurrentEntityID());
				}
			}
			// This is the CIID of the record being edited; it is mapped to the asset's resource id
			// further down, once a base-entity field has to be consulted.
			Long entityId = (Long) apiRequest.inputData.getCurrentEntityID();
			List<Field> assetFields = EntityFields.getFields(Entity.getByName("asset"));
			List<Field> wsFields = EntityFields.getFields(Entity.getByName("workstation"));
			
			while(iter.hasNext())
			{
				Field field = iter.next();
				// Fields the client did not send are left alone, so their referenced rows are
				// never deleted by this edit.
				if(!fieldsEdited.contains(field.getName()))
				{
					continue;
				}
				Entity refEntity = field.getRefEntity();
				// All four conditions must hold: not the identifier, the field points at another
				// entity, that entity may be added through this field, and the bean recorded the
				// field as sent.
				if(!field.isIdentifier() && (refEntity != null && field.isAddRefEntityEnabled() && inputJSON != null && inputJSON.getTrackedJSONKeys().contains(field.getName()))) {
					InputData refEntityDeleteData = null;
					if(field.isCollection()){
						List<Long> emptyList = new ArrayList<Long>();
						Long[] refEntityToDelete = JSONDOConverter.getRefEntityIdsToDelete(apiRequest.entity, entityId, refEntity, field, emptyList);
						// Asset costs are never deleted through a CI edit. Any DELETE sub-request
						// already queued for asset_cost is removed, and the field is skipped even
						// when no sub-requests exist.
						if(refEntity.getName().equals("asset_cost"))
						{
							if(apiRequest.subRequest!=null && apiRequest.subRequest.size()>0)
							{
								List subReqs = apiRequest.subRequest;
								for(int ind=0;ind<subReqs.size();ind++)
								{
									APIRequest.SubApiRequest subRequest = apiRequest.subRequest.get(ind);
									Field parentField = subRequest.parentField;
									String entityName = parentField.getRefEntity().getName();
									if("asset_cost".equals(entityName) && subRequest.operation==EntityOperation.DELETE) {
										// Decrementing the index after remove makes the loop
										// revisit the slot that the next element just moved into.
										// Example: removing at index 2 moves index 3 down to 2,
										// and ind-- then ind++ checks index 2 again.
										subReqs.remove(ind);
										ind--;
									}
								}
							}
							continue;
						}
						// A non-empty result at the CI entity's own level means that level already
						// handles the field, so the base-entity lookup below is skipped.
						if(refEntityToDelete.length > 0)
						{
							continue;
						}
						Entity ent = null;
						// Referenced rows of the base entity are keyed by resource id, not by
						// CIID.
						Long refEntityId = CMDBUtil.getInstance().getResourceID(entityId);
						Field refField = null;
						// The first field of the base entity that refers to the same referenced
						// entity is taken as its counterpart. If there is none, refField stays
						// null.
						if("assetci".equals(apiRequest.entity.getName()))
						{
							ent = Entity.getByName("asset");
							for(int ind=0;ind<assetFields.size();ind++) {
								Field assetField = assetFields.get(ind);
								Entity referenceEntity = assetField.getRefEntity();
								if(referenceEntity != null && referenceEntity.getName().equals(refEntity.getName())) {
									refField = assetField;
									break;
								}
							}
						}
						else if("workstationci".equals(apiRequest.entity.getName())){
							ent = Entity.getByName("workstation"); // No I18N
							for(int ind=0;ind<wsFields.size();ind++) {
								Field wsField = wsFields.get(ind);
								Entity referenceEntity = wsField.getRefEntity();
								if(referenceEntity != null && referenceEntity.getName().equals(refEntity.getName())) {
									refField = wsField;
									break;
								}
							}
						}
						refEntityToDelete = JSONDOConverter.getRefEntityIdsToDelete(ent, refEntityId, refEntity, refField, emptyList);
						boolean shouldDelete = true;
						// If any element sent by the client carries an "id", the client is
						// referring to existing rows and nothing is deleted. Example:
						// [{"id":7},{"name":"x"}] keeps every row, while [{"name":"x"}] lets
						// deletion go ahead.
						JSONArray entityArray = inputData.optJSONArray(refField.getName());
						if(entityArray != null) {
							for(int index=0;index<entityArray.length();index++)
							{
								JSONObject tempObject = entityArray.getJSONObject(index);
								if(tempObject.has("id"))
								{
									shouldDelete = false;
									break;
								}
							}
						}
						if(!shouldDelete) {
							continue;
						}
						if(refEntityToDelete.length > 0)
						{
							refEntityDeleteData = new InputData(null,refEntity,refEntityToDelete);
						}
						// The delete is queued only for fields that replace their rows on edit,
						// not for fields that append. The sub-request is switched to DELETE and
						// marked highest priority when the CI field asks for that.
						if(refEntityDeleteData != null && !field.appendOnEdit()){
							boolean isHighestPriorty = false;
							if(field.isDeletePriorityHighest())
							{
								isHighestPriorty = true;
							}
							APIRequest.SubApiRequest subRequest = apiRequest.addSubRequest(refField, refEntityDeleteData,true,isHighestPriorty);
							subRequest.operation = EntityOperation.DELETE;
						}
					}
				}

			}
		}
	}
	/**
	 * Builds the base filter for pickers that list assets. For restricted users it adds their
	 * mapped sites, or also no site at all when they hold the "Resources not in any site" role.
	 * For every user it excludes Consumable and Software types. Example: a restricted user mapped
	 * to sites 3 and 4 who holds the role gets (SITEID IN (3,4) OR SITEID = null) AND TYPE NOT IN
	 * (Consumable, Software).
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) { //Restricted users only see assets of their own sites.
			Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
			// Null entries are dropped so that the IN list holds only real site ids; the no-site
			// case is expressed separately through the role below.
			siteIDs.remove(null);
			Criteria cri = null;
			if(siteIDs != null && siteIDs.size() > 0) {
				cri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteIDs.toArray(), QueryConstants.IN);
			}
			// The role widens the filter to assets whose location has no site. Without any mapped
			// site, this becomes the only site condition.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
				if(cri == null) {
					cri = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL);
				}
				else {
					cri = cri.or(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL));
				}
			}
			if(toReturn == null) {
				toReturn = cri;
			}
			else {
				toReturn = toReturn.and(cri);
			}
		}
		// Consumables and software are stored as resources too, but never offered as asset
		// choices.
		Criteria typeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), new String[]{"Consumable","Software"}, QueryConstants.NOT_IN);
		if(toReturn == null) {
			toReturn = typeCriteria;
		}
		else {
			toReturn = toReturn.and(typeCriteria);
		}
		return toReturn;
	}
	/**
	 * Returns select query to be used for fetching allowed values of the reference field in this entity.
	 */
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		// The parent builds the query first. Restricted users then get the same site scoping as in
		// applyScopingRulesForSelectQuery, so a picker never offers assets outside their sites.
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()) { //Restricted users only see assets of their own sites.
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
		}
		return sql;
	}

	/**
	 * Provides no criterion for global search. A gsearch term is instead turned into a set of
	 * resource ids in modifyListQuery.
	 */
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		return null;
	}

	/**
	 * Adds two optional narrowings to a list query and then hands the result to the parent. The
	 * first is a gsearch term resolved to resource ids, and the second is a ci_attributes search
	 * on CI attributes.
	 */
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
		if(input.getListInfo() !=null && input.getListInfo().has("gsearch")) { // No I18N
			// The search term is resolved by a search helper for assets or for workstations. For
			// any other entity the id set stays empty, and the IN condition then matches no row.
			// Example: a search that finds resources 11 and 12 adds RESOURCEID IN (11,12), ANDed
			// to the existing criteria.
			String searchString = input.getListInfo().getString("gsearch");
			HashSet assetIds = new HashSet();
			if("asset".equals(apiRequest.entity.getName())){
				assetIds = AssetApiUtil.getInstance().getOptimiedAssetSearchCriteriaForAssetAPI(searchString);	
			}
			else if("workstation".equals(apiRequest.entity.getName())) {
				assetIds = AssetApiUtil.getInstance().getOptimiedWSSearchIdsForAssetAPI(searchString);
			}
			Criteria cri = origQuery.getCriteria();
			cri = cri.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetIds.toArray(), QueryConstants.IN));
			origQuery.setCriteria(cri);
		}
		// A CI attribute search needs the CI type whose attributes are searched. An explicit
		// filter_by.id is already a CI type for the CI entities and a product type id for the
		// others, which is mapped to its CI type. Without filter_by.id, workstations use the
		// internal Workstation CI type and everything else uses Base Element.
		if(input.getListInfo() !=null && apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().has("ci_attributes")){ // No I18N
			Long ciTypeID=null;
			JSONObject attributeSearchOj =  apiRequest.inputData.getInputJSON().optJSONObject("ci_attributes"); // No I18N
			if(attributeSearchOj!=null && attributeSearchOj.length()>0) {
				if(input.getListInfo().has("filter_by") && input.getListInfo().getJSONObject("filter_by").has("id")) {
					Long componentTypeId = input.getListInfo().getJSONObject("filter_by").getLong("id");
					if (apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {
						ciTypeID = componentTypeId;
					}
					else {
						ciTypeID = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(componentTypeId);
					}
				}
				else{
					if(apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) {
						ciTypeID = CMDBUtil.getInstance().getInternalCITypeId("Workstation");
					}
					else {
						ciTypeID = CMDBUtil.getInstance().getInternalCITypeId("Base Element");
					}
				}
				JSONObject searchDetails = AssetApiUtil.getInstance().getSearchDetails(attributeSearchOj,ciTypeID);
				// Nothing is added when the helper finds no usable search details. Asset and
				// workstation queries get a left join from Resources to CI on CIID, so the
				// attribute conditions can reach CI columns; the CI entities' queries do not get
				// this join here.
				if(searchDetails.length()>0) {
					if (!apiRequest.entity.getName().equals("assetci") && !apiRequest.entity.getName().equals("workstationci")) {
						origQuery.addJoin(new Join("Resources", "CI", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));// No I18N
					}
					origQuery = AssetApiUtil.getInstance().getModifiedSearchQuery(origQuery, searchDetails);
				}
			}
		}
		// The parent's changes are applied last, on top of both narrowings.
		return super.modifyListQuery(input, origQuery, apiRequest);
	}
	/**
	 * Applies an edit to the DataObject the parent prepared. The order of steps matters: the
	 * parent's changes first, then the field diff, referenced-row deletions, system info,
	 * ownership and association, lease, barcode, site and region, depreciation, sub-request
	 * transients, product and CI type, CI details, used-by asset, space and custom-field ids.
	 * Edits made internally for a CI (parentInfo=from_asset) return at once, so the CI update
	 * caused by an asset edit does not run this asset logic again.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		if(apiRequest.getTransientValue("parentInfo")!=null && apiRequest.getTransientValue("parentInfo").equals("from_asset"))
		{
			return;
		}
		// The parent's changes come first, so every later step reads the edited values from dobj.
		super.updateDOForEdit(apiRequest, dobj);
		AssetBean currentBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		// The diff holds the names of the fields whose values differ between the bean captured
		// during authorization and the edited bean. Most of the branches below run only when their
		// field name is among its keys.
		Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, newBean);
		deleteRefRowsForRefEntities(apiRequest, dobj);
		Long resID = null;
		Long resourceStateId = null;
		Long resourceOwner = null;
		Long resourceDept = null;
		Long productId = null;
		boolean isLocationRowPresent = false;
		// Resource id, product and state are read before any row is changed. productId keeps the
		// product as held in dobj at this point and is used later for the CI type lookup.
		Long resourceID = getResourceID(dobj);
		productId = (Long) dobj.getRow("Resources").get("COMPONENTID");
		resourceStateId = (Long) dobj.getRow("Resources").get("RESOURCESTATEID");
		
		resID = resourceID;
		boolean isWorkstation = AssetUtil.getInstance().isWorkstation(resourceID);
		// Any edit of a workstation marks its SystemInfo row as manually updated, even when no
		// system field changed. The row is loaded from the database first when dobj does not hold
		// it.
		if(isWorkstation)
		{
			//Mark the system info as manually updated.
			if(!(dobj.containsTable("SystemInfo")))
			{
				DataObject systemObj = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
				dobj.merge(systemObj);
			}
			Row systemInfoRow = dobj.getFirstRow("SystemInfo");
			systemInfoRow.set("ISMANUALLYUPDATED", Boolean.TRUE); // No I18N
			dobj.updateRow(systemInfoRow);
		}

		// A rename is copied into SystemInfo.WORKSTATIONNAME for workstations and into
		// VMInfo.VMNAME for virtual machines. The CI name follows later in updateCIDetails.
		if(fieldDiff.containsKey("name"))
		{
			Row resourceRow = dobj.getRow("Resources");
			String name = (String) resourceRow.get("RESOURCENAME");
			if(isWorkstation)
			{
				Row workstationRow = null;
				if(!(dobj.containsTable("SystemInfo")))
				{
					DataObject workstationObject = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
					workstationRow = workstationObject.getFirstRow("SystemInfo");
					dobj.merge(workstationObject);
				}
				else
				{
					workstationRow = dobj.getRow("SystemInfo");
				}
				workstationRow.set("WORKSTATIONNAME", name); // No I18N
				dobj.updateRow(workstationRow);
			}
			//name should get updated in vm info table also
			if (isWorkstation && AssetApiUtil.getInstance().isVirtualMachine(resourceID)) {
				if (!(dobj.containsTable("VMInfo"))) {
					DataObject hostObject = DataAccessUtil.getInstance().get("VMInfo", new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
					dobj.merge(hostObject);
				}
				Row vmRow = dobj.getFirstRow("VMInfo");
				vmRow.set("VMNAME", name); // No I18N
				dobj.updateRow(vmRow);
			}
		}
		// Records whether the database held a location row before this edit. The loan cleanup near
		// the end of this method reads this flag.
		if(fieldDiff != null && (fieldDiff.containsKey("loan_start") || fieldDiff.containsKey("loan_end"))) {
			DataObject resLocationObj = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resID,QueryConstants.EQUAL));
			if(resLocationObj != null && resLocationObj.containsTable("ResourceLocation")) {
				isLocationRowPresent = true;
			}
		}
		// Later steps and sub-requests read the resource id from this transient value.
		apiRequest.setTransientValue("resId", resID);
		
		// Reconciles ownership with association. An owner row with a user or department, while an
		// association row is also present and the bean does not flag an association change, wins:
		// the association row is deleted and the owner row is replaced by a new row with the same
		// RESOURCEID, USERID and DEPTID.
		if(dobj.containsTable("ResourceOwner")) {
		 Iterator<Row> updatedRow= dobj.getRows("ResourceOwner");
		 while(updatedRow.hasNext()) {
			 Row row = updatedRow.next();
			 Object userid = row.get("USERID");
			 // resourceOwner and resourceDept are assigned before the checks below, so after the
			 // loop they hold the values of the last owner row visited, even a skipped one. The
			 // lease and owner steps further down rely on these two values.
			 resourceOwner = (Long)userid;
			 Object deptId = row.get("DEPTID");
			 resourceDept = (Long)deptId;
			 if(userid == null && deptId == null) {
				 continue;
			 }
			 if(!dobj.containsTable("ResourceAssociation"))
			 {
				 continue;
			 }
			 Boolean hasAssociationChanged = currentBean.getAssociationChange();
			 if(hasAssociationChanged!=null && hasAssociationChanged) {
				 continue;
			 }
			 Row resAss = dobj.getRow("ResourceAssociation");
			 dobj.deleteRow(resAss);
			 Row resOwnerRow = new Row("ResourceOwner");
			resOwnerRow.set("RESOURCEID",row.get("RESOURCEID"));
			resOwnerRow.set("USERID",row.get("USERID"));
			resOwnerRow.set("DEPTID",row.get("DEPTID"));
			dobj.addRow(resOwnerRow);
			dobj.deleteRow(row);
		 }
		 // The reverse case: an association row naming an asset on either side clears user and
		 // department on the first owner row, unless the bean flags an association change.
		 Iterator<Row> addedRow= dobj.getRows("ResourceAssociation");
		 while(addedRow.hasNext()) {
			 Row associationRow = addedRow.next();
			 if(associationRow.get("ASSTTORESOURCEID")==null && associationRow.get("RESOURCEID")==null) {
				 continue;
			 }
			 Boolean hasAssociationChanged = currentBean.getAssociationChange();
			 if(hasAssociationChanged!=null && hasAssociationChanged) {
				 continue;
			 }
			 Row ownerRow = dobj.getFirstRow("ResourceOwner");
			 ownerRow.set("USERID", null); 
			 ownerRow.set("DEPTID", null); // No I18N
			 dobj.updateRow(ownerRow);
		 }
		}
		// When the association names an asset, an owner row is ensured. A new owner row is created
		// when neither the association nor dobj has one, and its RESOURCEOWNERID is copied into
		// the association row.
		if(dobj.containsTable("ResourceAssociation")) {
			Row resourceAssociationRow = dobj.getRow("ResourceAssociation");
			if(resourceAssociationRow.get("ASSTTORESOURCEID")!=null || resourceAssociationRow.get("RESOURCEID")!=null) {
				Row resourceOwnerRow = dobj.getRow("ResourceOwner");
				Object resourceOwnerid = resourceAssociationRow.get("RESOURCEOWNERID");
				if(resourceOwnerid == null && resourceOwnerRow == null) {
					resourceOwnerRow = new Row("ResourceOwner");
					resourceOwnerRow.set("RESOURCEID",resourceAssociationRow.get("RESOURCEID"));
					dobj.addRow(resourceOwnerRow);
					resourceAssociationRow.set("RESOURCEOWNERID",resourceOwnerRow.get("RESOURCEOWNERID"));
					dobj.updateRow(resourceAssociationRow);
				}
				
				
				// An owner row left with no user and no department is dropped when the association
				// names no target asset. A lease is dropped whenever the owner has neither user
				// nor department, because a lease needs someone to lease to.
				if(resourceOwnerRow != null && resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null && resourceAssociationRow.get("ASSTTORESOURCEID") == null)
				{
					dobj.deleteRow(resourceOwnerRow);
				}
				if(dobj.containsTable("ResourceLease")) {
					if (resourceOwnerRow != null && resourceOwnerRow.get("USERID") == null && resourceOwnerRow.get("DEPTID") == null) {
						Row leaseRow = dobj.getRow("ResourceLease");
						dobj.deleteRow(leaseRow);
					}
				}
			}
		}
		// A lease row with neither start nor end time carries no loan and is removed.
		if(dobj.containsTable("ResourceLease")) {
			Row leaseRow = dobj.getRow("ResourceLease");
			if(leaseRow.get("STARTTIME")==null && leaseRow.get("ENDTIME")==null)
			{
				dobj.deleteRow(leaseRow);
			}
		}
		// Barcode edits. A non-empty barcode on a resource that has no BARCODEID links the barcode
		// row to the resource. A null, empty or "-" barcode deletes the barcode row. Example:
		// sending "-" removes the row, while sending "A100" to a resource without a barcode links
		// the new row.
		if(fieldDiff.containsKey("barcode") && dobj.containsTable("Barcodes"))
		{
			Row barcodeRow = dobj.getRow("Barcodes");
			String barcode = (String) barcodeRow.get("BARCODE");
			Row resourceRow = dobj.getFirstRow("Resources");
			Object barcodeId = resourceRow.get("BARCODEID");
			if(barcodeId == null && barcode != null && !barcode.equals(""))
			{
				resourceRow.set("BARCODEID",barcodeRow.get("BARCODEID"));
				dobj.updateRow(resourceRow);
			}
			if(barcode==null || barcode.equals("") || barcode.equals("-"))
			{
				dobj.deleteRow(dobj.getFirstRow("Barcodes"));
			}
		}
		Row resourceRow = dobj.getRow("Resources");
		if(resourceRow != null) {
			Long resourceId = (Long) resourceRow.get("RESOURCEID");
			// A CI entity's site is on the CI: the asset's location follows a change of it.
			if("cmdb".equals(entity.getGroup()) && fieldDiff.containsKey("site")) {
				// The stored location row is merged in first, so the containsTable checks below
				// choose between updating the existing row and adding a new one.
				dobj.merge(DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL)));
				Row location = dobj.containsTable("ResourceLocation") ? dobj.getRow("ResourceLocation") : new Row("ResourceLocation");
				location.set("RESOURCEID", resourceId);
				location.set("SITEID", dobj.getFirstValue("CI", "SITEID"));
				if(dobj.containsTable("ResourceLocation")) dobj.updateRow(location); else dobj.addRow(location);
			}
			// The region always follows the site: it is looked up from a set site and cleared when
			// the site is null.
			if(dobj.containsTable("ResourceLocation"))
			{
				Row resourceLocation = dobj.getRow("ResourceLocation");
				if(resourceLocation.get("SITEID") != null)
				{
					Long siteid =(Long)resourceLocation.get("SITEID");
					resourceLocation.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteid));
					dobj.updateRow(resourceLocation);
				}
				else
				{
					resourceLocation.set("REGIONID",null);
					dobj.updateRow(resourceLocation);
				}
			}
			if(dobj.containsTable("Resources"))
			{
				Long previousSite = null;
				// The previous site is read from the database before dobj is saved, so it still
				// holds the value from before this edit.
				Criteria previousSiteCr = new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"),resourceId, QueryConstants.EQUAL);
				DataObject resLocationDO = DataAccessUtil.getInstance().get("ResourceLocation", previousSiteCr);
				Long siteid =null;
				if(dobj.containsTable("ResourceLocation"))
				{
					Row resourceLocation = dobj.getRow("ResourceLocation");
					if(resourceLocation.get("SITEID") != null)
					{
						siteid =(Long)resourceLocation.get("SITEID");
					}
				}
				// Without an owning user the lease is dropped. resourceOwner is null here when no
				// owner row was visited or the last one had no user.
				if(resourceOwner==null && dobj.containsTable("ResourceLease")) {
					dobj.deleteRow(dobj.getFirstRow("ResourceLease"));
				}
				if(dobj.containsTable("ResourceLease"))
				{
					Row leaseRow = dobj.getRow("ResourceLease");
					Long startTime = (Long) leaseRow.get("STARTTIME");
					Long endTime = (Long) leaseRow.get("ENDTIME");
					String resDept = null;
					String siteId = null;
					if(resourceDept!=null)
					{
						resDept = resourceDept.toString();
					}
					// When a lease stays but the location has no site, the owner row is replaced
					// by a fresh row carrying the user and department captured above. This is
					// skipped when the bean flags an association change.
					if(siteid!=null)
					{
						siteId = siteid.toString();
					}
					else {
						Boolean hasAssociationChanged = currentBean.getAssociationChange();
						if(hasAssociationChanged==null || !hasAssociationChanged) {
							if(dobj.containsTable("ResourceOwner")) {
								dobj.deleteRow(dobj.getFirstRow("ResourceOwner"));
							}
							Row resOwner = new Row("ResourceOwner");
							resOwner.set("RESOURCEID", resID);
							resOwner.set("USERID", resourceOwner);
							resOwner.set("DEPTID", resourceDept);
							dobj.addRow(resOwner);
						}
					}
				}
				if( resLocationDO.containsTable("ResourceLocation")){
					previousSite = (Long) resLocationDO.getFirstValue("ResourceLocation", "SITEID");
				}
				// handleSiteChange runs for three transitions: site A to site B, site A to none,
				// and none to site A. Example: previous site 3 and new null calls it with siteid
				// null and previousSite 3, while previous null and new null does nothing.
				if((previousSite!=null && siteid!=null && siteid.intValue() != previousSite.intValue()) || (previousSite!=null && siteid==null) || (previousSite == null && siteid!=null))
				{
					AssetApiUtil.getInstance().handleSiteChange(dobj, resourceId, siteid, previousSite,false,false);
				}
				boolean depreciationConfigChange = false;
				// Depreciation is recalculated only when an earlier step of this request stored
				// true under the transient depreciationConfigChange; an absent value counts as
				// false.
				if(apiRequest.getTransientValue("depreciationConfigChange") != null)
				{
					depreciationConfigChange = (Boolean) apiRequest.getTransientValue("depreciationConfigChange");
				}
				if(depreciationConfigChange)
				{
					handleDepreciationChange(dobj);
				}

			}
		}
		// For the states returned by getOwnerMandatoryStates, an owner row with neither user nor
		// department is removed when there is no association row.
		ArrayList<Long> maintainOwnershipIDs = AssetApiUtil.getOwnerMandatoryStates(true);
		if(maintainOwnershipIDs!=null && maintainOwnershipIDs.contains(resourceStateId) && (dobj.containsTable("ResourceOwner"))) {
			Row resOwnerRow = dobj.getFirstRow("ResourceOwner");
			Long userId = (Long)resOwnerRow.get("USERID");
			Long deptId = (Long)resOwnerRow.get("DEPTID");
			if (userId == null && deptId == null && !dobj.containsTable("ResourceAssociation")) {
				dobj.deleteRow(resOwnerRow);
			}
		}
		// Every sub-request receives the resource id and the field of the asset entity that has
		// the same name as its parent field, stored under "subField" plus the referenced entity
		// name. Example: a network_adapter sub-request gets the key "subFieldnetwork_adapter".
		// Cost and network adapter sub-requests are also told that they run under a parent update.
		if(apiRequest.subRequest!=null && apiRequest.subRequest.size()>0) {
			List subReqs = apiRequest.subRequest;
			for(int ind=0;ind<subReqs.size();ind++) {
				APIRequest.SubApiRequest subRequest = apiRequest.subRequest.get(ind);
				Field parentField = subRequest.parentField;
				String entityName = parentField.getRefEntity().getName();
				subRequest.setTransientValue("resId", resID);
				Entity wsEntity = Entity.getByName("asset");
				String subReqName = parentField.getName();
				Field subField = wsEntity.getFieldByName(subReqName);
				subRequest.setTransientValue("subField"+entityName, subField);
				if("asset_cost".equals(entityName) || "network_adapter".equals(entityName)) {
					subRequest.setTransientValue("is_parent_update_op", true);
				}
			}
		}
		// A loan change on an asset that had no location row before this edit deletes the location
		// row now found in the database. This goes directly through DataAccessUtil.update, outside
		// dobj, and only when dobj also holds a location row.
		if(fieldDiff != null && (fieldDiff.containsKey("loan_start") || fieldDiff.containsKey("loan_end")) && !isLocationRowPresent) {
			DataObject resLocationObj = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resID,QueryConstants.EQUAL));
			if(resLocationObj != null && resLocationObj.containsTable("ResourceLocation")) {
				if(dobj.containsTable("ResourceLocation")) {
					resLocationObj.deleteRow(resLocationObj.getFirstRow("ResourceLocation"));
					DataAccessUtil.getInstance().update(resLocationObj);
				}
			}
		}
		// A product change carries over to the resource's satellite rows and to its CI. When the
		// product id in ComponentDefinition differs from the new COMPONENTID,
		// updateComponentIdChanges is applied. The SystemInfo model name is reset from the new
		// product and its last agent scan time cleared, and DiscoveryDetails is removed when the
		// new product is a component.
		if(fieldDiff.get("product") != null )
		{
			String productName = null;
			Long newCompID = (Long) resourceRow.get("COMPONENTID");
			if(dobj.containsTable("ComponentDefinition"))
			{
				Row componentDefRow = dobj.getRow("ComponentDefinition");
				productName = componentDefRow.getString("COMPONENTNAME");
				Long oldCompID = (Long) componentDefRow.get("COMPONENTID");
				if(newCompID.intValue() != oldCompID.intValue())
				{
					AssetApiUtil.updateComponentIdChanges(dobj, newCompID, oldCompID, currentBean);
				}
			}
			if(dobj.containsTable("SystemInfo"))
			{
				Row systemInfoRow = dobj.getFirstRow("SystemInfo");
				systemInfoRow.set("MODEL",AssetUtil.getInstance().getComponentName(newCompID) );
				//resetting the last agent scan time if the model name gets changed for the resource.
				systemInfoRow.set("LASTAGENTSCANTIME",null);
				dobj.updateRow(systemInfoRow);
			}
			if(dobj.containsTable("DiscoveryDetails") && AssetUtil.getInstance().isComponent(newCompID)) {
				dobj.deleteRow(dobj.getFirstRow("DiscoveryDetails"));
			}
			
			// For the four base entities the linked CI is retyped through the internal
			// modify_ci_type operation on assetci or workstationci, using the CI type mapped from
			// the product. The transient parentInfo=from_asset marks this call as internal.
			if(apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine")) // No I18N
			{
				// In IT Helpdesk, a virtual device changed to a workstation product keeps its CI type.
					if (!(com.calvodex.mdh.MDHSettings.getInstance().isITHelpdesk() && AssetUtil.getInstance().getEditedProductType("Workstation").equals(AssetUtil.getInstance().getComponentType(newCompID)) && AssetApiUtil.isVirtualDevice(resourceID))) {
						String entityName = apiRequest.entity.getName().equals("asset") ? "assetci" : "workstationci"; // No I18N
						Long entityID = (Long) dobj.getRow("Resources").get("CIID");
						Long ciTypeId =  CMDBUtil.getInstance().getCITypeIdForComponent(productId);
						JSONObject inputData = new JSONObject().put(entityName, new JSONObject().put("ci_type", new JSONObject().put("id", ciTypeId))); // No I18N
						HashMap<String, Object> transientObj=new HashMap<String,Object>();
						transientObj.put("parentInfo","from_asset");
						boolean isServerDevice=false;
						
						if (com.calvodex.mdh.MDHSettings.getInstance().isITHelpdesk() && AssetUtil.getInstance().getEditedProductType("Workstation").equals(AssetUtil.getInstance().getComponentType(newCompID)) && !isServerDevice) { // No I18N
							transientObj.put("isServerValue","false");
						}
						APIRequest internalRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, entityID, null, EntityOperation.UPDATE, inputData, null, "modify_ci_type", null, true, true, false, false, transientObj,false); // No I18N
						JSONObject response = internalRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("modify_ci_type"); // No I18N
						// Any response other than "success" aborts the whole edit with error 4004.
						if (!response.get("response").equals("success")) {
							throw new SDPAPIException(4004);
						}
					}
				
				
			}
		}
		// All non-asset base entities map to workstationci, so virtual hosts and virtual machines
		// are synced as workstation CIs.
		if(apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine")) { // No I18N
			String entityName = apiRequest.entity.getName().equals("asset") ? "assetci" : "workstationci"; // No I18N
			updateCIDetails(apiRequest,entityName,resID,dobj,fieldDiff);
		}
		
		
		// Choosing a used-by asset copies that asset's owner onto this one and records the link as
		// an association. Example: asset 20 used by asset 30 whose owner is user 5 gets an owner
		// row with user 5 and an association with ASSTTORESOURCEID 30.
		if(fieldDiff.containsKey("used_by_asset")) {
			 Row ownerRow = dobj.getRow("ResourceOwner");
			 Long usedByAssetId = currentBean.getUsedByAssetID(); // No I18N
			 if(usedByAssetId != null) {
				 if(ownerRow == null) {
					 ownerRow = new Row("ResourceOwner");
					 dobj.addRow(ownerRow);
				 }
				 Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), usedByAssetId, QueryConstants.EQUAL);
				 DataObject ownerDO = DataAccessUtil.getInstance().get("ResourceOwner", criteria);
				 if(ownerDO.containsTable("ResourceOwner")) {
					 Row resourceOwnerRow = ownerDO.getFirstRow("ResourceOwner");
					 Long userId = (Long) resourceOwnerRow.get("USERID");
					 Long deptId = (Long) resourceOwnerRow.get("DEPTID");
					 ownerRow.set("USERID", userId);
					 ownerRow.set("DEPTID", deptId); // No I18N
					 dobj.updateRow(ownerRow);
				 }
				 if(!dobj.containsTable("ResourceAssociation")) {
					 Row associationRow = new Row("ResourceAssociation");
					 associationRow.set("RESOURCEOWNERID", ownerRow.get("RESOURCEOWNERID"));
					 associationRow.set("RESOURCEID", ownerRow.get("RESOURCEID"));
					 associationRow.set("ASSTTORESOURCEID", usedByAssetId);
					 dobj.addRow(associationRow);
				 }
			 }
		 }
		
		// Clearing the space field removes the space mapping row rather than storing an empty
		// space.
		if(fieldDiff!=null && fieldDiff.containsKey("space") && newBean.isNull("space") && dobj.containsTable("SpaceToAssetMapping")) {
			dobj.deleteRow(dobj.getRow("SpaceToAssetMapping"));
		}
		// For the CI entities the record id is a CIID, while the custom-field rows are keyed by
		// resource id. Each of them therefore gets resID set explicitly.
		if(fieldDiff.containsKey("udf_fields") || fieldDiff.containsKey("workstation_udf_fields") || dobj.containsTable("Resource_Fields") || dobj.containsTable("Workstation_Fields")) {
			if(entity.getName().equals("assetci")) {
				if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("Resource_Fields")) {
					Row row = dobj.getRow("Resource_Fields");
					row.set("RESOURCEID", resID);
					dobj.updateRow(row);
				}
			}
			else if(entity.getName().equals("workstationci")) {
				if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("Resource_Fields")) {
					Row row = dobj.getRow("Resource_Fields");
					row.set("RESOURCEID", resID);
					dobj.updateRow(row);
				}
				if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("Workstation_Fields")) {
					Row row = dobj.getRow("Workstation_Fields");
					row.set("WORKSTATIONID", resID);
					dobj.updateRow(row);
				}
			}
		}
	}

	/**
	 * Rebuilds cost and depreciation after a depreciation setting change. The purchase cost is
	 * synced into the Purchase Cost factor row of ResourceCost, a missing cost counting as 0. Then
	 * both depreciation flags, the stored depreciation values, the current cost and the total cost
	 * are set again. Deletions of ResourceDepreciationValue go straight to the database, while the
	 * other changes stay in dobject.
	 */
	private void handleDepreciationChange(DataObject dobject) throws Exception
	{
		Long resourceId = getResourceID(dobject);
		Row resourceRow = dobject.getRow("Resources");
		Long purchaseCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"); // No I18N
		if(dobject.containsTable("ResourceToCost"))
		{
			Row costRow = dobject.getFirstRow("ResourceToCost");
			Double purchaseCost = (Double) costRow.get("PURCHASECOST");
			if(purchaseCost == null)
			{
				purchaseCost = 0d;
			}
			Criteria crit = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactorId, QueryConstants.EQUAL));
			DataObject resourceCostObj = DataAccessUtil.getInstance().get("ResourceCost", crit);
			// An existing Purchase Cost row is updated and merged into dobject. Otherwise a new
			// row is added, dated with the current time.
			if(resourceCostObj != null && resourceCostObj.containsTable("ResourceCost"))
			{
				Row resCost = resourceCostObj.getFirstRow("ResourceCost");
				resCost.set("COST", purchaseCost);
				resourceCostObj.updateRow(resCost);
				dobject.merge(resourceCostObj);
			}
			else
			{
				Row resCost = new Row("ResourceCost");
				resCost.set("RESOURCEID",resourceId);
				resCost.set("COST", purchaseCost);
				resCost.set("RESOURCECOSTFACTORID", purchaseCostFactorId);
				resCost.set("DATE", System.currentTimeMillis());
				dobject.addRow(resCost);
			}
		}
		// Without an acquisition date nothing can be depreciated, so the calculated flag is
		// cleared and the stored values are deleted.
		if(resourceRow.get("ACQUISITIONDATE") == null)
		{
			resourceRow.set("ISDEPRECIATIONCALCULATED",Boolean.FALSE);
			dobject.updateRow(resourceRow);
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL)); // No I18N
		}
		if(dobject.containsTable("ResourceToCost"))
		{
			Row resToCostRow = dobject.getRow("ResourceToCost");
			// A null or zero purchase cost also clears the calculated flag. Steps further down may
			// set the flag again.
			if(resToCostRow.get("PURCHASECOST") == null || ((Double)resToCostRow.get("PURCHASECOST")).doubleValue() == 0d )
			{
				resourceRow.set("ISDEPRECIATIONCALCULATED",Boolean.FALSE);
				dobject.updateRow(resourceRow);
			}
		}
		// Depreciation settings made for the asset itself take precedence; product-level settings
		// are used only when the asset has none.
		DataObject depDo = new DepreciationUtil().getResourceDepreciationInfo(resourceId);
		Long componentId = (Long) resourceRow.get("COMPONENTID");
		TreeMap<String,String> tm = null;
		if(depDo.isEmpty()){
			tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(componentId);
		}else{
			tm = new DepreciationUtil().getResourceDepreciationInfoAsTreeMap(resourceId);
		}
		// With settings present, the old values are deleted and recalculated. The calculated flag
		// becomes true only when the calculation left ResourceDepreciationValue rows in dobject,
		// overriding the flags set above. Example: a purchase cost of 0 clears the flag above, and
		// it stays false here unless the calculation adds value rows.
		if(!tm.isEmpty())
		{
			resourceRow.set("ISDEPRECIATIONCONFIGURED",Boolean.TRUE);
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL)); // No I18N
			double currentCost = AssetApiUtil.depreciationCalculation(resourceId, tm, dobject);
			resourceRow.set("ISDEPRECIATIONCALCULATED",dobject.containsTable("ResourceDepreciationValue"));
			dobject.updateRow(resourceRow);
			updateCurrentCost(dobject, currentCost);
			updateTotalCost(dobject, resourceId);
		}
		else
		{
			resourceRow.set("ISDEPRECIATIONCONFIGURED",Boolean.FALSE);
			resourceRow.set("ISDEPRECIATIONCALCULATED",Boolean.FALSE);
			dobject.updateRow(resourceRow);
			updateCurrentCost(dobject, new Double(0d));
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceDepreciationValue", "RESOURCEID"), resourceId, QueryConstants.EQUAL)); // No I18N
		}

	} 
	/**
	 * Requires a Resources row in the DataObject; it is used for both the add and the edit paths.
	 */
	private Long getResourceID(DataObject dobj) throws DataAccessException
	{
		Row resourceRow = dobj.getRow("Resources");
		Long resourceId = (Long) resourceRow.get("RESOURCEID");
		return resourceId;
	}
	/**
	 * The total combines the purchase cost held in dobj with the operational, disposal and
	 * component costs that getAssetCosts reads from the database. A ResourceToCost row must be
	 * present in dobj.
	 */
	private void updateTotalCost(DataObject dobj,Long resourceId) throws Exception
	{
		Row resourceToCostRow = dobj.getRow("ResourceToCost");
		HashMap<String, Double> costMap = AssetApiUtil.getAssetCosts(resourceId);
		Double total = AssetCostUtil.getInstance().getTotalCost((Double) resourceToCostRow.get("PURCHASECOST"), costMap.get("OperationalCost"), costMap.get("DisposalCost"), costMap.get("ComponentCost"));
		resourceToCostRow.set("TOTALCOST", total);
		dobj.updateRow(resourceToCostRow);
		
	}
	/**
	 * Builds the DataObject for a new asset on top of the parent's conversion. It fills in
	 * custom-field defaults, ownership or a state history row, location and region, barcode,
	 * purchase cost and depreciation, the SystemInfo extension, and sub-request transients, then
	 * creates the CI and stores its id in Resources.CIID. For the internal CI call marked
	 * from_asset, it returns only the CI row, named after the resource.
	 */
	@Override
	protected DataObject  convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		if(apiRequest.getTransientValue("parentInfo")!=null && apiRequest.getTransientValue("parentInfo").equals("from_asset"))
		{
			DataObject ciDataObject = DataAccessUtil.getInstance().constructDataObject();
			ciDataObject.addRow(dobj.getRow("CI")); // No I18N
			ciDataObject.getRow("CI").set("CINAME", dobj.getRow("Resources").get("RESOURCENAME")); // No I18N
			return ciDataObject;
		}
		Row resourceRow = dobj.getRow("Resources");
		Object resourceid = resourceRow.get("RESOURCEID");
		Object ciID = null;
		Long ciTypeID = null;
		// Custom-field rows sent by the client are tied to the new resource id. When none were
		// sent, one row is built with each configured column's default value. Example: an alias
		// row with COLUMNNAME UDF_CHAR1 and DEFAULT_VALUE "N/A" gives the new row UDF_CHAR1 =
		// "N/A".
		if(dobj.containsTable("Resource_Fields")) {
			Iterator it=dobj.getRows("Resource_Fields");
			while(it.hasNext()) {
				Row resRow = (Row) it.next();
				resRow.set("RESOURCEID", resourceid);
				dobj.updateRow(resRow);
			}
		}
		if(!dobj.containsTable("Resource_Fields")) {
			DataObject udfObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resource_Fields", QueryConstants.EQUAL));
			if(udfObject != null && udfObject.containsTable("ColumnAliases")) {
				Row udfRow = new Row("Resource_Fields");
				udfRow.set("RESOURCEID", resourceid);
				Iterator it=udfObject.getRows("ColumnAliases");
				while(it.hasNext()) {
					Row row=(Row) it.next();
					udfRow.set(row.getString("COLUMNNAME"),row.getString("DEFAULT_VALUE"));
				}
				dobj.addRow(udfRow);
			}
		}
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		Entity entity =  apiRequest.entity;
		String entityGroup = entity.getEntityGroup();
		if(navigationInfo!=null && navigationInfo.getParentEntity()!=null){
			entityGroup = navigationInfo.getParentEntity().getEntityGroup();
		}
		
		// An association row without an owner gets a new owner row, whose RESOURCEOWNERID is
		// written back into the association.
		if(dobj.containsTable("ResourceAssociation")) {
			Row resourceAssociationRow = dobj.getRow("ResourceAssociation");
			Object resourceOwnerid = resourceAssociationRow.get("RESOURCEOWNERID");
			if(resourceOwnerid == null) {
				Row resourceOwnerRow = new Row("ResourceOwner");
					resourceOwnerRow.set("RESOURCEID",resourceAssociationRow.get("RESOURCEID"));
					dobj.addRow(resourceOwnerRow);
				resourceAssociationRow.set("RESOURCEOWNERID",resourceOwnerRow.get("RESOURCEOWNERID"));
				dobj.updateRow(resourceAssociationRow);
			}
		}
		Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");
		DataObject ownerDO = null;
		// When the state enables ownership, the sent owner rows are replaced by those built by
		// getAssetOwnerDetails. A state that requires an owner fails with 4012 when no owner
		// results. If both sides carry a lease, the sent lease is dropped before the merge so that
		// only one lease row remains.
		if(dobj.containsTable("ResourceOwner")) {
			Row resOwnerRow = dobj.getFirstRow("ResourceOwner");
			resOwnerRow.get("RESOURCEID");
			Boolean isOwnershipEnabled = ResourceStateInfoUtil.getInstance().isOwnershipEnabled(resourceStateId);
			if(isOwnershipEnabled)
			{
				 Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance().isOwnershipMandatory(resourceStateId);
				 ownerDO = AssetApiUtil.getAssetOwnerDetails(apiRequest.inputData,APIContext.getLoggedInUserId(),resourceRow);
				if(isOwnerMandatory && !ownerDO.containsTable("ResourceOwner"))
				{
					SDResourceBundle sdp = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					throw new SDPAPIException(4012,"Asset state has mandated the ownership");
				}
				Row resourceOwnerRow = dobj.getFirstRow("ResourceOwner");
				dobj.deleteRow(resourceOwnerRow);
				if(dobj.containsTable("ResourceLease") && ownerDO != null && ownerDO.containsTable("ResourceLease")) {
					Row resourceLeaseRow = dobj.getFirstRow("ResourceLease");
					dobj.deleteRow(resourceLeaseRow);
				}
				dobj.merge(ownerDO);
			}
			Row resourceOwner = dobj.getFirstRow("ResourceOwner");
		    Long userId = resourceOwner == null ? null : (Long) resourceOwner.get("USERID");
			Long deptId = resourceOwner == null ? null : (Long) resourceOwner.get("DEPTID");
			// A user owner is recorded in the transients isUser, userId and resStateID, for later
			// steps of this request to read.
			if(userId != null)
			{
				apiRequest.setTransientValue("isUser", true); // No I18N
				apiRequest.setTransientValue("userId", userId); // No I18N
				apiRequest.setTransientValue("resStateID", resourceStateId); // No I18N
			}
		}
		else {
			// Without any owner row, a state history row is added instead. It is stamped with the
			// current time and the logged-in user and takes its comment from
			// state_history_comments.
			Row stateHistoryRow = new Row("ResourceStateHistory");
			stateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			stateHistoryRow.set("RESOURCESTATEID", resourceStateId);
			stateHistoryRow.set("STARTTIME", new Long(System.currentTimeMillis()));
			stateHistoryRow.set("USERID", APIContext.getLoggedInUserId());
			stateHistoryRow.set("COMMENTS", apiRequest.inputData.getCurrentBeanObject().opt("state_history_comments"));
			dobj.addRow(stateHistoryRow);
		}
		if(dobj.containsTable("ResourceLocation"))
		{
			Row resourceLocationRow = dobj.getRow("ResourceLocation");
			Long siteID = (Long)resourceLocationRow.get("SITEID");
			Long regionID = (Long)resourceLocationRow.get("REGIONID");
			String location = (String) resourceLocationRow.get("LOCATION");
			// A site without a region gets the site's region. A row with neither site nor location
			// text carries nothing and is deleted. The site, possibly null, is kept in resSiteId
			// for later steps.
			if(siteID != null && regionID == null)
			{
				resourceLocationRow.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(siteID));
			}
			else if(siteID == null && location == null)
			{
				dobj.deleteRow(resourceLocationRow);
			}
			apiRequest.setTransientValue("resSiteId", siteID); // No I18N
		}
		else
		{
			// Every asset gets a ResourceLocation row, empty if nothing was submitted. A CI entity
			// (assetci, workstationci) takes its site on the CI: the asset stands in that site too.
			Row resourceLocationRow = new Row("ResourceLocation");
			resourceLocationRow.set("RESOURCEID",resourceid);
			Long ciSiteId = dobj.containsTable("CI") ? (Long) dobj.getFirstValue("CI", "SITEID") : null;
			resourceLocationRow.set("SITEID", ciSiteId);
			resourceLocationRow.set("REGIONID", CommonAssetUtil.getInstance().getRegionID(ciSiteId));
			dobj.addRow(resourceLocationRow);
		}
		if(dobj.containsTable("Barcodes"))
		{
			AssetApiUtil.addBarcodeRowToDO(dobj,resourceid);
		}
		
		// On add, the purchase cost becomes both a new ResourceCost entry and the initial total
		// cost. When the product has depreciation settings, both flags are set and the computed
		// current cost is stored.
		if(dobj.containsTable("ResourceToCost"))
		{
			updateCost(dobj, resourceid,true);
		}
		Double currentCost = 0d;
		Long componentId = (Long) resourceRow.get("COMPONENTID");
		if(dobj.containsTable("ResourceToCost"))
		{
			TreeMap<String,String> tm = new DepreciationUtil().getComponentDepreciationInfoAsTreeMap(componentId);
			if(!tm.isEmpty())
			{
				resourceRow.set("ISDEPRECIATIONCONFIGURED",Boolean.TRUE);
				currentCost = AssetApiUtil.depreciationCalculation(resourceid,tm,dobj);
				resourceRow.set("ISDEPRECIATIONCALCULATED",Boolean.TRUE);
				updateCurrentCost(dobj, currentCost);
			}
		}
		// The product type decides the extension table. Workstations and servers get a SystemInfo
		// row keyed by WORKSTATIONID, carrying the name in WORKSTATIONNAME. Smart phones and
		// tablets are marked personal, and other types get no extension row.
		String productType = AssetUtil.getInstance().getComponentType(componentId);
		String tableName = null;
		String idColumnName = "RESOURCEID"; // No I18N
		String nameColumn = "NAME"; // No I18N
		if(productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")))
		{
			tableName = "SystemInfo"; // No I18N
			idColumnName = "WORKSTATIONID";
			nameColumn = "WORKSTATIONNAME"; // No I18N
		}
		else if(productType.equals(AssetUtil.getInstance().getEditedProductType("Server")))
		{
			tableName = "SystemInfo"; // No I18N
			idColumnName = "WORKSTATIONID"; // No I18N
			nameColumn = "WORKSTATIONNAME";
		}
		else if(productType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))||productType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
			resourceRow.set("ISPERSONAL", true); // No I18N
		}
		// Workstations and servers also get a Workstation_Fields row filled with the configured
		// defaults, built the same way as the Resource_Fields defaults above.
		if((productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) && !dobj.containsTable("Workstation_Fields")){
			DataObject udfObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Workstation_Fields", QueryConstants.EQUAL));
			if(udfObject != null && udfObject.containsTable("ColumnAliases")) {
				Iterator wsRows=udfObject.getRows("ColumnAliases");
				Row wsFieldRow=new Row("Workstation_Fields");
				wsFieldRow.set("WORKSTATIONID", resourceid);
				while(wsRows.hasNext()) {
					Row wsField=(Row) wsRows.next();
					String colName=(String) wsField.get("COLUMNNAME");
					String defValue=(String) wsField.get("DEFAULT_VALUE");
					wsFieldRow.set(colName,defValue);
				}
				dobj.addRow(wsFieldRow);
			}
		}
		// The SystemInfo row gets the same values whether it is added or updated: id, MODEL from
		// the product name, the name, and ISSERVER for servers. Only the add versus update call
		// differs.
		if(tableName != null && !dobj.containsTable(tableName))
		{
			Row extendedRow = new Row(tableName);
			extendedRow.set(idColumnName, resourceid);
			if("SystemInfo".equals(tableName)){ // No I18N
				extendedRow.set("MODEL", AssetUtil.getInstance().getComponentName(componentId)); // No I18N
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) { // No I18N
				extendedRow.set(nameColumn, resourceRow.get("RESOURCENAME"));
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) { //Set the flag as server for server entries.				
				extendedRow.set("ISSERVER", Boolean.TRUE); // No I18N
			}
			dobj.addRow(extendedRow);
		}
		else if(tableName != null && dobj.containsTable(tableName)) 
		{
			Row extendedRow = dobj.getFirstRow(tableName);
			extendedRow.set(idColumnName, resourceid);
			if("SystemInfo".equals(tableName)){ // No I18N
				extendedRow.set("MODEL", AssetUtil.getInstance().getComponentName(componentId)); // No I18N
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) { // No I18N
				extendedRow.set(nameColumn, resourceRow.get("RESOURCENAME"));
			}
			if(productType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) { //Set the flag as server for server entries.
				extendedRow.set("ISSERVER", Boolean.TRUE); // No I18N
			}
			dobj.updateRow(extendedRow);
		}
		// When the owner details associate this asset with another asset, that asset's costs are
		// updated through updateAssetCosts.
		if(ownerDO!=null && ownerDO.containsTable("ResourceAssociation")) {
			Row asstRow = ownerDO.getFirstRow("ResourceAssociation");
			Long asstAssetId = (Long)asstRow.get("ASSTTORESOURCEID");
			AssetApiUtil.getInstance().updateAssetCosts(dobj, asstAssetId, true);
		}
		// A throwaway DataObject holding only the resource id is passed through
		// fillGeneratedValues. The RESOURCEID it returns is what every sub-request receives as
		// resId.
		DataObject  tempDO = DataAccessUtil.getInstance().constructDataObject();
		Row wsTempRow = new Row("Resources");
		wsTempRow.set("RESOURCEID", resourceid);
		tempDO.addRow(wsTempRow);
		tempDO = DataAccessUtil.getInstance().fillGeneratedValues(tempDO);
		Long resIdValue = (Long) tempDO.getFirstValue("Resources", "RESOURCEID");
		// The same transients as in updateDOForEdit are set here. Network adapters also learn
		// whether the product is an IT resource.
		if(apiRequest.subRequest!=null && apiRequest.subRequest.size()>0) {
			List subReqs = apiRequest.subRequest;
			for(int ind=0;ind<subReqs.size();ind++) {
				APIRequest.SubApiRequest subRequest = apiRequest.subRequest.get(ind);
				Field parentField = subRequest.parentField;
				String entityName = parentField.getRefEntity().getName();
				subRequest.setTransientValue("resId", resIdValue);
				Entity wsEntity = Entity.getByName("asset"); // No I18N
				String subReqName = parentField.getName();
				Field subField = wsEntity.getFieldByName(subReqName);
				subRequest.setTransientValue("subField"+entityName, subField);
				if("network_adapter".equals(entityName)) { // No I18N
					subRequest.setTransientValue("is_it_resource", AssetUtil.getInstance().isITResource(componentId));
				}
			}
		}
		// The CI type comes from the product. For the workstation family, a SystemInfo row flagged
		// ISSERVER switches to the CI type of the Server product type. Example: a workstation
		// whose row has ISSERVER true gets the Server CI type, and the new CI's id is stored in
		// Resources.CIID.
		if(apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine")) { // No I18N
			String ciName = (String) dobj.getRow("Resources").get("RESOURCENAME"); // No I18N
			Long productId = (Long) dobj.getRow("Resources").get("COMPONENTID");
			Long ciTypeId =  CMDBUtil.getInstance().getCITypeIdForComponent(productId);
			if(apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine")) { // No I18N
				Row systemInfoRow = dobj.getFirstRow("SystemInfo");
				if(systemInfoRow != null && Boolean.TRUE.equals(systemInfoRow.get("ISSERVER")))
				{
					ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(AssetUtil.getInstance().getComponentTypeId("Server",true));
				}
			}
			String entityName = apiRequest.entity.getName().equals("asset") ? "assetci" : "workstationci"; // No I18N
			Long ci_id = populateCIDetails(ciName,productId,ciTypeId,apiRequest,entityName,dobj);
			dobj.getRow("Resources").set("CIID", ci_id); // No I18N
		}
		// A space mapping without a space is dropped, so no empty mapping is saved.
		if(dobj.containsTable("SpaceToAssetMapping")) {
			Row spaceRow = dobj.getRow("SpaceToAssetMapping");
			if(spaceRow.get("SPACEID")==null) { // No I18N
				dobj.deleteRow(spaceRow);
			}
		}
		return dobj;
	}

	/**
	 * Every call adds a new ResourceCost row for the Purchase Cost factor, dated now. With isNew
	 * set, the purchase cost also becomes the total cost. Example: a purchase cost of 1200.0 gives
	 * a cost row of 1200.0 and TOTALCOST 1200.0.
	 */
	private void updateCost(DataObject dobj, Object resourceid, boolean isNew) throws Exception {
		Long costFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"); // No I18N
		Row resourceToCost = dobj.getRow("ResourceToCost");
		Row costRow = new Row("ResourceCost");
		costRow.set("RESOURCEID", resourceid);
		costRow.set("RESOURCECOSTFACTORID", costFactorId);
		costRow.set("COST", resourceToCost.get("PURCHASECOST"));
		costRow.set("DATE", new Long(System.currentTimeMillis()));
		dobj.addRow(costRow);
		if(isNew)
		{
			resourceToCost.set("TOTALCOST", resourceToCost.get("PURCHASECOST"));
			dobj.updateRow(resourceToCost);
		}
	}
	/**
	 * Writes the current cost into the existing ResourceToCost row. When there is none, a new row
	 * is created for the first Resources row's id.
	 */
	private void updateCurrentCost(DataObject dobj,Double currentCost) throws Exception
	{
		if(dobj.containsTable("ResourceToCost"))
		{
			Row resToCostRow = dobj.getRow("ResourceToCost");
			resToCostRow.set("CURRENTCOST", currentCost);
			dobj.updateRow(resToCostRow);
		}
		else
		{
			Row resToCostRow = new Row("ResourceToCost");
			Long resId = (Long) dobj.getFirstRow("Resources").get("RESOURCEID");
			resToCostRow.set("CURRENTCOST", currentCost);
			resToCostRow.set("RESOURCEID", resId);
			dobj.addRow(resToCostRow);
		}
	}
	
	/**
	 * Extends the parent's base list query with a left join to Resource_Fields, joins to
	 * ResourceType and ResourceState, and criteria excluding Consumable and Software types.
	 */
	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables = new ArrayList();
		listViewTables.addAll(entity.getAllTablesForListView());
		listViewTables.remove("Resource_Fields");
		SelectQuery query = super.getSelectQueryWithoutSelectColumns();
		query.addJoin(new Join("Resources", "Resource_Fields", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		APIRequest apiReq = APIContext.getAPIRequest();
		List<String> fieldsRequired=null;
		if(apiReq!=null) {
		ListInfo li=apiReq.inputData.getListInfo();
		if(li != null) {
			fieldsRequired = li.getRequiredFields();
				// Asking for is_loaned also selects the lease start and end times and adds
				// loan_start and loan_end to the required fields. This way the lease times come
				// back with every row.
				if(fieldsRequired != null && fieldsRequired.contains("is_loaned")) { // No I18N
					query.addSelectColumn(Column.getColumn("ResourceLease", "STARTTIME"));
					query.addSelectColumn(Column.getColumn("ResourceLease", "ENDTIME"));
					if(!fieldsRequired.contains("loan_start")) {
						fieldsRequired.add("loan_start"); // No I18N
					}
					if(!fieldsRequired.contains("loan_end")) {
						fieldsRequired.add("loan_end");
					}
					li.setFieldsRequired(fieldsRequired);
				}
			}
		}
		Join j1 = QueryUtil.getJoin("ComponentType", "ResourceType", "RESOURCETYPEID", "RESOURCETYPEID", Join.LEFT_JOIN);
		query.addJoin(j1);
		query.addJoin(QueryUtil.getJoin("Resources", "ResourceState", "RESOURCESTATEID", "RESOURCESTATEID", Join.LEFT_JOIN));
		query.setCriteria(QueryUtil.getCriteria("ResourceType", "TYPE", new String[]{"Consumable","Software"}, QueryConstants.NOT_IN));
		return query;
		
	}
	
	/**
	 * Builds the query for reading a single record. Internal CI calls (any parentInfo) read only
	 * the CI row by CIID. Restricted users outside the asset's sites get 4002. Every other read
	 * fetches all tables of the entity plus custom fields, the resource type and the purchase lot
	 * and order chain.
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = apiRequest.entity.getName();
		Long resourceId = id;
			// For CI entities, the resource id mapped from the CIID is used only for the site
			// check. The criterion itself filters the identifier field on the id as it was given.
			if(("assetci".equals(entityName) || "workstationci".equals(entityName)) && apiRequest.getTransientValue("parentInfo") == null)
			{
				resourceId = CMDBUtil.getInstance().getResourceID(id);
			}
		
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();

		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
		SelectQuery sql = null;
		List<String> allTables = new ArrayList();

		allTables.addAll(entity.getAllTables());
		allTables.remove("Resource_Fields");
		// Every entity table is left-joined, so a missing satellite row does not hide the record.
		boolean[] isLeftJoins = new boolean[allTables.size()];
		Arrays.fill(isLeftJoins, true);
		if(apiRequest.getTransientValue("parentInfo")!=null) {
		sql = new SelectQueryImpl(Table.getTable("CI")); // No I18N
		sql.addSelectColumn(Column.getColumn("CI", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("CI", "CIID"), id, QueryConstants.EQUAL));// No I18N
		return sql;
		}
		else if (ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId)) { //Restricted users only see assets of their own sites.
			throw new SDPAPIException(4002);
		}
		else {
		sql = QueryConstructor.get(allTables, isLeftJoins, crit);
		sql.addSelectColumn(Column.getColumn("Resource_Fields","RESOURCEID"));
		sql.addJoin(new Join("Resources", "Resource_Fields", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		if("workstationci".equals(entityName)) {
			sql.addSelectColumn(Column.getColumn("Workstation_Fields","WORKSTATIONID"));
			sql.addJoin(new Join("Resources", "Workstation_Fields", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN));
		}
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
			for (Field udfField : fields) {
				UDFValueHandler.appendTableToQuery(sql, udfField, true);
			}
		// Only resources of type Asset or Component are returned, which excludes consumables and
		// software. The inner join on ResourceType drops resources without a type.
		ArrayList<String> list = new ArrayList();
		list.add("Asset");
		list.add("Component"); 
		sql.addSelectColumn(Column.getColumn("ResourceType", "TYPE"));
		sql.addJoin(new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.INNER_JOIN));
		Criteria cri = sql.getCriteria();
		if(cri == null){
			cri = new Criteria(Column.getColumn("ResourceType", "TYPE"),list.toArray(),QueryConstants.IN);
		}else{
			cri = cri.and(new Criteria(Column.getColumn("ResourceType", "TYPE"),list.toArray(),QueryConstants.IN));
		}
		// The purchase order chain is read here so that convertToJSON can build the purchase_order
		// object.
		sql.addJoin(new Join("Resources", "PurchaseLot", new String[]{"PURCHASELOTID"}, new String[]{"PURCHASELOTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("PurchaseLot", "PurchaseOrderItem", new String[]{"PURCHASEORDERITEMID"}, new String[]{"PURCHASEORDERITEMID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("PurchaseOrderItem", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		sql.setCriteria(cri);
		return sql;
		}
		
	}

	/**
	 * Maps filter_by names to criteria. not_in_contract excludes assets in any contract and
	 * disposed assets. Disposed selects disposed assets. all_states, ws_for_unknown_processors and
	 * vm_server_type add nothing here, and any other name fails with 4001. Without a filter name,
	 * the parent's criteria are used and disposed assets are excluded unless a gsearch term is
	 * present.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria c = null;
		JSONObject listInfoObj = input.getListInfo();
		
		if(!listInfoObj.isNull("filter_by") && !listInfoObj.getJSONObject("filter_by").isNull("name")) { // No I18N
			JSONObject filterBy = listInfoObj.getJSONObject("filter_by"); // No I18N
			if(filterBy.getString("name").equals("not_in_contract"))
			{
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ContractDetails"));
				subQuery.addSelectColumn(Column.getColumn("ContractDetails", "RESOURCEID"));
				DerivedColumn d = new DerivedColumn("RESOURCEID", subQuery);
				 c = new Criteria(new Column("Resources","RESOURCEID"), d, QueryConstants.NOT_IN);
				 Criteria resourceCriteria = null;
				// If the disposed-assets column cannot be built, the error is printed and only the
				// contract exclusion applies.
				try {
					resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), QueryConstants.NOT_IN);
				} catch (Exception e) {
					e.printStackTrace();
				}
				 c = resourceCriteria!=null?c.and(resourceCriteria):c;
				
			}else if(filterBy.getString("name").equalsIgnoreCase("Disposed")){ // No I18N
				if(c == null) {
					c = QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", QueryConstants.EQUAL);
				}
				else {
					c = c.and(QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", QueryConstants.EQUAL));
				}
			} else if(!"ws_for_unknown_processors".equals(filterBy.optString("name")) && !"vm_server_type".equals(filterBy.optString("name"))) { // No I18N
			 if(!filterBy.getString("name").equals("all_states")) {
					throw new SDPAPIException(4001, "filter_by"); // No I18N
				}
			}
		}
		else {
			c = super.getFilterCriteria(sq, input, navigationInfo);
			if(!input.getListInfo().has("gsearch")) { // No I18N
			if(c == null) {
				c = QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", QueryConstants.NOT_EQUAL);
			}
			else {
				c = c.and(QueryUtil.getCriteria("ResourceState", "DISPLAYSTATE", "Disposed", QueryConstants.NOT_EQUAL));
			}
		}
		}
		 // For assets and workstations, a product type taken from the filter narrows the list to
		 // that type, except for the internal Server type. A type whose name cannot be read is
		 // treated as non-Server.
		 if(entity.getName().equals("asset") || entity.getName().equals("workstation")){ // No I18N
				Long componentTypeID = AssetApiUtil.getInstance().getFilterByData(input.getListInfo());
				if(componentTypeID != null) {
					String internalTypeName = null;
					try {
						internalTypeName = AssetApiUtil.getInstance().getInternalProductTypeName(componentTypeID);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					if(internalTypeName == null || !internalTypeName.equals("Server")) { // No I18N
						Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);	
						c = c == null ? criteria : c.and(criteria);
					}
				}
			}
		 
		return c;
	}
	/**
	 * Account managers on an MSP license get purchase and current cost nulled and the costs list
	 * removed. The purchase_order object and purchase_order_no are then filled from the
	 * PurchaseOrder row, or set to null when there is none. Example: PURCHASEORDERID 42 gives id
	 * "42" and purchase_order_no "42".
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && ServiceDeskUtil.getInstance().isMSPLicense()){ // No I18N
			if(bean.has("purchase_cost")){ // No I18N
				bean.put("purchase_cost", JSONObject.NULL);
			}	
			if(bean.has("current_cost")){ // No I18N
				bean.put("current_cost",JSONObject.NULL);
			}
			if(bean.has("costs")){ // No I18N
				bean.remove("costs");
			}
		}
		if(dobj.containsTable("PurchaseOrder")) {
			JSONObject purchase_order = new JSONObject();
			Row purchaseOrderRow = dobj.getRow("PurchaseOrder"); // No I18N
			purchase_order.put("id", String.valueOf(purchaseOrderRow.get("PURCHASEORDERID"))); // No I18N
			purchase_order.put("name", String.valueOf(purchaseOrderRow.get("PONAME"))); // No I18N
			purchase_order.put("custom_id", purchaseOrderRow.get("POCUSTOMID")); // No I18N
			bean.put("purchase_order", purchase_order); // No I18N
			bean.put("purchase_order_no", String.valueOf(purchaseOrderRow.get("PURCHASEORDERID"))); // No I18N
		}
		else {
			bean.put("purchase_order", JSONObject.NULL); // No I18N
			bean.put("purchase_order_no", JSONObject.NULL); // No I18N
		}
		return bean;
	}
	/**
	 * For site pickers under restricted Assets access, adds a left join from SiteDefinition to
	 * UserSiteMapping. That is the table the site rule in the other overload filters on.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		if(referEnt.getName().equals("site") && ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", apiRequest.userId)) { //Restricted users only see their own sites.
			joins.add(new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));		
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
	}
	/**
	 * Adds a rule to the picker's criteria depending on the referred entity: product types and
	 * products not of Consumable or Software, departments not deleted, asset types not Consumable
	 * or Software, sites mapped to a restricted user. used_by_asset offers other usable assets.
	 * When no branch applies, the base criteria are combined with a null rule.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception{
		
		String[] excludingTypes = new String[]{"Consumable","Software"};
		// The subquery collects the component type ids of Consumable and Software resource types.
		// It is used as an exclusion list for product types and products.
		SelectQuery exclusingIds = new SelectQueryImpl(Table.getTable("ResourceType")); //NO I18N
		exclusingIds.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID")); //NO I18N
		exclusingIds.addJoin(new Join("ResourceType", "ComponentType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.INNER_JOIN));//NO I18N
		exclusingIds.addJoin(new Join("ComponentType", "ComponentDefinition", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));//NO I18N
		exclusingIds.setCriteria(new Criteria(Column.getColumn("ResourceType","TYPE"), excludingTypes, QueryConstants.IN)); //NO I18N
		DerivedColumn dc = new DerivedColumn("RESOURCETYPEID", exclusingIds);
		Criteria prodTypeRuleForAssets = null;
		if("product_type".equals(referEnt.getName())){
			prodTypeRuleForAssets = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), dc, QueryConstants.NOT_IN);
		}
		else if("department".equals(referEnt.getName())) {
			prodTypeRuleForAssets = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,QueryConstants.EQUAL);
		}
		else if("asset_type".equals(referEnt.getName())) {
			prodTypeRuleForAssets = new Criteria(Column.getColumn("ResourceType","TYPE"), excludingTypes, QueryConstants.NOT_IN);
		}
		else if("site".equals(referEnt.getName())) {
			Long userId = apiRequest !=null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
			boolean restrictedAccess = false;
			restrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId);
			if(restrictedAccess) {
				prodTypeRuleForAssets = new Criteria(Column.getColumn("UserSiteMapping", "USERID"),userId,QueryConstants.EQUAL);
				prodTypeRuleForAssets = prodTypeRuleForAssets.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"),null,QueryConstants.NOT_EQUAL));
			}
		}
		else if("product".equals(referEnt.getName())){
			prodTypeRuleForAssets = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),dc,QueryConstants.NOT_IN);
		}
		else if("used_by_asset".equals(referringField.getName())) {
			Long currentResourceId = null;
			if(apiRequest.navigationInfo != null) {
				currentResourceId = apiRequest.navigationInfo.getParentId();	
				if("cmdb".equals(apiRequest.navigationInfo.getParentEntity().getGroup())) {
					currentResourceId = CMDBUtil.getInstance().getResourceID(currentResourceId);
				}
			}
			else {
				currentResourceId = (Long) apiRequest.inputData.getCurrentEntityID();
			}
			if(currentResourceId != null) {
				prodTypeRuleForAssets = new Criteria(Column.getColumn("Resources","RESOURCEID"),currentResourceId,QueryConstants.NOT_EQUAL);
			}
			if(prodTypeRuleForAssets != null) {
				prodTypeRuleForAssets = prodTypeRuleForAssets.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL));
			}
			else
			{
				prodTypeRuleForAssets = new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.EQUAL);
			}	
			AssetApiUtil instance=AssetApiUtil.getInstance();
			// When the current record is not a component, assets that already sit on the
			// RESOURCEID side of an association are excluded as well.
			if(!instance.isComponentByResourceId(id)) {
				SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("ResourceAssociation"));//NO I18N
				subQuery1.addSelectColumn(Column.getColumn("ResourceAssociation","RESOURCEID"));//NO I18N
				Column resId = new DerivedColumn("RESOURCEID", subQuery1);
				Criteria excludeResourceid = new Criteria(Column.getColumn("Resources","RESOURCEID"), resId, QueryConstants.NOT_IN);//NO I18N
				prodTypeRuleForAssets = prodTypeRuleForAssets.and(excludeResourceid);
			}
			SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("ResourceState"));
			subQuery2.addSelectColumn(Column.getColumn("ResourceState","RESOURCESTATEID"));//NO I18N
			subQuery2.setCriteria(new Criteria(Column.getColumn("ResourceState","STATEDESC"), new String[]{"Expired","Disposed"}, QueryConstants.IN));//NO I18N
			Column resStateId = new DerivedColumn("RESOURCESTATEID", subQuery2);
			Criteria excludeStateCri = new Criteria(Column.getColumn("Resources","RESOURCESTATEID"), resStateId, QueryConstants.NOT_IN);//NO I18N
			prodTypeRuleForAssets = prodTypeRuleForAssets.and(excludeStateCri);
		}
		if(baseCrit!=null){
			baseCrit = baseCrit.and(prodTypeRuleForAssets);
		}
		else{
			baseCrit = prodTypeRuleForAssets;
		}
		return baseCrit;
	}
	/**
	 * Serves the convenience operations actions, copy, configure_depreciation and asset_left_nav.
	 * Anything else, and copy or configure_depreciation without their input, falls through to the
	 * parent.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		EntityOperation operation = apiRequest.operation;
		String operationName = apiRequest.convenienceOperationName;
		// actions returns the link set for a header. Assets get it_asset_links or asset_links
		// according to their IT or Non-IT category, and components get common_links. For an
		// existing record, the header tabs are attached under _links.tabs.
		if(operationName.equals("actions")){ // No I18N
			String category = null; //No I18N
			String resourceType = null; //No I18N
			Long productTypeID = null;
			JSONArray tabs = null;
			Long resId = apiRequest.entityId;
			if(resId != null && apiRequest.entity.getName().equals("assetci"))
			{
				resId = CMDBUtil.getInstance().getResourceID(resId);
			}
			if(resId!=null)
			{
				productTypeID = AssetUtil.getInstance().getComponentTypeId(AssetApiUtil.getComponentID(resId));
				resourceType =  AssetUtil.getInstance().getResourceTypeForComponentTypeId(productTypeID);
				tabs = AssetApiUtil.getInstance().getHeaderTabs(apiRequest);
			}
			else
			{
				// Without a record, the product type comes from the first "id" query parameter.
				// For assetci it is a CI type id, mapped to its product type. Without the
				// parameter, common links are returned.
				Map<String, String[]> typeMap = apiRequest.inputData.getParams();
				String[] typeIds = typeMap.get("id");
				if(typeIds==null) {
					apiRequest.setTransientValue("type", "common_links"); // No I18N
					return new AssetApiUtil().getLinks(apiRequest);
				} 
				if(apiRequest.entity.getName().equals("assetci"))
				{
					productTypeID = CMDBUtil.getInstance().getComponentTypeIdForCITypeId(Long.valueOf(typeIds[0]));
					
				}
				else
				{
					productTypeID = Long.valueOf(typeIds[0]);
				}
				resourceType =  AssetUtil.getInstance().getResourceTypeForComponentTypeId(productTypeID);
			}
				if(resourceType != null && resourceType.equals("Asset")) { // No I18N
					category = AssetApiUtil.getResourceCategoryForComponentType(productTypeID);
					if(category.equals("IT")){
						apiRequest.setTransientValue("type", "it_asset_links"); // No I18N
					} else if(category.equals("Non-IT")){
						apiRequest.setTransientValue("type", "asset_links"); // No I18N
					}
					if(tabs != null) {
						APIResult result = AssetApiUtil.getInstance().getLinks(apiRequest);
						result.getResultJSON(EntityOperation.GET).getJSONObject("_links").put("tabs", tabs);
						return result;
					}
					else {
						return AssetApiUtil.getInstance().getLinks(apiRequest);
					}
				}
				else if(resourceType != null && resourceType.equals("Component")) { // No I18N
					apiRequest.setTransientValue("type", "common_links"); // No I18N
					if(tabs != null) {
						APIResult result = AssetApiUtil.getInstance().getLinks(apiRequest);
						result.getResultJSON(EntityOperation.GET).getJSONObject("_links").put("tabs", tabs);
						return result;
					}
					else {
						return AssetApiUtil.getInstance().getLinks(apiRequest);
					}
				}
				else {
					return super.handleOperation(apiRequest);
				}
		}
		// Every operation other than actions resolves the resource id once up front.
		Long resourceId = AssetApiUtil.getInstance().getResourceID(apiRequest, apiRequest.entityId);
		// A copy is refused with 4002 for disposed or expired assets and for assets outside a
		// restricted user's sites. A count of zero or below is answered with a failure message
		// rather than an error. An IT asset copied with no license count left fails with 7001.
		if(operationName.equals("copy")){ // No I18N
			InputData input = apiRequest.inputData;
			JSONObject inputObj = input.getInputJSON();
			if(inputObj != null) {
				if(AssetUtil.getInstance().isDisposedORExpired(resourceId) || (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", apiRequest.userId) && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId))){ //Disposed or expired assets, and assets outside a restricted user's sites, cannot be copied.
					throw new SDPAPIException(4002);
				}
				// number_copies must arrive as a string of digits: it is cast to String and read
				// with Integer.parseInt.
				int count = Integer.parseInt((String) inputObj.getJSONObject("copy").get("number_copies")); // No I18N
				if(count <= 0)
				{
					EntityMessages em = new EntityMessages();
					em.addLocalizedSuccessMessage("sdp.security.settings.api.negative.value.errmsg"); // No I18N
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("copy_asset", false);
					er.addMessages(em);
					return new APIResult(er);
				}
				if(AssetApiUtil.getInstance().isITResource(resourceId) && !AssetUtil.getInstance().isLicenseCountAvailable()){
					throw new SDPAPIException("Your license type does not allow you to add or discover more than " + AssetUtil.getInstance().getWorkstationCount() + " IT assets.", 7001);
				}
				return AssetApiUtil.getInstance().handleCopyAsset(resourceId, count, apiRequest.userId,apiRequest);
			}
		}
		else if(operationName.equals("configure_depreciation")) { // No I18N
			InputData input = apiRequest.inputData;
			JSONObject inputObj = input.getInputJSON().getJSONObject("config"); // No I18N
			if(inputObj != null) {
				// configure_depreciation applies to the listed ids, or to the single record in the
				// path. Restricted users may not set product-level depreciation, and every id must
				// lie in their sites.
				Long[] entityIds = apiRequest.inputData.getEntityIDs();
				if(entityIds==null) {
					entityIds = new Long[1];
					entityIds[0] = apiRequest.entityId;
				}
				String depreciationLevel = inputObj.getString("type");
				if("product".equals(depreciationLevel) && ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", apiRequest.userId)){ //Restricted users cannot configure product level depreciation.
					throw new SDPAPIException(4002);
				}
				for(int i=0;i<entityIds.length;i++) {
					if(ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", apiRequest.userId) && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, AssetApiUtil.getInstance().getResourceID(apiRequest, entityIds[i]))) { //Restricted users only access assets of their own sites.
						throw new SDPAPIException(4002);
					}
				}
				// A request on a single record uses the single-asset path; otherwise the bulk path
				// handles all the ids.
				if(apiRequest.entityId !=null)
				{
					return AssetApiUtil.getInstance().configureDepreciationForAsset(apiRequest, inputObj);
				}
				return AssetApiUtil.getInstance().configureDepreciationForAssets(apiRequest,inputObj);
			}
		}
		else if(operationName.equals("asset_left_nav")) { // No I18N
			return AssetApiUtil.getInstance().getProductsAsJson();
		}
		return super.handleOperation(apiRequest);
	}
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id ) throws Exception
	{
		// Product depreciation is read through ComponentDefinition: the asset's product.
		if(field.getName().equals("product_depreciation"))
		{
			// The left join still returns the product row when it has no depreciation settings,
			// with null ComponentDepreciation columns.
			SelectQuery sql = new SelectQueryImpl(new Table("ComponentDefinition"));
			sql.addJoin(new Join("ComponentDefinition", "ComponentDepreciation", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("ComponentDepreciation", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), AssetApiUtil.getComponentID(id), QueryConstants.EQUAL));
			return sql;
		}
		return super.getSelectQueryForCollectionField(field, id);
	}

	

	/**
	 * Pushes an asset edit onto its CI. It first switches between the Workstation and Server CI
	 * types and redoes host relationships for workstation CIs. It then rebuilds the ownership
	 * relationships, copies name, site and description, and forwards CI attribute fields through
	 * an internal assetci update. The CI comes from the bean's "ci" value, or is looked up by
	 * resource id when that is null.
	 */
	public void updateCIDetails(APIRequest apiRequest,String entityName,Long entityID,DataObject dObj,Map<String, FieldDiff> fieldDiff) throws Exception
	{
			AssetBean newBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
			Boolean hasAssociationChanged = newBean.getAssociationChange();
			Long ciId = null;
			Long latestCITypeId = null;
			if(newBean.isNull("ci")) {
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(entityID);
			}
			else {
				ciId = newBean.getJSONObject("ci").getLong("id"); // No I18N
			}	
			latestCITypeId = CMDBUtil.getInstance().getCITypeId(ciId);
			if("workstationci".equals(entityName)){
				DataObject ciObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
				dObj.merge(ciObject);
				Long ciTypeId = (Long) dObj.getFirstValue("CI", "CITYPEID"); // No I18N
				Long topMostParentCITypeId = CMDBUtil.getInstance().getTopMostParentCITypeID(ciTypeId);
				Integer vmTypeId = 0; // No I18N
				// vm_type 1 or 2, or is_server true, means the device is to be a server. Example:
				// vm_type 2 on a CI whose top-most parent type is Workstation triggers the switch
				// to a server type.
				if((!newBean.isNull("vm_type") && ((vmTypeId = newBean.getInt("vm_type")).equals(1) || (vmTypeId.equals(2)))) //normal system or virtual host
						|| (!newBean.isNull("is_server") && (Boolean) newBean.get("is_server"))) {
					if(CMDBUtil.getInstance().getInternalCITypeId("Workstation").equals(topMostParentCITypeId)){ // No I18N
						DataObject ciTypeObject = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), CMDBUtil.getInstance().getInternalCITypeId("Workstation"), QueryConstants.EQUAL));// No I18N
						String tableName = (String) ciTypeObject.getFirstValue("CIType", "TABLENAME");// No I18N
						// The row in the workstation type's own table is deleted before the type
						// changes.
						ciObject = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, "CIID"), ciId, QueryConstants.EQUAL));
						if(ciObject !=null && ciObject.containsTable(tableName)) {
							dObj.merge(ciObject);
							Row wsCiRow = dObj.getFirstRow(tableName);
							dObj.deleteRow(wsCiRow);
						}
						String editedProdType = AssetUtil.getInstance().getEditedProductType("Server");
						Long newCItypeId = AssetUtil.getInstance().getMappedCITypedForComponent(AssetUtil.getInstance().getComponentTypeId(editedProdType),dObj,ciTypeId);
						// When the mapping returns a default CI type equal to the current one, the
						// internal Server type is used instead, so the type actually changes.
						if(CMDBUtil.getInstance().isDefaultCIType(ciTypeId) && ciTypeId.equals(newCItypeId)) {
							newCItypeId = CMDBUtil.getInstance().getInternalCITypeId("Server"); // No I18N
						}
						latestCITypeId = newCItypeId;
						dObj = CMDBUtil.getInstance().handleCITypeChange(ciId, newCItypeId, dObj);
					}					
				}
				// The reverse switch: is_server false on a CI under the Server type moves it back
				// to a workstation type, with the same fallback to the internal Workstation type.
				if(!newBean.isNull("is_server") && !(Boolean) newBean.get("is_server"))
				{
					if(CMDBUtil.getInstance().getInternalCITypeId("Server").equals(topMostParentCITypeId)){ // No I18N
						DataObject ciTypeObject = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), CMDBUtil.getInstance().getInternalCITypeId("Server"), QueryConstants.EQUAL));// No I18N
						String tableName = (String) ciTypeObject.getFirstValue("CIType", "TABLENAME");// No I18N
						ciObject = DataAccessUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, "CIID"), ciId, QueryConstants.EQUAL));
						if(ciObject!=null &&  ciObject.containsTable(tableName)) {
							dObj.merge(ciObject);
							Row wsCiRow = dObj.getFirstRow(tableName);
							dObj.deleteRow(wsCiRow);
						}
						String editedProdType =  AssetUtil.getInstance().getEditedProductType("Workstation");
						Long newCItypeId = AssetUtil.getInstance().getMappedCITypedForComponent(AssetUtil.getInstance().getComponentTypeId(editedProdType),dObj,ciTypeId);
						if(CMDBUtil.getInstance().isDefaultCIType(ciTypeId) && ciTypeId.equals(newCItypeId)) {
							newCItypeId = CMDBUtil.getInstance().getInternalCITypeId("Workstation"); // No I18N
						}
						latestCITypeId = newCItypeId;
						dObj = CMDBUtil.getInstance().handleCITypeChange(ciId, newCItypeId, dObj);
					}
				}
				
				EntityBeanObject oldBean = apiRequest.authInfo.oldBean; 
				Long newHostId = null;
				Long oldHostId = null;
				WorkstationBean wsBean = (WorkstationBean) newBean;
				if(!wsBean.isNull("vm_host")){ // No I18N
					newHostId = wsBean.getJSONObject("vm_host").getLong("id"); // No I18N
				}
				if(!oldBean.isNull("vm_host")){ // No I18N
					oldHostId = oldBean.getJSONObject("vm_host").getLong("id"); // No I18N
				}
				// The host counts as changed when either side is set and the two differ, including
				// set to unset and unset to set. Example: old host 8 and new null marks a change
				// with old_host_id 8.
				if((oldHostId != null && !oldHostId.equals(newHostId)) || (newHostId != null && !newHostId.equals(oldHostId))) {
					wsBean.put("has_host_changed", true); // No I18N
					wsBean.put("old_host_id", oldHostId); // No I18N
				}
				if(wsBean.has("has_host_changed") && ((Boolean) wsBean.get("has_host_changed")).booleanValue()) { // No I18N
					// The relationship to the old host is deleted through an internal delete call,
					// and any status other than 2000 aborts with 4004. A new host then gets its VM
					// relationships built.
					Long ciRelationshipId = CMDBApiUtil.getInstance().getRelationshipId(ciId, CMDBUtil.getInstance().getCIIDForResourceId(oldHostId));
					if(ciRelationshipId!=null) {
						APIRequest subReq = SDPAPIUtil.invokeDeleteAPI("ci_relationship", ciRelationshipId, null, apiRequest.userId, true, true, false, null);
						if(subReq.result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getLong("status_code")!=2000){ // No I18N
							throw new SDPAPIException(4004, "Deletion of the CI relationship ID " + ciRelationshipId + " failed.");
						}
					}
					if(!wsBean.isNull("vm_host")){ // No I18N
						CMDBApiUtil.getInstance().handleVMRelationships(dObj, true, wsBean.getVMHost());
					}
				}
			}
			// Ownership relationships are rebuilt only when neither the association nor the loan
			// dates changed. The old relationship row named by the owner's CIRELATIONSHIPID is
			// deleted first.
			if((hasAssociationChanged == null || !hasAssociationChanged) && (fieldDiff == null || (!fieldDiff.containsKey("loan_start") && !fieldDiff.containsKey("loan_end"))))
			{
				Long oldCIRelationshipID = null;
				DataObject oldOwnerDetails = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), entityID, QueryConstants.EQUAL));
				if(oldOwnerDetails != null && oldOwnerDetails.containsTable("ResourceOwner")) {
					Row oldOwnerRow = oldOwnerDetails.getFirstRow("ResourceOwner");
					Long ciRelId = (Long) oldOwnerRow.get("CIRELATIONSHIPID");
					DataObject ciRelObject = DataAccessUtil.getInstance().get("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), ciRelId, QueryConstants.EQUAL));
					if(ciRelObject != null && ciRelObject.containsTable("CIRelationships")) {
						ciRelObject.deleteRow(ciRelObject.getFirstRow("CIRelationships"));
						dObj.merge(ciRelObject);
					}
				}
				CMDBApiUtil.getInstance().handleCIRelationshipsForAssetUpdation(ciId,newBean.getUserID(),newBean.getDepartmentID(),newBean.getUsedByAssetID(),apiRequest.userId,latestCITypeId,dObj);
			}
			if(fieldDiff != null && fieldDiff.containsKey("name"))
			{
				if(!dObj.containsTable("CI"))
				{
					DataObject ciObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
					dObj.merge(ciObject);
				}
				Row ciRow = dObj.getFirstRow("CI");
				ciRow.set("CINAME",(String)dObj.getFirstValue("Resources","RESOURCENAME"));
				dObj.updateRow(ciRow);
			}
			if(fieldDiff != null && fieldDiff.containsKey("site"))
			{
				if(!dObj.containsTable("ResourceLocation"))
				{
					DataObject locObject = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), entityID, QueryConstants.EQUAL));
					dObj.merge(locObject);
				}
				if(!dObj.containsTable("CI"))
				{
					DataObject ciObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
					dObj.merge(ciObject);
				}
				Row ciRow = dObj.getFirstRow("CI");
				Row locRow = dObj.getFirstRow("ResourceLocation");
				ciRow.set("SITEID",locRow.get("SITEID"));
				dObj.updateRow(ciRow);
			}
			if(fieldDiff != null && fieldDiff.containsKey("description"))
			{
				if(!dObj.containsTable("CI"))
				{
					DataObject ciObject = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
					dObj.merge(ciObject);
				}
				Row ciRow = dObj.getFirstRow("CI");
				Object description = newBean.get("description");
				// A null or JSON-null description is stored on the CI as "-".
				if(description != null && !description.equals(null))
				{
					ciRow.set("DESCRIPTION",description);
				}
				else
				{
					ciRow.set("DESCRIPTION","-");
				}
				dObj.updateRow(ciRow);
			}
			// The attribute group name is "ci_" plus the lower-cased CI type table name plus
			// "_fields". For default CI types outside IT Helpdesk, the part after the last
			// underscore is cut off. Example: table abc_def gives ci_abc_fields.
			String tableName = CMDBUtil.getCITypeTableName(latestCITypeId).toLowerCase();
			String fieldName = "ci_"+tableName+"_fields";
			if(!MDHSettings.getInstance().isITHelpdesk() && CMDBUtil.getInstance().isDefaultCIType(latestCITypeId)) {
				if(!tableName.startsWith("CIType")) { // No I18N
					fieldName = "ci_"+tableName.substring(0, tableName.lastIndexOf("_"))+"_fields";
				}
			}
			JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(apiRequest.entity.getName());
			// Only the attribute group and ci_default_fields are forwarded, through an internal
			// assetci update marked from_asset. A status other than 2000 aborts with 4001 and the
			// first message.
			if(inputJSON != null && (inputJSON.has(fieldName) || inputJSON.has("ci_default_fields")))
			{
				JSONObject inputData = new JSONObject();
				if(inputJSON.has(fieldName)) {
					inputData = new JSONObject().put(fieldName,inputJSON.get(fieldName)); // No I18N
					if(inputJSON.has("ci_default_fields")) {
						inputData.put("ci_default_fields", inputJSON.get("ci_default_fields")); // No I18N
					}
				}
				else {
					inputData = new JSONObject().put("ci_default_fields",inputJSON.get("ci_default_fields")); // No I18N
				}
				HashMap transientMap = new HashMap();
				transientMap.put("parentInfo","from_asset");
				APIRequest internalRequest = SDPAPIUtil.invokeUpdateAPI("assetci", ciId, null, inputData, apiRequest.userId, false, true, false, false, transientMap, false,false);
				JSONObject responseObject = internalRequest.er.getResultJSON(EntityOperation.UPDATE);
				if(responseObject.getJSONObject("response_status").getLong("status_code")!=2000){ // No I18N
					JSONArray responseMessages = responseObject.getJSONObject("response_status").getJSONArray("messages"); // No I18N
					throw new SDPAPIException(4001,responseMessages.getJSONObject(0).getString("message"));
				}
			}
	}
	/**
	 * Creates the CI for a new asset through an internal add call and returns its id. The input
	 * starts with name, CI type, state id 1 and product, then copies user, department, used-by
	 * asset, state, site, description and the CI attribute group from the bean. A state sent by
	 * the client replaces the state 1 default.
	 */
	public Long populateCIDetails(String ciName,Long componentId,Long ciTypeId,APIRequest apiRequest,String entityName,DataObject dObj) throws Exception
	{
		JSONObject inputData = new JSONObject().put("name", ciName).put("ci_type", new JSONObject().put("id", ciTypeId)).put("state", new JSONObject().put("id", 1)).put("product", new JSONObject().put("id", componentId)); // No I18N
		HashMap transientMap = new HashMap();
		AssetBean currentBean = (AssetBean) apiRequest.inputData.getCurrentBeanObject();
		transientMap.put("parentInfo","from_asset");
		if("virtual_host".equals(apiRequest.entity.getName()) || "virtual_machine".equals(apiRequest.entity.getName())) { // No I18N
			transientMap.put("isVirtualDevice", "true"); // No I18N
		}
		if(!currentBean.isNull("user")) {
			inputData.put("user", currentBean.get("user"));//NO I18N
		}
		if(!currentBean.isNull("department")) {
			inputData.put("department", currentBean.get("department"));//NO I18N
		}
		if(!currentBean.isNull("used_by_asset")) {
			inputData.put("used_by_asset", currentBean.get("used_by_asset"));//NO I18N
		}
		if(!currentBean.isNull("state")) {
			inputData.put("state", currentBean.get("state"));//NO I18N
		}
		if(!currentBean.isNull("site")) {
			inputData.put("site", currentBean.get("site"));//NO I18N
		}
		if(!currentBean.isNull("description")) {
			inputData.put("description", currentBean.get("description"));//NO I18N
		}
		String tableName = CMDBUtil.getInstance().getCITypeTableName(ciTypeId).toLowerCase(); 
		String fieldName = "ci_"+tableName+"_fields";
		if(!MDHSettings.getInstance().isITHelpdesk() && CMDBUtil.getInstance().isDefaultCIType(ciTypeId)) {
			if(!tableName.startsWith("CIType")) { // No I18N
				fieldName = "ci_"+tableName.substring(0, tableName.lastIndexOf("_"))+"_fields";
			}
		}
		if(!currentBean.isNull(fieldName)){
			inputData.put(fieldName, currentBean.get(fieldName));
		}
		// Workstation CIs also get the virtualization fields, but only when vm_type is present and
		// not equal to the Integer 0 held in normalDeviceId.
		if("workstationci".equals(entityName)){ // No I18N
			Integer normalDeviceId = 0;
			if(!currentBean.isNull("vm_type") && !normalDeviceId.equals(currentBean.get("vm_type"))) { // No I18N
				inputData.put("vm_type",currentBean.get("vm_type"));
				if(!currentBean.isNull("vm_platform")) {
					inputData.put("vm_platform",currentBean.get("vm_platform")); // No I18N
				}
				if(!currentBean.isNull("vm_name")) {
					inputData.put("vm_name",currentBean.get("vm_name")); // No I18N
				}
				if(!currentBean.isNull("vm_host")) {
					inputData.put("vm_host",currentBean.get("vm_host")); // No I18N
				}
				if(!currentBean.isNull("allowed_vms")) {
					inputData.put("allowed_vms",currentBean.get("allowed_vms")); // No I18N
				}
			}
		}
		APIRequest internalRequest = SDPAPIUtil.invokeAddAPI(entityName, null, inputData, apiRequest.userId, true, true, false, false, transientMap, false,false);
		JSONObject responseObject = internalRequest.er.getResultJSON(EntityOperation.ADD);
		// A status other than 2000 aborts the asset add with 4001 and the first message of the
		// internal response.
		if(responseObject.getJSONObject("response_status").getLong("status_code")!=2000){ // No I18N
			JSONArray responseMessages = responseObject.getJSONObject("response_status").getJSONArray("messages"); // No I18N
			throw new SDPAPIException(4001,responseMessages.getJSONObject(0).getString("message"));
		}
		JSONObject internalResponse = internalRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(entityName);
		Long ci_id = (Long)internalResponse.get("id");
		// When the internal add created an ownership relationship, its id is stored on the owner
		// row so that a later edit can find and delete it.
		Object ciRelId = internalRequest.getTransientValue("ci_relation_id");// No I18N
		if(ciRelId !=null && dObj.containsTable("ResourceOwner")) {
			Row ownerRow = dObj.getFirstRow("ResourceOwner");
			ownerRow.set("CIRELATIONSHIPID",ciRelId); // No I18N
			dObj.updateRow(ownerRow);
		}
		return ci_id;
	}
	
	/**
	 * Writes CI history for asset edits and adds, and space association history for facility
	 * portals. It returns null in every case.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// On edit, the CI row is merged in when missing and history is written against a clone of
		// the old DataObject. The form's operation mode comes from the bean's dataFrom value when
		// present.
		if("edit".equals(operation))
		{
			AddCIForm form = new AddCIForm();
			if(!newBean.isNull("dataFrom"))
			{
				UserAPIUtil.getInstance().setOperationMode(form,newBean.getString("dataFrom"));
			}
			if(!newdo.containsTable("CI"))
			{
				DataObject ciDO = DBUtilities.getInstance().getRows("CI", new Criteria(Column.getColumn("CI", "CIID"), CMDBUtil.getInstance().getCIIDForResourceId((Long) id), QueryConstants.EQUAL));
				newdo.merge(ciDO);
			}
			CMDBUtil.getInstance().insertCIHistoryInfo(newdo, form, (DataObject)olddo.clone() , false);
	
		}
		else if("add".equals(operation) && newdo.containsTable("CI"))
		{
			AddCIForm form = new AddCIForm();
			String editMode = null;
			if(!newBean.isNull("dataFrom"))
			{
				UserAPIUtil.getInstance().setOperationMode(form,newBean.getString("dataFrom"));
			}
			DataObject dObj = CMDBUtil.getInstance().handleCIHistoryForCIAdd(form, id, editMode, newBean.getString("name"));
			newdo.merge(dObj);
		}
		// The space history bridge is loaded by class name and only used when the Space module is
		// enabled on a facility portal.
		if(operation.equals("edit") && ServiceDeskUtil.getInstance().isServiceDeskBuild() && ServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equalsIgnoreCase(com.calvodex.mdh.MDHSettings.getInstance().getPortalShortNameForHelpdesk())) { // No I18N
			Long oldSpaceId=null, newSpaceId=null;
			if(oldBean.has("space") && !oldBean.isNull("space")){ // No I18N
				oldSpaceId = Long.parseLong(oldBean.getJSONObject("space").get("id").toString());
			}
			if(newBean.has("space") && !newBean.isNull("space")){ // No I18N
				newSpaceId = Long.parseLong(newBean.getJSONObject("space").get("id").toString());
			}
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForSpaceAssetAsso(oldSpaceId, newSpaceId, id);
		}
		return null;
	}
	/**
	 * Decides, field by field, whether metadata lists a field. Each rule can only return false,
	 * except the loan and sub-entity rules, which return true directly. Fields passing every rule
	 * go to the parent. Lookup failures are printed and fall through to the next rule.
	 */
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		 String fieldName=field.getName();
		 // In the udf_refer_entity_fields context, only the fields in ASSET_UDF_REQUIRED_FIELDS
		 // are listed.
		 if(inputData != null && inputData.getContextParam()!=null && inputData.getContextParam().equals("udf_refer_entity_fields")) {
			 ArrayList requiredFields = AssetConstants.ASSET_UDF_REQUIRED_FIELDS; // No I18N
			 if(!requiredFields.contains(fieldName)) {
				 return false;
			 }
		 }
		 String entityName=this.entity.getName();
		 if(fieldName.equals("state_history_comments")){
			 return false;
		 }
		// The ci field is hidden from users without the EnableCMDB role, and cost fields are
		// hidden from account managers on an MSP license.
		if(fieldName.equalsIgnoreCase("ci")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			try {
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB",apiRequest.userId)) {
					return false;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(fieldName.equalsIgnoreCase("purchase_cost") || fieldName.equalsIgnoreCase("current_cost") || fieldName.equalsIgnoreCase("operational_cost") || fieldName.equalsIgnoreCase("total_cost")) // No I18N
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			try
			{
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && ServiceDeskUtil.getInstance().isMSPLicense()) { // No I18N
					return false;
				}
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		//System, agent and loan fields depend on the product type of the template
		if((entityName.equals("asset") || entityName.equals("assetci")) && inputData.getInputJSON()!=null && (fieldName.equalsIgnoreCase("ip_addresses") || fieldName.equalsIgnoreCase("primary_ip") || fieldName.equals("sys_description") || fieldName.equals("sys_name") || fieldName.equals("discovered_serial_number") || fieldName.equals("sys_location") || fieldName.equals("sys_uptime") || fieldName.equals("is_personal") || fieldName.equals("mac_address") ||fieldName.equals("device_type") || fieldName.equals("loan_start") || fieldName.equals("loan_end") || fieldName.equals("is_loaned") || fieldName.equals("agent_version") || fieldName.equals("agent_installed_time") || fieldName.equals("remote_office") || fieldName.equals("last_contact_time") || fieldName.equals("logged_on_user") || fieldName.equals("last_boot_time"))){
			// For assets the fields listed above depend on the product type given as template.id.
			// For assetci, template.id is a CI type id and is mapped to its product type first.
			Long productTypeId = templateId(inputData);
			if(entityName.equals("assetci")) {
				try {
					productTypeId = CMDBUtil.getComponentTypeIdForCITypeId(productTypeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(productTypeId != null) {
				try {
					String componentTypeName = AssetApiUtil.getInstance().getInternalProductTypeName(productTypeId);
					if(fieldName.equals("description")){ // No I18N
						return false;
					}
					//not a mobile , is_personal should not be returned.
					if(fieldName.equals("is_personal") && (componentTypeName == null || (componentTypeName != null && !componentTypeName.equals("Smart Phone") && !componentTypeName.equals("Tablet")))) { // No I18N
						return false;
					}
					String resourceType = AssetApiUtil.getResourceTypeForComponentTypeId(productTypeId);
					String resourceCategory = AssetApiUtil.getResourceCategoryForComponentType(productTypeId);
					// Loan fields are listed for anything but components and skip the parent's
					// check. Example: a Non-IT asset type still lists loan_start.
					if(fieldName.equals("loan_start") || fieldName.equals("loan_end") || fieldName.equals("is_loaned")) { //loan fields are not returned for components // No I18N
						if(resourceType.equals("Component")) {
							return false;
						}
						return true;
					}
					// The remaining fields of the list appear only for IT assets; is_personal
					// appears only for smart phones and tablets.
					if(!resourceType.equals("Asset") || !resourceCategory.equals("IT")) {//omit sys info for non IT resource
						return false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// The workstation family never lists the network system fields or is_personal. Virtual
		// machines do not list VM allocation fields, disk_space is hidden when adding, and
		// logical_cpu_count appears only for virtual hosts.
		if((entityName.equals("workstation") || entityName.equals("workstationci") || entityName.equals("virtual_host") || entityName.equals("virtual_machine")) && ((fieldName.equals("sys_description") || fieldName.equals("sys_name") || fieldName.equals("discovered_serial_number") || fieldName.equals("sys_location") || fieldName.equals("sys_uptime") || fieldName.equals("is_personal"))))
		{
			return false;
		}
		if((entityName.equals("workstation") || entityName.equals("workstationci") || entityName.equals("virtual_host") || entityName.equals("virtual_machine")) && entityName.equals("virtual_machine") && (fieldName.equals("allowed_vms") || fieldName.equals("installed_vms")))
		{
			return false;
		}
		if((entityName.equals("workstation") || entityName.equals("workstationci") || entityName.equals("virtual_host") || entityName.equals("virtual_machine")) && inputData.getEntityId()==null && fieldName.equals("disk_space"))
		{
			return false;
		}
		if((entityName.equals("workstation") || entityName.equals("workstationci") || entityName.equals("virtual_host") || entityName.equals("virtual_machine")) && !entityName.equals("virtual_host") && fieldName.equals("logical_cpu_count"))
		{
			return false;
		}
		// For an existing record, the network system fields are hidden for workstations and non-IT
		// products, and is_personal for anything but phones and tablets.
		if(inputData.getEntityId() != null){
			Long resID = inputData.getEntityId();
			try {
				if(entityName.equals("assetci") || entityName.equals("workstationci")) {
					resID = CMDBUtil.getInstance().getResourceID(resID);
				}
				if(fieldName.equals("sys_description") || fieldName.equals("sys_name") || fieldName.equals("discovered_serial_number") || fieldName.equals("sys_location") || fieldName.equals("sys_uptime") || fieldName.equals("is_personal"))
					{
						Long componentId = AssetApiUtil.getInstance().getComponentID(resID);
						String coponentTypeName = AssetUtil.getInstance().getComponentType(componentId);
						if(AssetUtil.getInstance().isWorkstation(resID)) {
							return false;
						}
						if(!AssetUtil.getInstance().isITResource(componentId)){
							return false;
						}
						if(fieldName.equals("is_personal") && (!coponentTypeName.equals("Smart Phone") && !coponentTypeName.equals("Tablet"))) { // No I18N
							return false;
						}
					}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("advanced_filter") && AssetConstants.ASSET_SUBENTITY_LIST.contains(fieldName) && fieldName.equals("ci")) {		
			return false;
		}
		// In the advanced filter, sub-entities of assets and workstations are hidden for Non-IT
		// templates. Otherwise they are listed without the parent's check.
		if((entityName.equals("asset") || entityName.equals("workstation")) && inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("advanced_filter") && AssetConstants.ASSET_SUBENTITY_LIST.contains(fieldName)) {
			//Sub entities are not offered for Non-IT product types
			Long productTypeId = templateId(inputData);
			String category = null;
			try {
				category = AssetApiUtil.getResourceCategoryForComponentType(productTypeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(category != null && category.equals("Non-IT")) {
				return false;
			}
			return true;
		}
		if(inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("advanced_filter") && AssetConstants.EXCLUDE_FIELD_LIST.contains(fieldName)) {
			return false;
		}
		
		// mac_address is listed only when the record's product is an IT resource.
		if(fieldName.equals("mac_address")){
			try{
				Long resID = inputData.getEntityId();
				if(entityName.equals("assetci") || entityName.equals("workstationci")) {
					resID = CMDBUtil.getInstance().getResourceID(resID);
				}
				Long componentId = AssetApiUtil.getInstance().getComponentID(resID);
				if(!AssetUtil.getInstance().isITResource(componentId)){
					return false;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	/** template.id of a metainfo request's input, null when it names no template. */
	private static Long templateId(InputData inputData) {
		JSONObject template = inputData.getInputJSON() == null ? null : inputData.getInputJSON().optJSONObject("template");
		// org.json optLong yields 0 for an id that is not a number.
		return template == null || template.isNull("id") ? null : template.optLong("id");
	}
	/**
	 * In the advanced filter, children of asset sub-entities hide their id and workstation link
	 * fields. All other children are hidden for Non-IT templates and listed otherwise, without the
	 * parent's check.
	 */
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		String fieldName = f.getName();
		if((entity.getName().equals("asset") || entity.getName().equals("workstation")) && inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("advanced_filter") && AssetConstants.ASSET_SUBENTITY_LIST.contains(fieldName)) {
			if(childfield.getName().equals("id") || childfield.getName().equals("workstation") || childfield.getName().equals("workstationid")) {
				return false;
			}
			Long productTypeId = templateId(inputData);
			String category = null;
			try {
				category = AssetApiUtil.getResourceCategoryForComponentType(productTypeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(category != null && category.equals("Non-IT")) {
				return false;
			}
			return true;
		}
		return super.includeChildFields(f, childfield, inputData);
	}
	/**
	 * Only deletions are written to the system log; adds and edits are skipped.
	 */
	@Override
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		if(operation.equals(EntityOperation.DELETE)) {
			super.populateSystemLog(resultJSON, operation, fieldDiff);
		}
	}
	/**
	 * For deletions, the parent's message is replaced by "Deleted the assets[name]". Example:
	 * deleting an asset named PC-1 logs "Deleted the assets[PC-1]".
	 */
	@Override
	protected HashMap<String,String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String,String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		StringBuffer assetBuffer = new StringBuffer();
		if(operation.equals(EntityOperation.DELETE)) {
			assetBuffer.append("Deleted the assets["+resultJSON.optString("name")+"]");
			sysLogInfo.put("message" , assetBuffer.toString()); // No I18N
		}
		return sysLogInfo;
	}
	/**
	 * The advanced filter points the state field at a list that excludes Disposed. Assets and
	 * workstations get CI metadata for a CI type taken from the template's product type, replaced
	 * by the record's own CI type when editing and defaulting to Base Element. Server-type
	 * workstations drop product_type.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		InputData inputData = apiRequest.inputData;
		JSONObject metaObj = super.getMetaInfoFor(apiRequest);
		String entityName=apiRequest.entity.getName();
		Long ciTypeId = null;
		Long entityId = null;
		if(inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("advanced_filter")){
			metaObj.optJSONObject("fields").optJSONObject("state").put("href", "/assets/state?input_data={\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is not\",\"value\":\"Disposed\"}}}"); // No I18N
		}
		else if(entityName.equals("asset") || entityName.equals("workstation"))
		{
			if(entityName.equals("workstation") || entityName.equals("workstationci")) {
				metaObj.optJSONObject("fields").optJSONObject("computer_system").optJSONObject("fields").optJSONObject("bios_date").put("searchable", false).put("sortable", false);
			}
			Long productTypeId = null;
			JSONObject jObj = apiRequest.inputData.getInputJSON();
			if(jObj != null && jObj.has("template")) {
				productTypeId = jObj.getJSONObject("template").optLong("id");
				// A template whose product type maps to no CI type fails with 4001.
				ciTypeId = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(productTypeId);
				if(ciTypeId == null) {
					throw new SDPAPIException(4001,"id");
				}
			}
			if(apiRequest.entityId!=null) {
				entityId = apiRequest.entityId;
				ciTypeId = CMDBUtil.getInstance().getCITypeIdForResource(entityId);
			}
			if(ciTypeId == null) {
				ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"));
			}
			CMDBApiUtil.getInstance().getMetaData(apiRequest, metaObj, entity, ciTypeId);
			if(entityName.equals("workstation") && CMDBUtil.getInstance().isServerForCIType(new Long(ciTypeId))) {
				metaObj.optJSONObject("fields").remove("product_type"); // No I18N
			}
			return metaObj;
		}
		if((entityName.equals("workstation") || entityName.equals("workstationci") || entityName.equals("virtual_host") || entityName.equals("virtual_machine")) && checkIsAServer(apiRequest)) {
			metaObj.optJSONObject("fields").remove("product_type"); // No I18N
		}
		return metaObj;
	}
	/**
	 * Virtual hosts and virtual machines always count as servers. Otherwise the template id, or
	 * else the record id, is checked for a server CI type, and false is returned when neither is
	 * given.
	 */
	private Boolean checkIsAServer(APIRequest apiRequest) throws Exception{
		JSONObject jObj = apiRequest.inputData.getInputJSON();
		Long entityId = null;
		Long ciTypeId = null;
		if(apiRequest.entity.getName().equals("virtual_host") || apiRequest.entity.getName().equals("virtual_machine")) {
			return true;
		}else {
			if(jObj != null && jObj.has("template")) {
				ciTypeId = jObj.optJSONObject("template").optLong("id");
			}
			else if(apiRequest.entityId!=null){
				entityId = apiRequest.entityId;
				ciTypeId = CMDBUtil.getInstance().getCITypeId(entityId);
			}else {
				return false;
			}
			return CMDBUtil.getInstance().isServerForCIType(new Long(ciTypeId));
		}
		
	}
	/**
	 * CI attribute fields are removed from the required fields, since converToJSONArray loads them
	 * separately. Account managers on an MSP license also lose the cost fields before the parent
	 * adds the select columns.
	 */
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
			List<String> neededFields = input.getRequiredFields();
			if(neededFields != null && neededFields.size() > 0)
			{
				neededFields = CMDBApiUtil.getInstance().removeCIAttFromFieldsRequired(neededFields);
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && ServiceDeskUtil.getInstance().isMSPLicense()){
					neededFields = removeCostAttFromFieldsRequired(neededFields);
				}
				input.setFieldsRequired(neededFields);
			}
			super.addSelectColumnsToSelectQuery(query, input);
	}
	/**
	 * Returns a new list without purchase_cost, operational_cost and current_cost; total_cost
	 * stays. Example: [name, purchase_cost, total_cost] gives [name, total_cost], and a null or
	 * empty list gives an empty list.
	 */
	public List<String> removeCostAttFromFieldsRequired(List<String> fields){
		 ArrayList<String> toReturn = new ArrayList<String>();
		 if(fields != null && fields.size()>0){
		 	int len = fields.size();
		 	for(int i=0;i<len;i++){
		 		String field = fields.get(i);
		 		if(! (field.equals("purchase_cost") || field.equals("operational_cost") || field.equals("current_cost"))){ // No I18N
		 			toReturn.add(field);
		 		}
		 	}
		 }
	   return toReturn;
	  }
	/**
	 * Narrows pickers for parent and child assets under asset or component attachments, whose
	 * grandparent in the navigation is the asset being attached to. Both field kinds also exclude
	 * disposed resources.
	 */
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		NavigationInfo navInfo = apiRequest.navigationInfo;
		// A child asset for an asset attachment must be an Asset that appears on neither side of
		// any association.
		if(referringField.getName().equals("child_asset") && apiRequest.navigationInfo.getParentEntity().getName().equals("asset_attachment"))
		{
			Long parentEntityId = navInfo.getGrandParentInfo().getParentId();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "RESOURCEID"));
			Column der = new DerivedColumn("RESOURCEID", subQuery);
			Criteria assetCriteria = new Criteria(Column.getColumn("Resources", referringField.getColumnName()), der, QueryConstants.NOT_IN); // No I18N
			SelectQuery associationSubQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			associationSubQuery.addSelectColumn(Column.getColumn(referringField.getTableName(),"ASSTTORESOURCEID"));
			Column derivedColumn = new DerivedColumn("ASSTTORESOURCEID",associationSubQuery);
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("Resources", referringField.getColumnName()), derivedColumn, QueryConstants.NOT_IN));
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.LIKE));
			criteria = criteria != null ? criteria.and(assetCriteria) : assetCriteria;
		}
		else if(referringField.getName().equals("child_asset") && apiRequest.navigationInfo.getParentEntity().getName().equals("component_attachment"))
		{
			// A child component must be a Component not already associated with this grandparent.
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()),0);
			subQuery.setCriteria(QueryUtil.getCriteria("ResourceAssociation", "ASSTTORESOURCEID", navInfo.getGrandParentInfo().getParentId()));
			Column der = new DerivedColumn(referringField.getColumnName(), subQuery);
			Criteria componentCriteria = new Criteria(Column.getColumn("Resources", referringField.getColumnName()), der, QueryConstants.NOT_IN); // No I18N
			componentCriteria = componentCriteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",QueryConstants.LIKE));
			criteria = criteria != null ? criteria.and(componentCriteria) : componentCriteria;
		}
		else if(referringField.getName().equals("parent_asset") && apiRequest.navigationInfo.getParentEntity().getName().equals("asset_attachment"))
		{
			Long enityId = navInfo.getGrandParentInfo().getParentId();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "RESOURCEID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), enityId, QueryConstants.EQUAL));
			Column der = new DerivedColumn("RESOURCEID",subQuery);
			Criteria assetCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), der , QueryConstants.IN); // No I18N
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Asset",QueryConstants.LIKE));
			criteria = criteria != null ? criteria.and(assetCriteria) : assetCriteria;
		}
		else if(referringField.getName().equals("parent_asset") && apiRequest.navigationInfo.getParentEntity().getName().equals("component_attachment"))
		{
			Long enityId = navInfo.getGrandParentInfo().getParentId();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
			subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "RESOURCEID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), enityId, QueryConstants.EQUAL));
			Column der = new DerivedColumn("RESOURCEID",subQuery);
			Criteria assetCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), der , QueryConstants.IN); // No I18N
			assetCriteria = assetCriteria.and(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",QueryConstants.LIKE));
			criteria = criteria != null ? criteria.and(assetCriteria) : assetCriteria;
		}
		if(referringField.getName().equals("parent_asset") || referringField.getName().equals("child_asset")) {
			Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), AssetApiUtil.getInstance().getDisposedDerivedColumn(), QueryConstants.NOT_IN);
			criteria = criteria == null ? resourceCriteria : criteria.and(resourceCriteria); 
		}
		return criteria;
	}
	
	/**
	 * Post-processes list rows. Pickers for used_by_asset, and allowed-value lists without
	 * fields_required, are returned untouched. Asset and workstation rows get their CI attributes,
	 * and every remaining row gets its purchase order number.
	 */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo)  throws Exception {
		JSONArray returnArray = super.converToJSONArray(apiRequest, query, listInfo);
		if(listInfo != null && listInfo.getAllowedValuesInfo() != null && listInfo.getAllowedValuesInfo().getReferringField().getName().equals("used_by_asset")){
			return returnArray;
		}
		if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values") && (listInfo == null || (listInfo != null && !listInfo.getListInfo().has("fields_required")))){ // No I18N
			return returnArray;
		}
		if(apiRequest.entity.getName().equals("asset") || apiRequest.entity.getName().equals("workstation")){
			Long ciTypeID = null;
			Long componentTypeID = AssetApiUtil.getInstance().getFilterByData(listInfo.getListInfo());
			if(componentTypeID == null) {
				ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"));
			}
			else {
				ciTypeID = CMDBUtil.getInstance().getCITypeIdForComponentTypeID(componentTypeID);
			}
			Boolean isAttributesRequired = true;
			// A non-empty fields_required list skips the CI attributes unless it names a CI custom
			// field of the form ci_X_fields.udf_Y. Example: ["name"] skips them,
			// ["ci_abc_fields.udf_x"] loads them, and an empty list loads them.
			if(listInfo != null && listInfo.getListInfo().has("fields_required")){ // No I18N
				JSONArray listInfoObj = listInfo.getListInfo().getJSONArray("fields_required");
				isAttributesRequired = listInfoObj.length()>0?false:true;
				for(int obj=0;obj<listInfoObj.length();obj++){
					String field=listInfoObj.getString(obj);
					Pattern pattern = Pattern.compile("ci_.+_fields.udf_.+"); // No I18N
					Matcher matcher = pattern.matcher(field);
					boolean matchFound = matcher.matches();
					if(matchFound) {
						isAttributesRequired = true;
						break;
					}
				}
			}
			if(isAttributesRequired) {
			CMDBApiUtil.getInstance().getAllCIAttributesData(apiRequest,returnArray,ciTypeID);
			}
		}
		appendPOIdstoAssetJSONArray(returnArray);
		return returnArray;
		
	}

	
	/**
	 * Records the asset in the user's recent items under module Asset, titled with the name and
	 * linking to the asset page for the entity id. A null entity id fails here.
	 */
	public void handleRecentItem(APIRequest apiRequest,EntityBeanObject ebo) throws Exception
	{
		Long entityId = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "Asset";
		String image = null;
		String url = "Assets.do?entity_id="+apiRequest.entityId.toString()+"&mode=get#ciinfo";
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
	
	}
	/**
	 * Only fields whose names start with udf get constraints; all other fields get an empty
	 * object. Errors are printed and leave the object empty.
	 */
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest)
	{
		JSONObject finfo = new JSONObject();
		String field_name = f.getName();
		try {
			if(field_name.startsWith("udf"))
			{
				
				f.getTableName();
				try
				{
					JSONObject constraintObj = AssetApiUtil.getInstance().getUDFConstraints(field_name, f.getTableName(), f.getColumnName());
					if(constraintObj != null)
					{
						finfo.put("constraints", constraintObj);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finfo;
	}
	
	/**
	 * With an API request in context, udf_fields reads the dynamic Resource_Fields table and
	 * workstation_udf_fields reads the dynamic Workstation_Fields table. Any other holder gets an
	 * empty map, and the parent is consulted only when no request is in context.
	 */
	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		Map<String, Field> fields = new LinkedHashMap();
		ArrayList tableNames = new ArrayList();
		APIRequest request = APIContext.getAPIRequest();
		if(request != null) {
			if(request != null && udfHolder.getName().equals("udf_fields")) {
				tableNames.add(MDHSettings.getInstance().getDynamicTableName("Resource_Fields"));	
			}
			else if(request != null && udfHolder.getName().equals("workstation_udf_fields")) {
				tableNames.add(MDHSettings.getInstance().getDynamicTableName("Workstation_Fields"));
			}
			for(int i=0;i<tableNames.size();i++) {
				String tableName = (String) tableNames.get(i);
				LinkedHashMap dynamicFields = getDynamicFieldsForTable(udfHolder,tableName);
				ArrayList tableList = new ArrayList();
				tableList.add("ColumnAliases");
				fields.putAll(dynamicFields);
			}
			return fields;
		}
		return super.getDynamicFields(udfHolder);
	}
	/**
	 * Builds one dynamic field per ColumnAliases row of the table. Each is named from its field
	 * type and alias id, typed through CustomFieldType, labelled with ALIASNAME and mapped to
	 * TABLENAME.COLUMNNAME. Row order is kept, and a repeated name keeps the later row.
	 */
	protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder,String udfTableName) throws Exception {
		LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<String,Field>();
		DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
		if(dob.containsTable("ColumnAliases") ) 
		{
			Iterator<Row> udfRows = dob.getRows("ColumnAliases");	
			while(udfRows.hasNext())
			{
				Row row = udfRows.next();
				Long id = (Long)row.get("COLUMNALIASESID");
				String fieldType = (String)row.get("FIELD_TYPE"); // No I18N
				CustomModuleConstants.CustomFieldType customType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
				String name = AssetApiUtil.getInstance().getDynamicFieldName(fieldType, id);
				JSONObject fieldJson = new JSONObject();
				fieldJson.put("name", name);
				fieldJson.put("type", customType.getApiType());
				fieldJson.put("display_type", fieldType);
				fieldJson.put("display_name", (String) row.get("ALIASNAME"));
				fieldJson.put("selectable", CustomModuleConstants.CustomFieldType.getFieldType(fieldType).isSelectable());
				String tableName = (String) row.get("TABLENAME");
				String relTable = tableName;
				String columnName = (String) row.get("COLUMNNAME");
				fieldJson.put("relational_mapping", relTable + "." + columnName);
				Field field = new DynamicField(udfHolder, fieldJson, id);
				dynamicFields.put(name, field);
			}
		}
		return dynamicFields;
	}

	/**
	 * After the parent's propagation, adding or deleting a space mapping child also writes space
	 * history through the bridge loaded by class name.
	 */
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,NavigationInfo info,List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception {
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		if((operation.equals("add") || operation.equals("delete")) && childDO.containsTable("SpaceToAssetMapping") ) { // No I18N
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForChildEntity(operation, desc, childDO);
		}
	}
	
	/**
	 * Fills purchase_order_no for list rows with one query over all row ids. The query follows
	 * each row's purchase lot, order item and order, and writes the order's custom id. Any missing
	 * link leaves the row unchanged. Every row must carry a numeric "id".
	 */
	private void appendPOIdstoAssetJSONArray(JSONArray returnArray) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		for(int i=0;i<returnArray.length();i++)
		{
			JSONObject asset = returnArray.getJSONObject(i);
			ids.add(asset.getLong("id"));
		}
		SelectQueryImpl sql = new SelectQueryImpl(new Table("Resources"));
		sql.addJoin(new Join("Resources", "PurchaseLot", new String[]{"PURCHASELOTID"}, new String[]{"PURCHASELOTID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("PurchaseLot", "PurchaseOrderItem", new String[]{"PURCHASEORDERITEMID"}, new String[]{"PURCHASEORDERITEMID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("PurchaseOrderItem", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"),ids.toArray(),QueryConstants.IN));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "PURCHASELOTID"));
		sql.addSelectColumn(Column.getColumn("PurchaseLot", "PURCHASELOTID"));
		sql.addSelectColumn(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "POCUSTOMID"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob != null && !dob.isEmpty()) {
			for(int i=0;i<returnArray.length();i++) {
				JSONObject asset = returnArray.getJSONObject(i);
				Long id = asset.getLong("id");
				Row resourceRow = dob.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), id, QueryConstants.EQUAL));
				if(resourceRow != null) {
					Long purchaseLotId = (Long) resourceRow.get("PURCHASELOTID");
					if(purchaseLotId != null) {
						Row purchaseLotRow = dob.getRow("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot", "PURCHASELOTID"), purchaseLotId, QueryConstants.EQUAL));
						if(purchaseLotRow != null) {
							Long purchaseOrderItemId = (Long) purchaseLotRow.get("PURCHASEORDERITEMID");
							if(purchaseOrderItemId != null) {
								Row purchaseOrderItemRow = dob.getRow("PurchaseOrderItem", new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"), purchaseOrderItemId, QueryConstants.EQUAL));
								if(purchaseOrderItemRow != null) {
									Long purchaseOrderId = (Long) purchaseOrderItemRow.get("PURCHASEORDERID");
									if(purchaseOrderId != null) {
										Row purchaseOrderRow = dob.getRow("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), purchaseOrderId, QueryConstants.EQUAL));
										if(purchaseOrderRow != null) { 
											// In list results purchase_order_no holds POCUSTOMID,
											// whereas convertToJSON fills it with PURCHASEORDERID.
											asset.put("purchase_order_no", purchaseOrderRow.get("POCUSTOMID"));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
}
