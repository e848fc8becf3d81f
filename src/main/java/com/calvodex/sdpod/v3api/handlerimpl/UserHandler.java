/*
 * Handles the REST operations for user-type entities ("user", "technician", "orguser" and the ESM
 * directory variants) by overriding hooks of DefaultEntityHandler and passing most of the work to
 * UserAPIUtil. Requests move through isAuthorized, then query building
 * (getSelectQueryWithoutSelectColumns, addSelectColumnsToSelectQuery, getSearchCriteria,
 * modifyListQuery), then DataObject conversion and history. Methods share per-request state
 * through APIRequest transient values ("userDO", "isUpdateCall", "default_field_required") and
 * thread-local flags in MDHThreadLocal. Some flags are set in one hook and cleared in another, so
 * the order of calls matters.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHandler extends DefaultEntityHandler {

    public UserHandler(Entity entity) throws Exception {
        super(entity);
    }

    /**
     * In an MDH setup, a caller who lacks SDOrgAdmin but has CreateRequester can set a user's
     * reporting_to by id alone. In that case the supplied id is returned as-is and the base
     * allowed-value lookup is skipped. Every other combination falls through to the inherited
     * check.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
    	if (MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")
			    	&& "user".equals(referringEntity.getName()) && "reporting_to".equals(referringField.getName()) && thisEntityJSON.has("id")) {
			return thisEntityJSON.getLong("id");
		}
    	
    	return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
    }
    
    /**
     * Builds the allowed-values criteria entirely in UserAPIUtil, and passes the handler's own
     * entity as the target of the lookup.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return UserAPIUtil.getInstance().getBaseCriteriaForAllowedValues( crit, referringEntity, referringField, joins, thisEntityData, apiRequest, entity);
    }

    /**
     * Returns the compact representation of one user, looked up by the current entity's name so
     * the same code serves each user-type entity.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception {
    	return UserAPIUtil.getInstance().getUserPartialData(id, entity.getName());
    }

    /**
     * Returning false keeps the inherited field-diff validation on for updates of this entity.
     */
    protected boolean skipFieldDiffValidationForUpdate() {
    	return false;
    }

    /**
     * Does one partial-data lookup per id and keeps the input order. An empty id array yields an
     * empty JSONArray.
     */
    public JSONArray getPartialData(Long[] ids) throws Exception {
		JSONArray toReturn = new JSONArray();
		for (Long id : ids) {
		    toReturn.put(UserAPIUtil.getInstance().getUserPartialData(id, entity.getName()));
		}
		return toReturn;
    }


	/**
	 * Decides access through a fixed sequence of gates. Internal-call bypass, orguser
	 * restrictions, the profile-image rules, the inherited role check, then an operation-specific
	 * check when there is no parent or the parent is itself a user-type entity. Any gate may throw
	 * SDPAPIException 4002 instead of returning false.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		if(apiRequest.requestPolicy.skipAuthorization) {
			return true; //internal calls
		}
		// Outside an MDH setup, a direct orguser call that carries no named operation is refused
		// outright.
		if(!MDHSettings.getInstance().isMDHSetup() && "orguser".equals(this.entity.getName()) && info.operationName == null){
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		// For orguser, a non-GET call with no operation name is refused unless the caller is an
		// organisation admin, holds SDOrgAdmin, or has user type "Requester".
		if ("orguser".equals(this.entity.getName()) && info.operationName == null && !MDHSettings.getInstance().isOrganizationAdmin()
			 && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && info.originalEntityOperation != EntityOperation.GET && !"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) ){
			throw new SDPAPIException("sdp.common.noprivilege", 4002);
		}
		// Requests that reach a user through its "images" field are checked here before the
		// inherited role check.
		if(info.referringField != null && "images".equals(info.referringField.getName())) {
			if(!EntityOperation.GET.equals( info.originalEntityOperation )) {
				// Write access to images: updating another user's image is refused. Updates on a
				// demo build are also refused.
				if(beanObj != null && !apiRequest.userId.equals( beanObj.getId() ) && EntityOperation.UPDATE.equals( info.originalEntityOperation ) ){
					throw new SDPAPIException("sdp.common.noprivilege", 4002);
				}
				else if(EntityOperation.UPDATE.equals( info.originalEntityOperation ) && SDDataManager.getInstance().isDemoBuild()){
					throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002);
				}
				// Marks the request as a profile-picture write and authorises it without the
				// inherited check. mediaPostDBOperation removes this thread-local flag after the
				// media operation.
				MDHThreadLocal.setAdditionalInfo("user_profile_pic_add", "true");
				return true;
			}
			else if(!UserAPIUtil.getInstance().isFieldAllowedBasedOnRestriction("profile_pic") && beanObj != null && !apiRequest.userId.equals(beanObj.getId())) {
				throw new SDPAPIException("sdp.common.noprivilege", 4002);
			}
		}
		// A false result from the base handler is final. The user-specific rules below can only
		// narrow access further.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, beanObj, apiRequest);
		if(!isAuthorized) {
			return false;
		}
		if(info.parentInfo == null || "orguser".equals(info.parentInfo.getParentEntity().getName()) || "user".equals(info.parentInfo.getParentEntity().getName()) || "technician".equals(info.parentInfo.getParentEntity().getName()))  {
			// A lookup through a referring field other than attachments or images, on a user,
			// technician or orguser entity, is decided entirely by validateAllowedValueCall.
			if(info.referringField != null && !"attachments".equals(info.referringField.getName()) && !"images".equals(info.referringField.getName())) {
				String entityName = info.referringField.getEntity().getName();
				if("user".equals(entityName) || "technician".equals(entityName) || "orguser".equals(entityName)) {
					return UserAPIUtil.getInstance().validateAllowedValueCall(beanObj, apiRequest.userId, info, entityName);
				}
			}
	//for sub entities [attachments]
			if(((info.referringField != null && "attachments".equals(info.referringField.getName())) || "upload".equals(apiRequest.convenienceOperationName)) && info.originalEntityOperation == EntityOperation.UPDATE) {
				UserAPIUtil.getInstance().validateRoleForAttachment(beanObj, apiRequest, apiRequest.userId, info, entity.getName());
			}

			// allowed_values, metainfo and image updates keep the inherited result. Because this
			// test comes before the per-operation branches, those calls never reach the
			// GET/DELETE/UPDATE/ADD checks.
			if( "allowed_values".equals(info.operationName) || "metainfo".equals(info.operationName) || (info.originalEntityOperation == EntityOperation.UPDATE && "images".equals(info.operationName))) {
				return isAuthorized;
			}
			else if(info.originalEntityOperation == EntityOperation.GET) {
				return UserAPIUtil.getInstance().isAuthorizedForGet(beanObj, entity, info.operationName);
			}
			else if(info.originalEntityOperation == EntityOperation.DELETE) {
				return UserAPIUtil.getInstance().isAuthorizedForDelete(info, beanObj.getId(), entity);
			}
			else if(info.originalEntityOperation == EntityOperation.UPDATE) {
				return UserAPIUtil.getInstance().isAuthorizedForUpdate(beanObj, apiRequest.userId, info, apiRequest);
			}
			else if(info.originalEntityOperation == EntityOperation.ADD) {
				return UserAPIUtil.getInstance().isAuthorizedForAdd(info);
			}
		}
		// Reached when the request has a parent of another entity type, or when the operation
		// matches none of the branches above.
		return isAuthorized;
	}

    /**
     * Scoping is applied to the query in place by UserAPIUtil and depends on both the entity and
     * the request.
     */
    public void applyScopingRulesForSelectQuery( SelectQuery query, APIRequest apiRequest ) throws Exception {
		UserAPIUtil.getInstance().applyScopingRulesForSelectQuery(query, entity, apiRequest);
    }


    /**
     * Maps a few user-specific filter fields to hand-built criteria. Anything not handled here,
     * including an operation_type value that matches neither keyword, ends at the inherited
     * implementation.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
    	// The "type" filter on the user entity uses a substring test on the keyword, not equality.
    	// For example "us" or "er" pick the user branch, "tech" picks technician, and "xyz" falls
    	// to the last branch. Because "user" is tested first, an input contained in both words
    	// resolves to user.
    	if("type".equals(field.getName()) && "user".equals(this.entity.getName())) {
    		Criteria cri = null;
    		// Users are matched by comparing PortalTechnicians.ID with null under EQUAL.
    		// Technicians use NOT_EQUAL on the same column.
    		if("user".contains(val.toString().toLowerCase())) {
    			cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
    		}
    		else if("technician".contains(val.toString().toLowerCase())) {
    			cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
    		}
    		else {
    			// An unmatched type value compares PortalUsers.ID with null instead.
    			cri = new Criteria(Column.getColumn("PortalUsers", "ID"), null, QueryConstants.EQUAL);
    		}
    		return cri;
    	}
    	else if("operation_type".equals(field.getName())) {
			if("user_list_for_acknowledge".contains(val.toString().toLowerCase())){
	    		return UserAPIUtil.getInstance().getCriteriaForAssociatedUsers();
	    	}
	    	else if("user_suggestions".contains(val.toString().toLowerCase())){
    			return UserAPIUtil.getInstance().getCriteriaForUserSuggestion();
	    	}
    	}
    	else if("associated_sites".equals(field.getName()) && "technician".equals(this.entity.getName()) && val != null) {
         		// For an array of site ids, the first "-1" entry is replaced by null in the
         		// caller's own array before the array goes to the inherited builder. An array
         		// without "-1" is passed on unchanged.
         		if(val instanceof Object[]) {
         			Object[] valArray = (Object[])val;
         			for(int i = 0; i < valArray.length; i++) {
         				Object currVal = valArray[i];
         				if("-1".equals(currVal.toString())) {
         					valArray[i] = (Long)null;
         					return super.getCriteriaForField(field, val, comparator);
         				}
         			}
         			return super.getCriteriaForField(field, val, comparator);
				}
				else if("-1".equals(val.toString())) {
					return UserAPIUtil.getInstance().getCriteriaForUserSiteFilter(comparator);
				}
			}
		else if("secondary_emailids".equals(field.getName())) {
			return UserAPIUtil.getInstance().getCriteriaForSecondaryEmailIDs(val, comparator, entity);
		}
		else if("associated_roles".equals(field.getName())) {
			return UserAPIUtil.getInstance().getCriteriaForAssociatedRoles(val, comparator, field);
		}
    	return super.getCriteriaForField(field, val, comparator);
    }

    /**
     * Validates the list request against the caller's allowed field keys when restriction applies,
     * and pulls the pseudo-field "type" out of search_fields. It then builds the inherited search
     * criteria and ANDs a user/technician criteria for "type" onto it. A disallowed key in
     * fields_required, search_fields or search_criteria throws SDPAPIException 4001 that names the
     * offending section.
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
    	ListInfo temp = null;
    	String searchText = null;
    	JSONObject jObj = input.getListInfo();
		APIRequest apiRequest = APIContext.getAPIRequest();
		// This flag is set by getFieldsForAllowedValues. When it is true, the fields_required
		// check below is skipped, so the default allowed-value fields are not rejected.
		Boolean isDefaultFieldsRequired = (Boolean) apiRequest.getTransientValue("default_field_required");
		Boolean needToRestrictSearchAndFieldRequired = UserAPIUtil.getInstance().applyRestrictionFieldProcess(apiRequest, false);
		Set<String> allowedAPIKeys = null;
		if(needToRestrictSearchAndFieldRequired) {
			// For allowed-value lookups made from release, request or change, associated_sites and
			// support_group are added to the permitted keys.
			allowedAPIKeys = UserAPIUtil.getInstance().getAllowedAPIKeys();
			//Allows site and support group keys when allowed values are fetched for release, request or change.
			if(input.getAllowedValuesInfo() != null && input.getAllowedValuesInfo().getReferringEntity() != null && (input.getAllowedValuesInfo().getReferringEntity().getName().equals("release") 
					|| input.getAllowedValuesInfo().getReferringEntity().getName().equals("request") || input.getAllowedValuesInfo().getReferringEntity().getName().equals("change"))) { 
				allowedAPIKeys.add("associated_sites");
				allowedAPIKeys.add("support_group");
			}

			List<String> fieldsRequired = input.getRequiredFields();
			// A null flag counts as false, so fields_required is checked unless the flag was
			// explicitly set.
			if((isDefaultFieldsRequired == null || isDefaultFieldsRequired == false) && fieldsRequired != null) {
				for (String fieldName : fieldsRequired) {
					if(!allowedAPIKeys.contains(fieldName)) {
				        throw new SDPAPIException(4001,"fields_required");
					}
				}
			}
		}
    	if (jObj.has("search_fields") && !jObj.isNull("search_fields")) {
    		JSONObject searchJSON = jObj.getJSONObject("search_fields");
    		if (searchJSON.has("type")) {
    			searchText = searchJSON.getString("type");
    			searchJSON.remove("type");
    			temp = new ListInfo(null, jObj);
    		}
			if(needToRestrictSearchAndFieldRequired) {
				for(Object searchFieldKey: searchJSON.keySet()) {
					Boolean isValidSearchField = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, (String) searchFieldKey);
					if(isValidSearchField == false) {
				        throw new SDPAPIException(4001,"search_fields");
					}
				}
			}
    	}
		// search_criteria may be a single JSONObject with optional children, or a JSONArray of
		// criteria objects. Each "field" found is checked, and the scan stops at the first key
		// that is not allowed.
		if(needToRestrictSearchAndFieldRequired) {
			Object searchCriteriaObj = jObj.opt("search_criteria");
			if(jObj.has("search_criteria") && !jObj.isNull("search_criteria")) {
				Boolean isValidSearchCriteria = true;
				String fieldName;
				if(searchCriteriaObj instanceof JSONObject) {
					JSONObject searchCriteriaJsonObj = (JSONObject) searchCriteriaObj;
					fieldName = searchCriteriaJsonObj.optString("field");
					if(fieldName != null) {
						isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, fieldName);
					}
				    JSONArray childrenArray = searchCriteriaJsonObj.optJSONArray("children");
					// Children are scanned only when the top-level field passed, so a failing
					// top-level field stays false.
					if(childrenArray != null && childrenArray.length() > 0 && isValidSearchCriteria) {
						for (int i = 0; i < childrenArray.length(); i++) {
							JSONObject childJson = childrenArray.optJSONObject(i);
							if(childJson != null && !childJson.isNull("field")) {
								fieldName = childJson.getString("field");
								isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, fieldName);
								if(!isValidSearchCriteria) {
									break;
								}
							}
				        }
					}
				} else {
					JSONArray searchCriteriaJsonArray = (JSONArray) searchCriteriaObj;
					if(searchCriteriaJsonArray != null && searchCriteriaJsonArray.length() > 0) {
						for (int i = 0; i < searchCriteriaJsonArray.length(); i++) {
							JSONObject subCriteriaJson = searchCriteriaJsonArray.optJSONObject(i);
							if(subCriteriaJson != null && !subCriteriaJson.isNull("field")) {
								fieldName = subCriteriaJson.getString("field");
								isValidSearchCriteria = UserAPIUtil.getInstance().isFieldNameExistInAllowedAPIKeys(allowedAPIKeys, fieldName);
								if(!isValidSearchCriteria) {
									break;
								}
							}
						}
					}
				}
				if(isValidSearchCriteria == false){
			        throw new SDPAPIException(4001,"search_criteria");
				}
			}
		}
    	// Without a "type" search field, the original ListInfo is used unchanged.
    	if (temp == null) {
    		temp = input;
    	}
    	Criteria toReturn = super.getSearchCriteria(temp, sq);
		// Uses the same substring rules as the "type" filter in getCriteriaForField. The resulting
		// criteria is ANDed onto the inherited criteria, or used alone when there is none.
		if (searchText != null) {
			Criteria cri = null;
    		if("user".contains(searchText.toLowerCase())) {
    			cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL);
    		}
    		else if("technician".contains(searchText.toLowerCase())) {
    			cri = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.NOT_EQUAL);
    		}
    		else {
    			cri = new Criteria(Column.getColumn("PortalUsers", "ID"), null, QueryConstants.EQUAL);
    		}
    		if (toReturn != null && cri != null) {
    			toReturn = toReturn.and(cri);
			} else if (cri != null) {
				toReturn = cri;
			}
		}
    	return toReturn;
    }

    /**
     * Builds the list query from a copy of the entity's list-view tables. On an asset build, some
     * tables are removed from that copy first.
     */
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables = new ArrayList();
		listViewTables.addAll(entity.getAllTablesForListView());
		if(ServiceDeskUtil.getInstance().isAssetBuild() && listViewTables.size() > 0) {
			UserAPIUtil.getInstance().removeTablesForAEbuild(listViewTables);
		}
		SelectQuery query =  SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		//adding joins for ci
		if(!UserAPIUtil.getInstance().isEsmDirectory(this.entity.getName()) && ( !MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
			// The CI and CIType joins are added only when the entity is not an ESM directory and
			// the caller is not an SDOrgAdmin in an MDH setup. addSelectColumnsToSelectQuery uses
			// the same condition to select CIType columns, so the two tests must stay identical.
			Join join2 = new Join("PortalUsers" , "CI", new String[] {"CIID"},new String[] {"CIID"}, Join.LEFT_JOIN);
			query.addJoin(join2);
			Join join3 = new Join("CI" , "CIType", new String[] {"CITYPEID"},new String[] {"TYPEID"}, Join.LEFT_JOIN);
			query.addJoin(join3);
		}
		return query;
    }

	/**
	 * Adjusts the required fields, lets the base class add columns, then strips asset-build
	 * columns and adds CI type columns and the department join.
	 */
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		// CI attribute names are removed from fields_required before the inherited step, and the
		// trimmed list is written back to the ListInfo.
		List<String> neededFields = input.getRequiredFields();
		if(neededFields != null && neededFields.size() > 0) {
			neededFields = UserAPIUtil.getInstance().removeCIAttFromFieldsRequired(neededFields);
			input.setFieldsRequired(neededFields);
		}
    	super.addSelectColumnsToSelectQuery(query, input);
		if(ServiceDeskUtil.getInstance().isAssetBuild()) {
			UserAPIUtil.getInstance().removeColumnsForAEBuild(query);
		}
		// Selects the CIType id and name only under the same condition that added their joins in
		// getSelectQueryWithoutSelectColumns.
		if(!UserAPIUtil.getInstance().isEsmDirectory(this.entity.getName()) && ( !MDHSettings.getInstance().isMDHSetup() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
			query.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
			query.addSelectColumn(Column.getColumn("CIType", "TYPENAME"));
		}
		// The alias lookup throws when the alias is missing. The catch then adds the aliased
		// UserDepartment-to-DepartmentDefinition left join, so it is added once at most.
		try{
			query.getTableNameForTableAlias("department_DepartmentDefinition");
		}
		catch(Exception e){
			// alias not present yet, so join the department definition
			query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, "UserDepartment", "department_DepartmentDefinition", Join.LEFT_JOIN));
		}
	}


	/**
	 * Builds the single-record query by identifier, left-joining every table used by the get
	 * operation (minus asset-build removals) and the UDF holder tables. UserAPIUtil then rewrites
	 * the criteria based on the current operation.
	 */
	public SelectQuery getSelectQueryForEntityGet(Long id ) throws Exception {
    	Field field = EntityFields.getIdentifierField(entity);
    	String tableName = field.getTableName();
    	String colName = field.getColumnName();
    	Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
    	SelectQuery query = null;
    	List<String> allTables = new ArrayList<String>();
    	allTables.addAll(entity.getAllTablesForGetOperation());
		if(ServiceDeskUtil.getInstance().isAssetBuild() && allTables.size() > 0) {
			UserAPIUtil.getInstance().removeTablesForAEbuild(allTables);
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
    	// Every table is left-joined, so a user with no row in an optional table still comes back.
    	boolean[] isLeftJoins = new boolean[allTables.size()];
    	Arrays.fill(isLeftJoins, true);
    	query = QueryConstructor.get(allTables, isLeftJoins, crit);

    	//udf addition
    	List<Field> fields = EntityFields.getUDFHolderFields(entity);
    	for(Field udfField : fields) {
    		UDFValueHandler.appendTableToQuery(query, udfField, true);
    	}
		Criteria cr = query.getCriteria();
		// The criteria is read back, passed to UserAPIUtil together with the table list and
		// operation, and set again, so the identifier filter can be extended or replaced there.
		cr = UserAPIUtil.getInstance().modifyGetQuery(cr, query, allTables, entity, apiRequest.operation);
		query.setCriteria(cr);

    	return query;
    }

	/**
	 * Deletion is handled entirely by UserAPIUtil.deleteUser. The prepared bean passed in is not
	 * used here.
	 */
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		UserAPIUtil.getInstance().deleteUser(entityDO, apiRequest, entity);
	}

    /**
     * Builds the DataObject for an add through the base class, applies user-specific add handling,
     * and merges in CI attribute rows when a CI type is given and the CMDB module is enabled.
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
    	DataObject dObj = super.convertToDO(apiRequest);
    	UserAPIUtil.getInstance().userAddHandler(dObj, apiRequest, entity);
		// ESM directory entities never receive CI attribute data.
		if(!UserAPIUtil.getInstance().isEsmDirectory(this.entity.getName())) {
			Long ciTypeID = UserAPIUtil.getInstance().getCITypeID(apiRequest);
			if(ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
				UserAPIUtil.getInstance().addCIAttributesData(apiRequest.inputData.getCurrentBeanObject(), ciTypeID, dObj);
			}
		}
    	// The built DataObject is kept on the request as "userDO" for later steps of the same
    	// request. updateDOForEdit stores the same key on edits.
    	apiRequest.setTransientValue("userDO", dObj);
    	return dObj;
	}

	/**
	 * The base JSON is built first, and UserAPIUtil then edits that same bean in place using the
	 * DataObject.
	 */
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
		EntityBeanObject toReturn = super.convertToJSON(apiRequest, dObj);
		UserAPIUtil.getInstance().convertTOJSON(toReturn, apiRequest, dObj, entity);
		return toReturn;
	}

	/**
	 * Applies the base edit, then user-specific edit handling, then CI attribute updates under the
	 * conditions below, and records "userDO" and "isUpdateCall" on the request.
	 */
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		UserAPIUtil.getInstance().userUpdateHandler(apiRequest, dObj, entity);
		Long ciTypeID = UserAPIUtil.getInstance().getCITypeID(apiRequest);
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");

		// CI attributes are updated only for non-ESM entities with a CI type and the CMDB module
		// enabled, and only when the caller is not a Requester or the call runs with the
		// thread-local "isSchedule" flag equal to "true".
		if(!UserAPIUtil.getInstance().isEsmDirectory(this.entity.getName()) && ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") 
				&& (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || (isSchedule != null && isSchedule.equals("true"))))  {
			UserAPIUtil.getInstance().updateCIAttributesData( apiRequest, ciTypeID, dObj);
		}
		apiRequest.setTransientValue("userDO", dObj);
		apiRequest.setTransientValue("isUpdateCall", true);
	}

	/**
	 * Writes history through CMDB utilities rather than the inherited diff mechanism, and returns
	 * null so no field diffs are processed further. Only "edit" and "add" produce history here.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if("edit".equals(operation)) {
			AddCIForm form = new AddCIForm();
			// A "dataFrom" value on the new bean sets the operation mode of the history form.
			if(!newBean.isNull("dataFrom")){
			UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
			}
			Boolean isInfoUpdatedInThreadLocal = false;
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && "orguser".equals(entity.getName())) {

				// For a Requester editing an orguser in an MDH setup without org-admin operation
				// enabled, "isUserAddHistoryInfo" is set for the duration of the history insert
				// only.
				if(!MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup()) {
					isInfoUpdatedInThreadLocal = true;
					MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
				}
			}
			// The old DataObject is cloned, so the history insert gets its own copy rather than
			// the caller's old DO.
			CMDBUtil.getInstance().insertCIHistoryInfo(newdo, form, (DataObject)olddo.clone(), true);
			if(isInfoUpdatedInThreadLocal) {
				MDHThreadLocal.removeAdditionalInfo("isUserAddHistoryInfo");
			}
		}
		else if("add".equals(operation)) {
			AddCIForm form = new AddCIForm();
			if(!newBean.isNull("dataFrom")){
			    UserAPIUtil.getInstance().setOperationMode(form, newBean.getString("dataFrom"));
			}
			// The history rows for an add are built from the new id and the bean's "name", then
			// merged into the DataObject being saved.
			DataObject dObj = UserAPIUtil.getInstance().handleHistoryForAddOperation(form, id, newBean.get("name").toString());
			newdo.merge(dObj);
			// For "user" in an MDH setup, this flag is set without being removed in this method.
			if("user".equals(this.entity.getName()) && MDHSettings.getInstance().isMDHSetup()){
				MDHThreadLocal.setAdditionalInfo("isUserAddHistoryInfo", "true");
			}
		}
		return null; //handled everything no need further processing
	}

	/**
	 * Dispatches convenience operations by name. Some return the utility's APIResult directly,
	 * while others produce a JSON response wrapped under an operation name. Unknown names go to
	 * the inherited handler.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String apiName = null;
		JSONObject response = null;
		if("associated_assets".equals(apiRequest.convenienceOperationName)) {
			return UserAPIUtil.getInstance().fetchUserAssociationDetails("associated_assets", apiRequest);
		}

		else if("software_licenses".equals(apiRequest.convenienceOperationName)) {
			return UserAPIUtil.getInstance().fetchUserAssociationDetails("software_licenses", apiRequest);
		}

		// History loads the entity first and checks GET authorisation for "history" before
		// building the CI history response.
		if(apiRequest.convenienceOperationName.equals("history")) {
			EntityBeanObject beanObj = this.get(apiRequest.inputData.getEntityId());
			UserAPIUtil.getInstance().isAuthorizedForGet(beanObj, this.entity, "history");
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", false);
			er.setData(UserAPIUtil.getInstance().getCIHistoryJSON(apiRequest, entity));
			return new APIResult(er);
		}
		if(apiRequest.convenienceOperationName.equals("change_as_technician")) {
			apiName = "change_as_technician";
			return UserAPIUtil.getInstance().changeAsTechnicianHandler(apiRequest);
		}
		else if(apiRequest.convenienceOperationName.equals("change_as_user")) {
			apiName = "changes_as_user";
			response = UserAPIUtil.getInstance().changeAsUserHandler(apiRequest);
		}
		else if("modify_ci_type".equals(apiRequest.convenienceOperationName)) {
			apiName = "modify_ci_type";
			response = UserAPIUtil.getInstance().modifyCIType(apiRequest);
		}
		else if("associate_owners".equals(apiRequest.convenienceOperationName)) {
			apiName = "associate_owners";
			response = UserAPIUtil.getInstance().associateHelpdeskOwners(apiRequest);
		}
		else if("associate_to_instance".equals(apiRequest.convenienceOperationName)) {
			apiName = "associate_to_instance";
			response = UserAPIUtil.getInstance().associatePortalUsers(apiRequest);
		}
		else if("dissociate_from_instance".equals(apiRequest.convenienceOperationName)) {
			return UserAPIUtil.getInstance().dissociatePortalusers(apiRequest);
		}
		else if("acknowledge".equals(apiRequest.convenienceOperationName)) {
			return UserAPIUtil.getInstance().acknowledgeUser(apiRequest);
		}
		else if("profile_images".equals(apiRequest.convenienceOperationName)) {
			return UserAPIUtil.getInstance().removeProfilePicture(apiRequest);
		}
		else if("reset_password".equals(apiRequest.convenienceOperationName)) {
			// After a password reset, a manual CI history entry on AaaPassword is recorded. Its
			// text depends on whether the response carries a "link", which separates a generated
			// link from a sent one.
			response = UserAPIUtil.getInstance().resetPassword(apiRequest);
			ArrayList arrayList = new ArrayList();		         
	        arrayList.add(response.has("link")?"Password reset link generated":"Password reset link sent successfully");
	        arrayList.add("sdp.history.manual");
			CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, apiRequest.entityId, "AaaPassword" , 2, System.currentTimeMillis() , arrayList,null);
			apiName = "reset_password";
		}
		else if("reset_password".equals(apiRequest.convenienceOperationName)) {
			response = UserAPIUtil.getInstance().resetPassword(apiRequest);
			ArrayList arrayList = new ArrayList();		         
	        arrayList.add(response.has("link")?"Password reset link generated":"Password reset link sent successfully");
			arrayList.add("sdp.history.manual");
			CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, apiRequest.entityId,"AaaPassword", 2, System.currentTimeMillis(), arrayList,null);
			apiName = "reset_password";
		}
		else {
			return super.handleOperation(apiRequest);
		}
		// Operations that did not return early share this wrapping. apiName is the response key
		// and response the payload.
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
		er.setData(response);
		return new APIResult(er);
	}

 	/**
 	 * Converts list query results to JSON. For ESM directory entities it first clears the helpdesk
 	 * and user thread-locals, then adds CI attribute data to rows when allowed, and strips
 	 * restricted fields from each row.
 	 */
 	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {

 		JSONArray toReturn = null;
 		if(UserAPIUtil.getInstance().isEsmDirectory(this.entity.getName())) {
			// The current helpdesk and user ids are saved before being removed. The finally block
			// restores them whether the conversion succeeds or throws.
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			Long userID = MDHThreadLocal.getUserId();
            try{
    			MDHThreadLocal.removeHelpdesk();
    			MDHThreadLocal.removeUser();
    			toReturn = super.converToJSONArray(apiRequest, query, listInfo);
 			}
			catch(Exception e) {
				e.printStackTrace();
				throw e;  
			}
			finally{
			    MDHThreadLocal.setHelpdeskId(helpdeskID);
			    MDHThreadLocal.setUserId(userID);
			}
 		}
 		else {
 			toReturn = super.converToJSONArray(apiRequest, query, listInfo);
 		}
 		String convenienceOperationName = apiRequest.convenienceOperationName;
 		Object isSchedule = MDHThreadLocal.getAdditionalInfo( "isSchedule" );
 		// CI attributes are added only when the list is not the resigned-status view, the entity
 		// is not an ESM directory, the caller is not a Requester (or the call is scheduled), and
 		// the operation is not allowed_values.
 		if(!UserAPIUtil.getInstance().isResignedStatusListView(listInfo) && !UserAPIUtil.getInstance().isEsmDirectory(this.entity.getName()) && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()) || ( isSchedule!=null && isSchedule.equals("true")) ) && (convenienceOperationName == null || !"allowed_values".equals(convenienceOperationName))) {
 			Long ciTypeID = UserAPIUtil.getInstance().getCITypeID(apiRequest);
 			// Also requires a CI type, the CMDB module, and AssetUtil.isRemote being false.
 			if(ciTypeID != null && ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") && !AssetUtil.isRemote) {
 				UserAPIUtil.getInstance().getAllCIAttributesData(apiRequest, toReturn, ciTypeID);
 			}
 		}

		// The allowed-key set is fetched once. The restriction test is evaluated for each row, and
		// restricted fields are removed from rows in place.
		Set<String> restrictedFields = UserAPIUtil.getInstance().getAllowedAPIKeys();
		for (int i = 0; i< toReturn.length(); i++) {
		if(UserAPIUtil.getInstance().applyRestrictionFieldProcess(apiRequest, false))
        	UserAPIUtil.getInstance().removeRestrictedFieldsFromResponse(toReturn.getJSONObject(i),false ,restrictedFields,apiRequest);
		}
		return toReturn;
 	}

	/**
	 * Starts from the inherited meta info and lets UserAPIUtil add user-specific entries to the
	 * same JSON object.
	 */
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		UserAPIUtil.getInstance().getMetaData(apiRequest, toReturn, entity);
		return toReturn;
    }

	/**
	 * For ESM directory entities, the record is fetched with the helpdesk and user thread-locals
	 * cleared, using this class's own get query. Both values are restored in finally. Other
	 * entities use the inherited fetch.
	 */
	public DataObject getEntityDO(Long id) throws Exception {
 		if(UserAPIUtil.getInstance().isEsmDirectory(this.entity.getName())) {
 			DataObject dobj = null;
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			Long userID = MDHThreadLocal.getUserId();
            try{
    			MDHThreadLocal.removeHelpdesk();
    			MDHThreadLocal.removeUser();
    			SelectQuery query = this.getSelectQueryForEntityGet(id);
    			dobj = DataAccessUtil.getInstance().get(query);
 			}
			catch(Exception e) {
				e.printStackTrace();
				throw e;  
			}
			finally{
			    MDHThreadLocal.setHelpdeskId(helpdeskID);
			    MDHThreadLocal.setUserId(userID);
			}
			return dobj;
 		}
 		return super.getEntityDO(id);
 	}


 	/**
 	 * associated_roles is read by joining SDAuthorizedRole, AaaAccount, AaaLogin and AaaUser,
 	 * filtered on AaaUser.USER_ID equal to the given id. Other collection fields use the inherited
 	 * query.
 	 */
 	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
 		SelectQuery sql = null;
 		if("associated_roles".equals(field.getName())) {
 			List<String> tables = Arrays.asList("SDAuthorizedRole","AaaAccount","AaaLogin","AaaUser");
			Criteria condition = new Criteria(Column.getColumn("AaaUser", "USER_ID"), id, QueryConstants.EQUAL);
			sql = QueryConstructor.get( tables, condition );
 		}
 		else{
 			sql = super.getSelectQueryForCollectionField(field, id);
 		}
 		return sql;
 	}

 	/**
 	 * Picks the columns returned for allowed-value lookups.
 	 */
 	protected String[] getFieldsForAllowedValues(){
 	    // When the entity has an inactive-marker field, only id, name and that field are returned,
 	    // and the default-field flag is not set.
 	    Field deletedField = APIFrameworkUtil.getInactiveField(entity);
 	    if (deletedField != null){
 	        return new String[]{"id", "name", deletedField.getName()};
 	    }
 		// Otherwise the flag tells getSearchCriteria, later in the same request, to skip
 		// validating fields_required against the allowed keys.
 		APIContext.getAPIRequest().setTransientValue("default_field_required", true); //for reusing the fields required in search handling
 		return new String[] {"id", "name", "email_id", "department", "employee_id", "profile_pic"};
 	}

	/**
	 * Adds site-specific conditions when the referring field is associated_sites or
	 * site_sys_attribute, and returns baseCrit unchanged for any other field.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest ) throws Exception {
		if("associated_sites".equals(referringField.getName()) || "site_sys_attribute".equals(referringField.getName())) {
			Boolean isSDPBuild = ServiceDeskUtil.getInstance().isServiceDeskBuild();
			Criteria commonCri = null;
			// On a ServiceDesk build, the condition starts with SiteConfigSettings.CONFIGID equal
			// to 7.
			if(isSDPBuild){
				commonCri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7, QueryConstants.EQUAL);
			}
			if("associated_sites".equals(referringField.getName())) {
				if(isSDPBuild){
					// associated_sites on a ServiceDesk build also excludes rows whose
					// SETTINGDETAIL is "refer".
					Criteria cri1 = new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.NOT_EQUAL);
					commonCri = commonCri.and(cri1);
				}
				// restrict to the sites mapped to the logged-in user
				if((ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") ) || ServiceDeskUtil.getInstance().isRestrictedAccess() ) {
					// Site admins and restricted-access callers see only sites mapped to them. A
					// subquery selects UserSiteMapping.SITEID for the logged-in user, with
					// helpdesk scoping applied, and SiteDefinition.SITEID must be IN that list.
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), APIContext.getLoggedInUserId(), QueryConstants.EQUAL));
					sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					MDHSettings.getInstance().updateHelpdeskCriteria(sq);
					Column dc = new DerivedColumn("SITEID", sq);
					if (commonCri == null) {
						commonCri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), dc, QueryConstants.IN);
					} else {
						commonCri = commonCri.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), dc, QueryConstants.IN));
					}
				}
			}
			// The site condition is ANDed onto any existing base criteria. For example, a site
			// admin on a ServiceDesk build ends with base AND CONFIGID=7 AND
			// SETTINGDETAIL<>'refer' AND SITEID IN (mapped sites).
			if(baseCrit != null) {
				baseCrit = baseCrit.and(commonCri);
			}
			else {
				baseCrit = commonCri;
			}
		}
		return baseCrit;
	}

	/**
	 * For the attachments sub-entity, writes a single mapping row in the referring field's table
	 * that links USERID to the parent id and the attachment id. Other sub-entities use the
	 * inherited mapping.
	 */
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue , EntityOperation ep) throws Exception {
		Field referringField = navigationInfo.getRefField();
		if( referringField != null && "attachments".equals(referringField.getName()) ) {
			Entity parentEntity = navigationInfo.getParentEntity();
	    	Long parentEntityId = navigationInfo.getParentId();
	    	EntityFields.getIdentifierField(parentEntity).getTableName();
	    	String tableName =  referringField.getTableName();
	    	Row row = null;
	    	// When the DataObject has no row in that table yet, a new row is added. Otherwise the
	    	// first existing row is overwritten and updated, so a DataObject holds at most one
	    	// such mapping here.
	    	if (!entityDO.containsTable(tableName)) {
				row = new Row(tableName);
				row.set( "USERID", parentEntityId );
				row.set(referringField.getColumnName(), idValue);
				entityDO.addRow(row);
			} else {
				row = entityDO.getFirstRow(tableName);
				row.set( "USERID", parentEntityId );
				row.set(referringField.getColumnName(), idValue);
				entityDO.updateRow(row);
			}
		}
	    else {
			super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
		}
	}


	/**
	 * Falls back to USERID only when the inherited lookup finds no column for the attachments
	 * field.
	 */
	public String getReferringColumnName(Field refField) throws Exception {
	    String toReturn = super.getReferringColumnName(refField);
	    if(toReturn == null && "attachments".equals(refField.getName())){
	        toReturn = "USERID";
	    }
	    return toReturn;
	}
	/**
	 * The UserAttachments and SDUserProfile child tables link to their parent through USERID.
	 * Other tables use the inherited rule.
	 */
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
	    if("UserAttachments".equals(childTable)){
            return "USERID";
        }
		if("SDUserProfile".equals(childTable)){
			return "USERID";
		}
        return super.getParentColumnName(identifierField, parentTable, childTable);
    }

    /**
     * Returning true makes this entity use the base handler's new UDF flow.
     */
    protected boolean isNewUDFFlow() {
        return true;
    }

    /**
     * Rebuilds a criteria given in the older filter format. String values have markup-like '<'
     * characters removed, leading and trailing '*' wildcards become comparators, and
     * department-name and organisation filters are routed through the department field.
     */
    protected Criteria handleOldFormat(Criteria c) throws Exception{
		Object value = c.getValue();
		int comp = c.getComparator();
		Column col = c.getColumn();
        String columnName = col.getColumnName();
	    String tableName = col.getTableAlias();


		if(value != null) {
			// Scalar non-Boolean values are converted with toString and cleaned. Array values that
			// are not Boolean[] are cast to String[] and each element is cleaned in place.
			Boolean isArray = value.getClass().isArray();
        	if(!isArray) {
				if(!(value instanceof Boolean)) {
					value = this.convertToODSDPSafeString(value.toString());
				}
			}
			else{
				if(!(value instanceof Boolean[])) {
					String[] strArray = (String[]) value;
					for(int index = 0; index < strArray.length; index++) {
						strArray[index] = this.convertToODSDPSafeString(strArray[index]);
					}
					value = strArray;
				}
			}
			// leading/trailing '*' wildcards are turned into the matching comparator
			String val = value.toString();
			// Only scalar values get wildcard handling. "*abc*" loses both stars, and its
			// comparator moves from LIKE to CONTAINS or from NOT_LIKE to NOT_CONTAINS; any other comparator is kept.
			// "*abc" becomes "abc" with comparator ENDS_WITH and "abc*" becomes "abc" with comparator STARTS_WITH,
			// whatever the comparator was before.
			if(!isArray && val.length() > 1 && val.endsWith("*") && val.startsWith("*")) {
				// A lone "*" has length 1 and also fails the next two tests, so it keeps its
				// original comparator and value.
				if(comp == QueryConstants.LIKE) {
					comp = QueryConstants.CONTAINS;
				}
				else if(comp == QueryConstants.NOT_LIKE) {
					comp = QueryConstants.NOT_CONTAINS;
				}
				val = val.substring(0, val.lastIndexOf("*"));
				value = val.substring(1, val.length());
			}
			else if(!isArray && val.startsWith("*") && !val.endsWith("*")) {
				comp = QueryConstants.ENDS_WITH;
				value = val.substring(1, val.length());
			}
			else if(!isArray && !val.startsWith("*") && val.endsWith("*")) {
				comp = QueryConstants.STARTS_WITH;
				value = val.substring(0, val.lastIndexOf("*"));
			}
		}

        // A DEPTNAME filter is wrapped as a nested DepartmentDefinition criteria and resolved
        // through the "department" field with IN.
        if("DEPTNAME".equals(columnName)){
        	return getCriteriaForField(EntityFields.getFieldByName(entity, "department"),new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), value, comp), QueryConstants.IN);
        }
		// For SDOrganization, a subquery selects ORG_ID of organisations whose NAME matches the
		// filter. DepartmentDefinition.SITEID must be IN that list, and the whole criteria is
		// resolved through the "department" field.
		if("SDOrganization".equals(tableName)){
			SelectQuery sql = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
			sql.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), value, comp));
			DerivedColumn dc = new DerivedColumn("ORG_ID", sql);
			return getCriteriaForField(EntityFields.getFieldByName(entity, "department"),new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), dc, QueryConstants.IN), QueryConstants.IN);
		}
		// Any other column is rebuilt on the same table alias and column with the processed value
		// and comparator.
		return new Criteria(Column.getColumn(tableName, columnName), value, comp);
	}

	/**
	 * Removes the '<' of each "<!", "<-", "</" or "<letter" sequence, pattern by pattern. For
	 * example "a</b>" becomes "a/b>", and "<<script>" becomes "script>" because removing the
	 * second '<' exposes "<s" at the start.
	 */
	public String convertToODSDPSafeString(String str) {
		ArrayList<String> patternList = new ArrayList<>();
		patternList.add("<!");
		patternList.add("<-");
		patternList.add("</");
		patternList.add("<[a-zA-Z]");

		// strip the '<' of every markup-like sequence
		for(String p : patternList) {
			Matcher matcher = Pattern.compile(p).matcher(str);
			while(matcher.find()) {
				int index = matcher.start();
				// Removing a character shifts every later index, so the matcher is rebuilt on the
				// new string and the search restarts from the beginning. Each pass shortens the
				// string by one, so the loop ends.
				str = str.substring(0, index) + str.substring(index + 1);
				matcher = Pattern.compile(p).matcher(str);
			}
		}

		return str;
	}
	public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {
		// Clears the profile-picture flag that isAuthorized sets for image writes.
		MDHThreadLocal.removeAdditionalInfo( "user_profile_pic_add" );
	}


	public String generateImageToken(String entityName, Long entityId, APIRequest apiRequest, boolean appendUserId) {
		// The caller's appendUserId argument is ignored, and the token is generated with true.
		return super.generateImageToken(entityName, entityId, apiRequest, true);
	}

	/**
	 * For "user" listed under a parent entity, rebuilds the list query from AaaUser and keeps only
	 * joins whose referenced table is needed by the criteria, select, group-by or sort columns.
	 * The base user tables and paired partner tables are always kept. Otherwise the inherited
	 * query is returned unchanged.
	 */
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		SelectQuery sql = super.modifyListQuery(input, query, apiRequest);
		Entity entity = apiRequest.entity;
		if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null
				&& entity != null && entity.getName().equals("user")) {
			ArrayList<Join> joins = (ArrayList<Join>) sql.getJoins();
			// Maps every join alias on both sides to its real table name, so columns (which carry
			// aliases) can be traced to tables.
			HashMap<String, String> tableAliasToTable = new HashMap<>();
			for (Join join : joins) {
				tableAliasToTable.put(join.getBaseTableAlias(), join.getBaseTableName());
				tableAliasToTable.put(join.getReferencedTableAlias(), join.getReferencedTableName());
			}

			HashSet<String> requiredTables = new HashSet<>();
			Criteria criteria = sql.getCriteria();
			ArrayList<Column> criteriaColumns = new ArrayList<>();

			// Collects into criteriaColumns every column used by the criteria, so the tables
			// behind filters are kept.
			UserAPIUtil.getInstance().getCriteriaList(criteria, criteriaColumns);

			for (Column critCol : criteriaColumns) {
				requiredTables.add(tableAliasToTable.get(critCol.getTableAlias()));
			}

			List<Column> selectColumns = sql.getSelectColumns();
			// When fields_required is given and omits "citype", the CIType columns are dropped
			// from the select list, so the CI joins can be pruned too.
			if (input.getRequiredFields() != null &&
					!input.getRequiredFields().contains("citype")) {
				selectColumns.remove(Column.getColumn("CIType", "TYPEID"));
				selectColumns.remove(Column.getColumn("CIType", "TYPENAME"));
			}
			for (Column selectCol : selectColumns) {
				requiredTables.add(tableAliasToTable.get(selectCol.getTableAlias()));
			}


			List<Column> groupByColumns = sql.getGroupByColumns();
			for (Column gbCol : groupByColumns) {
				requiredTables.add(tableAliasToTable.get(gbCol.getTableAlias()));
			}

			List<SortColumn> orderByColumns = sql.getSortColumns();
			for (SortColumn sortCol : orderByColumns) {
				requiredTables.add(tableAliasToTable.get(sortCol.getTableAlias()));
			}


			Range range = sql.getRange();
			// Add the base tables and the paired tables needed to keep the joins connected

			requiredTables.add("SDUser");
			// SDUser, PortalUsers and AaaUser are kept whatever columns are used.
			requiredTables.add("PortalUsers");
			requiredTables.add("AaaUser");

			// Tables are kept in pairs so a join chain is not cut halfway. For example, selecting
			// only the department name keeps DepartmentDefinition, and UserDepartment is added so
			// the join it hangs from survives. The same rule applies to CI/CIType, the
			// contact-info tables, SDOrganization/SiteDefinition and MediaDetails/SDUserProfile.
			if (requiredTables.contains("UserDepartment")) {
				requiredTables.add("DepartmentDefinition");
			} else if (requiredTables.contains("DepartmentDefinition")) {
				requiredTables.add("UserDepartment");
			}

			if (requiredTables.contains("CIType")) {
				requiredTables.add("CI");
			} else if (requiredTables.contains("CI")) {
				requiredTables.add("CIType");
			}

			if (requiredTables.contains("AaaContactInfo")) {
				requiredTables.add("AaaUserContactInfo");
			} else if (requiredTables.contains("AaaUserContactInfo")) {
				requiredTables.add("AaaContactInfo");
			}

			if (requiredTables.contains("SDOrganization")) {
				requiredTables.add("SiteDefinition");
			} else if (requiredTables.contains("SiteDefinition")) {
				requiredTables.add("SDOrganization");
			}

			if (requiredTables.contains("MediaDetails")) {
				requiredTables.add("SDUserProfile");
			} else if (requiredTables.contains("SDUserProfile")) {
				requiredTables.add("MediaDetails");
			}

			SelectQuery modifiedSql = new SelectQueryImpl(Table.getTable("AaaUser"));
			// A join is kept when its referenced table is in the required set, and joins keep
			// their original relative order.
			for (Join join : joins) {
				String refTable = join.getReferencedTableName();
				if (requiredTables.contains(refTable)) {
					modifiedSql.addJoin(join);
				}
			}
			// The criteria, columns, grouping, sorting and range are copied unchanged onto the
			// rebuilt query, so only the join list differs from the inherited one.
			modifiedSql.setCriteria(criteria);
			modifiedSql.addSelectColumns(selectColumns);
			modifiedSql.addGroupByColumns(groupByColumns);
			modifiedSql.addSortColumns(orderByColumns);
			modifiedSql.setRange(range);
			return modifiedSql;
		}
		return sql;
	}

}
