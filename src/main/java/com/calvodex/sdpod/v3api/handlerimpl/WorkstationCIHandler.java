/*
 * Serves the REST API for workstation configuration items, adding CMDB behaviour on top of the
 * inherited workstation handling. Each override calls the parent first and then lets CMDBApiUtil
 * add CI type, attribute, relationship and scoping data to the same query, DataObject or JSON
 * result. On add, convertToDO fills the CI row, links owner and VM host, and merges type details.
 * On edit, updateDOForEdit replaces the owner relationship and VM host link. Reads attach CI type
 * attributes, and custom operations serve CI history and CI type changes.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkstationCIBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler whose overrides keep the parent's result and extend it for CI data, so the parent's
 * behaviour is kept unless a method returns early.
 */
public class WorkstationCIHandler extends WorkstationEntityHandler {
	public WorkstationCIHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Builds on the parent's query: joins Workstation_Fields from SystemInfo and, only when the
	 * query text does not already mention CIType, joins CIType from CI so the join is never added
	 * twice.
	 */
	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		List listViewTables = new ArrayList();
		listViewTables.addAll(entity.getAllTablesForListView());
		listViewTables.remove("Workstation_Fields");
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		sql.addJoin(new Join("SystemInfo", "Workstation_Fields", new String[] { "WORKSTATIONID" }, new String[] { "WORKSTATIONID" }, Join.LEFT_JOIN));
		if (!sql.toString().contains("CIType")) sql.addJoin(new Join("CI", "CIType", new String[] { "CITYPEID" }, new String[] { "TYPEID" }, Join.LEFT_JOIN));
		return sql;
	}

	/**
	 * Runs the parent check first and returns false if it fails. A given id that is not a
	 * workstation CI fails with 4001 before any role is checked. GET, ADD, UPDATE and DELETE each
	 * need their own inventory role or fail with 4002. Other operations pass on the parent check
	 * alone.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		boolean isValid = super.isAuthorized(info, definedRoles, beanObj, apiRequest);
		if (!isValid) return false;
		Long ciid = apiRequest.entityId;
		if (ciid != null) if (!CMDBUtil.getInstance().isWorkstationCI(ciid)) throw new SDPAPIException(4001);
		if (info.originalEntityOperation == EntityOperation.GET) if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) throw new SDPAPIException(4002);
		if (info.originalEntityOperation == EntityOperation.ADD) if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")) throw new SDPAPIException(4002);
		if (info.originalEntityOperation == EntityOperation.UPDATE) if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS")) throw new SDPAPIException(4002);
		if (info.originalEntityOperation == EntityOperation.DELETE) if (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS")) throw new SDPAPIException(4002);
		return true;
	}

	/**
	 * The parent's scoping is applied first and the CMDB scoping is then added to the same query.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query, entity);
	}

	/**
	 * Returns WORKSTATIONID for the twelve hardware sub-entities named here, defers to the parent
	 * for any other referenced entity, and returns null when the field has no referenced entity.
	 */
	public String getReferringColumnName(Field refField) throws Exception {
		Entity refEntity = refField.getRefEntity();
		if (refEntity != null) {
			if (!refEntity.getName().equals("workstation_mouse") && (!refEntity.getName().equals("workstation_processor")) && (!refEntity.getName().equals("workstation_user_account")) && (!refEntity.getName().equals("workstation_memory_module")) && (!refEntity.getName().equals("workstation_hard_disk")) && (!refEntity.getName().equals("workstation_logical_drive")) && (!refEntity.getName().equals("workstation_physical_drive")) && (!refEntity.getName().equals("workstation_printer")) && (!refEntity.getName().equals("workstation_multimedia")) && (!refEntity.getName().equals("workstation_monitor")) && (!refEntity.getName().equals("workstation_port"))
					&& (!refEntity.getName().equals("workstation_usb_controller"))) return super.getReferringColumnName(refField);
			return "WORKSTATIONID";
		}
		return null;
	}

	/**
	 * Builds on the parent's criteria with the CMDB list criteria. SDPAPIException passes through
	 * unchanged, while any other failure prints its stack trace and becomes error 4004.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria toReturnCri = super.getFilterCriteria(sq, input, navigationInfo);
		try {
			toReturnCri = CMDBApiUtil.getInstance().getCriteriaForGetList(input, toReturnCri, entity);
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004);
		}
		return toReturnCri;
	}

	/**
	 * The CI row is read only after fillGeneratedValues has run, and its CIID is then used for the
	 * CI details, relationships and attribute rows below.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject toReturnDO = super.convertToDO(apiRequest);
		toReturnDO = DataAccessUtil.getInstance().fillGeneratedValues(toReturnDO);
		WorkstationCIBean inputJSON = (WorkstationCIBean) apiRequest.inputData.getCurrentBeanObject();
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		Row ciRow = toReturnDO.getFirstRow("CI");
		// Description is copied only when the input holds a non-null value, so an omitted field
		// leaves the row as the parent converted it.
		if (!inputJSON.isNull("description")) ciRow.set("DESCRIPTION", inputJSON.get("description"));
		CMDBApiUtil.getInstance().updateCIRow(ciRow, inputJSON);
		DataObject dObj = CMDBApiUtil.getInstance().addCIDetails(ciRow.get("CIID"), ciTypeID);
		// Relationship rows are built only when at least one of user, department or used-by asset
		// is given.
		if (inputJSON.getUserID() != null || inputJSON.getDepartmentID() != null || inputJSON.getUsedByAssetID() != null) {
			CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(), inputJSON.getDepartmentID(), inputJSON.getUsedByAssetID(), toReturnDO);
			if (toReturnDO != null && toReturnDO.containsTable("CIRelationships")) {
				Iterator it = toReturnDO.getRows("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIID"), (Long) ciRow.get("CIID"), QueryConstants.EQUAL));
				Long relationShipTypeId = CMDBUtil.getInstance().getRelationshipTypeId(CMDBUtil.getInstance().getEditedRelationshipType("Used by"));
				// With exactly two relationship rows the first row of the table is taken without
				// checking its type. Otherwise only rows for this CIID are scanned, and the id is
				// stored as transient "ci_relation_id" only if a match is found.
				if (toReturnDO.size("CIRelationships") == 2) {
					Row ciRelRow = toReturnDO.getFirstRow("CIRelationships");
					apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
				} else while (it.hasNext()) {
					// pick the first relationship of the "Used by" type
					Row ciRelRow = (Row) it.next();
					if (relationShipTypeId.equals((Long) ciRelRow.get("RELATIONSHIPTYPEID"))) {
						apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
						break;
					}
				}
			}
		}
		if (!inputJSON.isNull("vm_host")) CMDBApiUtil.getInstance().handleVMRelationships(toReturnDO, false, inputJSON.getVMHost());
		// Type details from addCIDetails are merged only after relationship and VM host handling,
		// and only when non-empty.
		if (dObj != null && !dObj.isEmpty()) toReturnDO.merge(dObj);
		CMDBApiUtil.getInstance().addCIAttributesData(inputJSON, ciTypeID, toReturnDO);
		return toReturnDO;
	}

	/**
	 * For requests whose transient parentInfo is "from_asset" only the CI id is returned and no
	 * attribute data is loaded.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
		if (apiRequest.getTransientValue("parentInfo") != null && apiRequest.getTransientValue("parentInfo").equals("from_asset")) {
			EntityBeanObject entityJSON = entity.getNewBeanObject();
			entityJSON.put("id", dObj.getRow("CI").get("CIID"));
			return entityJSON;
		}
		EntityBeanObject toReturn = super.convertToJSON(apiRequest, dObj);
		Long ciId = toReturn.getId();
		Long ciTypeID = CMDBUtil.getInstance().getCITypeId(ciId);
		// A CI with no recorded type falls back to the type id looked up for the "Workstation" CI
		// type.
		if (ciTypeID == null) ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
		CMDBApiUtil.getInstance().getCIAttributesData(toReturn, ciTypeID, entity);
		return toReturn;
	}

	/**
	 * Type id resolution falls back the same way as in convertToJSON before attribute data is
	 * added to every listed item.
	 */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray toReturnArray = super.converToJSONArray(apiRequest, query, listInfo);
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		if (ciTypeID == null) ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
		Boolean isAttributesRequired = true;
		String field_required;
		// Attributes load when fields_required is absent or empty. A non-empty list loads them
		// only if an entry matches the whole pattern, so
		// ["name","ci_workstation_fields.udf_char1"] loads them and ["name"] does not.
		if(listInfo!=null && listInfo.getListInfo().has("fields_required")){
			JSONArray listInfoObj=listInfo.getListInfo().getJSONArray("fields_required");
			isAttributesRequired = listInfoObj.length()>0?false:true;
			for (int j = 0; j < listInfoObj.length(); j++) {
				field_required = listInfoObj.getString(j);
				Pattern pattern = Pattern.compile("ci_.+_fields.udf_.+");
				Matcher matcher = pattern.matcher(field_required);
				if (matcher.matches()) {
					isAttributesRequired = true;
					break;
				}
			}
		}
		if (isAttributesRequired) {
			CMDBApiUtil.getInstance().getAllCIAttributesData(apiRequest, toReturnArray, ciTypeID);
		}
		return toReturnArray;
	}

	/**
	 * Runs after the parent's edit update. The CI row is updated from the input and marked updated
	 * on dObj before relationships and attributes are changed.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		WorkstationCIBean oldBean = (WorkstationCIBean) apiRequest.authInfo.oldBean;
		WorkstationCIBean inputJSON = (WorkstationCIBean) apiRequest.inputData.getCurrentBeanObject();
		Row ciRow = dObj.getFirstRow("CI");
		CMDBApiUtil.getInstance().updateCIRow(ciRow, apiRequest.inputData.getCurrentBeanObject());
		dObj.updateRow(ciRow);
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
		Boolean hasAssociationChanged = inputJSON.getAssociationChange();
		// When the association-change flag is null or false, any owner relationship referenced by
		// ResourceOwner is deleted through the merged DataObject. The relationships are then
		// rebuilt from the input user, department and used-by asset.
		if (hasAssociationChanged == null || !hasAssociationChanged) {
			Long oldCIRelationshipID = null;
			if (dObj.containsTable("ResourceOwner")) {
				oldCIRelationshipID = (Long) dObj.getFirstValue("ResourceOwner", "CIRELATIONSHIPID");
				if (oldCIRelationshipID != null) {
					DataObject ownerDO = ResourcesUtil.getInstance().get("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), oldCIRelationshipID, QueryConstants.EQUAL));
					if (ownerDO != null && ownerDO.containsTable("CIRelationships")) {
						ownerDO.deleteRow(ownerDO.getFirstRow("CIRelationships"));
						dObj.merge(ownerDO);
					}
				}
			}
			CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(), inputJSON.getDepartmentID(), inputJSON.getUsedByAssetID(), dObj);
		}
		// The old VM host link is deleted before the new host from vm_host is handled, so a host
		// change does not leave both links.
		if (inputJSON.getVMHostChange()) {
			Long ciId = (Long) ciRow.get("CIID");
			Long oldHostId = inputJSON.getOldHostId();
			CMDBApiUtil.getInstance().deleteOldVMRelationship(ciId, oldHostId);
		}
		if (!inputJSON.isNull("vm_host")) CMDBApiUtil.getInstance().handleVMRelationships(dObj, true, inputJSON.getVMHost());
		// Attribute updates are skipped when no CI type id can be resolved for the request.
		if (ciTypeID != null) CMDBApiUtil.getInstance().updateCIAttributesData(apiRequest, ciTypeID, dObj);
	}

	/**
	 * CMDB cleanup for the CI id runs before the parent deletes the entity rows.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Long ciid = ((Long) apiRequest.inputData.getCurrentEntityID());
		CMDBApiUtil.getInstance().handleDelete(ciid);
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
		if (ep.equals(EntityOperation.ADD)) {
			APIRequest apiReq = APIContext.getAPIRequest();
			Long workstationId = null;
			String subEntityName = entity.getName();
			if ("workstation_mouse".equals(subEntityName) || "workstation_processor".equals(subEntityName) || "workstation_user_account".equals(subEntityName) || "workstation_memory_module".equals(subEntityName) || "workstation_hard_disk".equals(subEntityName) || "workstation_logical_drive".equals(subEntityName) || "workstation_physical_drive".equals(subEntityName) || "workstation_printer".equals(subEntityName) || "workstation_multimedia".equals(subEntityName) || "workstation_monitor".equals(subEntityName) || "workstation_usb_controller".equals(subEntityName) || "workstation_port".equals(subEntityName)) {
				// The workstation id comes from transient "wsId". Otherwise it is the RESOURCEID
				// of the Resources row whose CIID is the parent id in the navigation.
				workstationId = (Long) apiReq.getTransientValue("wsId");
				if (workstationId == null) {
					Long referringEntityId = navigationInfo.getParentId();
					workstationId = (Long) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "CIID"), referringEntityId, QueryConstants.EQUAL)).getFirstRow("Resources").get("RESOURCEID");
				}
				Field subField = (Field) apiReq.getTransientValue("subField" + subEntityName);
				// If no field was stored in transient "subField"+name, the relationship field
				// between workstation and this sub-entity is used.
				if (subField == null) subField = EntityFields.getRelationshipField(Entity.getByName("workstation"), entity);
				NavigationInfo navInfo = new NavigationInfo(Entity.getByName("workstation"), workstationId, subField, (NavigationInfo) null);
				JSONDOConverter.addMappingRowInMappingTable(navInfo, entity, entityDO, idValue);
			} else if ("network_adapter".equals(subEntityName)) {
				workstationId = (Long) apiReq.getTransientValue("wsId");
				Field subField = (Field) apiReq.getTransientValue("subField" + subEntityName);
				NavigationInfo navInfo = new NavigationInfo(Entity.getByName("asset"), workstationId, subField, (NavigationInfo) null);
				JSONDOConverter.addMappingRowInMappingTable(navInfo, entity, entityDO, idValue);
			} else super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
		}
	}

	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}

	/**
	 * Dispatches on the request's convenience operation name; names not handled here go to the
	 * parent.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String apiName = null;
		JSONObject response = null;
		if (apiRequest.convenienceOperationName.equals("ci_history")) {
			// CI history is authorised as a GET using the roles of the entity's get_list
			// operation. It fails with 4007 if that operation is missing and with 4002 if
			// authorisation fails.
			Operation oper = SDPAPIUtil.getEntityOperation(entity, "get_list");
			if (oper == null) throw new SDPAPIException(4007);
			NavigationInfo navInfo = apiRequest.navigationInfo;
			navInfo = modifyNavigationInfo(null, navInfo);
			AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
			apiRequest.authInfo = info;
			apiRequest.requestPolicy.fromClient = true;
			// An empty or missing role list is passed as null.
			JSONArray roles = oper.getRoles() != null && !oper.getRoles().isEmpty()?new JSONArray(oper.getRoles()):null;
			if (!isAuthorized(info, roles, null, apiRequest)) throw new SDPAPIException(4002);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_history", false);
			er.setData(CMDBApiUtil.getInstance().getCIHistoryJSON(apiRequest, entity));
			return new APIResult(er);
		} else if ("modify_ci_type".equals(apiRequest.convenienceOperationName)) {
			apiName = "modify_ci_type";
			// CI type changes are delegated with the "workstationci" key and the result is
			// returned as the response data.
			response = CMDBApiUtil.getInstance().modifyCIType(apiRequest, "workstationci");
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
			er.setData(response);
			return new APIResult(er);
		} else if ("_links".equals(apiRequest.convenienceOperationName)) return super.handleOperation(apiRequest);
		return super.handleOperation(apiRequest);
	}

	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		InputData inputData = apiRequest.inputData;
		// For the "advanced_filter" context the parent's metadata is returned without CI type
		// metadata.
		if (inputData != null && inputData.getContextParam() != null && inputData.getContextParam().equals("advanced_filter")) {
		} else {
			// Type id resolution falls back as in the other read paths before type-specific
			// metadata is added to the parent's result.
			Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
			if (ciTypeID == null) ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
			CMDBApiUtil.getInstance().getMetaData(apiRequest, toReturn, entity, ciTypeID);
		}
		return toReturn;
	}

	/**
	 * Records the CI as a recent item under module "CI" with its name as title, no image, and a
	 * details URL built from the entity id. The entity id must be set, since it is converted to
	 * text for the URL.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		Long entityId = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "CI";
		String image = null;
		String url = "ViewCIDetails.do?ciId=" + apiRequest.entityId.toString();
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
	}
}
