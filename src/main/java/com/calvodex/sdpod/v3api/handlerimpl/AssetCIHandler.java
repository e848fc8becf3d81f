/*
 * Adds configuration-item (CI) behaviour on top of the asset entity handler, so that asset records
 * are also stored, listed, secured and described as CMDB items. Each override first lets the
 * parent handler do its work, then joins CI tables, applies CI filters and scoping, and adds CI
 * details, relationships and type-specific attribute data through CMDBApiUtil and CMDBUtil.
 * Requests arriving with the transient value parentInfo set to "from_asset" come through the asset
 * path, so they skip the Resources link, reduce the JSON result to the CI id, and skip the CI-type
 * checks on edit. Where a request names no CI type, the "Base Element" type is used instead.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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
import com.calvodex.sdpod.v3api.bean.AssetCIBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetCIHandler extends AssetEntityHandler {

	public AssetCIHandler(Entity entity) {
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {

		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();

		// The check looks for the text "CIType" anywhere in the rendered query, so the join is
		// added only once even when the parent query already contains it.
		if (!sql.toString().contains("CIType")) {
			sql.addJoin(new Join("CI", "CIType", new String[] { "CITYPEID" }, new String[] { "TYPEID" }, Join.LEFT_JOIN));
		}

		return sql;
	}

	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria toReturnCri = super.getFilterCriteria(sq, input, navigationInfo);
		try {
			// CMDB-specific list filters are built on top of the parent's criteria. Any failure
			// here is printed and turned into SDPAPIException 4002's sibling code 4004, so callers
			// never see the raw cause.
			toReturnCri = CMDBApiUtil.getInstance().getCriteriaForGetList(input, toReturnCri, entity);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SDPAPIException(4004);
		}
		return toReturnCri;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
                
                // Each of the four operations needs its own role before the parent check runs. A
                // missing role throws SDPAPIException 4002 rather than returning false, and any
                // other operation goes straight to the parent check.
                if(info.originalEntityOperation == EntityOperation.GET &&(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))){
		    throw new SDPAPIException(4002);
		}
                
                else if (info.originalEntityOperation == EntityOperation.ADD &&(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS"))) {
                    throw new SDPAPIException(4002);
                }

                else if(info.originalEntityOperation == EntityOperation.UPDATE && (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))){
		    throw new SDPAPIException(4002);
		}
                else if(info.originalEntityOperation == EntityOperation.DELETE  && (!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteInventoryWS"))){
                    throw new SDPAPIException(4002);
		} 
             
		return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// The CI scoping rules are added after the parent's rules, so they narrow a query that is
		// already scoped.
		CMDBApiUtil.getInstance().applyScopingRulesForSelectQuery(query, this.entity);
	}

	@Override
	public String getReferringColumnName(Field refField) throws Exception{
		Entity refEntity = refField.getRefEntity();
		if(refEntity!=null){
			// Network adapters are matched by the referenced entity's name and linked through
			// WORKSTATIONID. Asset cost and the named collection fields link through RESOURCEID,
			// and everything else is left to the parent. When there is no referenced entity the
			// method returns null without asking the parent.
			if(refEntity.getName().equals("network_adapter")){
				return "WORKSTATIONID";	
			}
			else if(refEntity.getName().equals("asset_cost")){
				return "RESOURCEID";
			}
			
			else if(refField.getName().equals("depreciation_values")){
				return "RESOURCEID";
			}
			else if(refField.getName().equals("contracts")){
				return "RESOURCEID";
			}
			else if(refField.getName().equals("asset_attachments")){
				return "RESOURCEID";
			}
			else if(refField.getName().equals("component_attachments")){
				return "RESOURCEID";
			}
			else if(refField.getName().equals("attachments")){
				return "RESOURCEID";
			}

			else{
				return super.getReferringColumnName(refField); 	
			}
			
		}
		return null;
	}
      
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

		DataObject toReturnDO = super.convertToDO(apiRequest);  // Base Handler

		// Generated values are filled before CIID is read from the CI row below, because that
		// value is copied into Resources and passed on to the relationship and detail helpers.
		toReturnDO = DataAccessUtil.getInstance().fillGeneratedValues(toReturnDO);

		AssetCIBean inputJSON = (AssetCIBean) apiRequest.inputData.getCurrentBeanObject();
		
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);

		Row ciRow = toReturnDO.getFirstRow("CI"); 

		if(!inputJSON.isNull("description")){
			ciRow.set("DESCRIPTION", inputJSON.get("description"));
		}
		// The branch for "from_asset" is deliberately empty. Only requests that do not come
		// through the asset path get the Resources row pointed at this CI's CIID.
		if(apiRequest.getTransientValue("parentInfo") != null && apiRequest.getTransientValue("parentInfo").equals("from_asset")){
		}else{
			Row resRow = toReturnDO.getFirstRow("Resources"); 
			resRow.set("CIID",ciRow.get("CIID"));
			toReturnDO.updateRow(resRow);
		}
		if(toReturnDO.containsTable("VMInfo")){
			toReturnDO=CMDBUtil.getInstance().updateVMRelationship(toReturnDO);
		}

		// The CI row is updated from the input before addCIDetails and handleCIRelationships run,
		// and both of those receive its CIID.
		CMDBApiUtil.getInstance().updateCIRow(ciRow, inputJSON);

		DataObject dObj = CMDBApiUtil.getInstance().addCIDetails(ciRow.get("CIID"), ciTypeID);

		// Relationships are built only if a user, a department or a used-by asset was supplied.
		// The id of the resulting relationship row is then kept in the transient value
		// "ci_relation_id".
		if(inputJSON.getUserID() != null || inputJSON.getDepartmentID() != null || inputJSON.getUsedByAssetID() != null){ //Associate info is for relationships
			CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(), inputJSON.getDepartmentID(), inputJSON.getUsedByAssetID(), toReturnDO);
			if(toReturnDO!=null && toReturnDO.containsTable("CIRelationships")){
				Iterator it = toReturnDO.getRows("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIID"), (Long) ciRow.get("CIID"), QueryConstants.EQUAL));
				Long relationShipTypeId = CMDBUtil.getInstance().getRelationshipTypeId(CMDBUtil.getInstance().getEditedRelationshipType("Used by"));
                                // The size test counts every CIRelationships row, not just this
                                // CI's rows. When the count is exactly 2, the first row is taken
                                // as is. Otherwise this CI's rows are scanned for the first one
                                // whose type is "Used by".
                                if(toReturnDO.size("CIRelationships") != 2){
                                    while(it.hasNext()){
					Row ciRelRow = (Row) it.next();
                                        if(relationShipTypeId.equals((Long)ciRelRow.get("RELATIONSHIPTYPEID"))){
                                                apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
						break;
                                        }
                                    }
                                }else{
                                    Row ciRelRow = toReturnDO.getFirstRow("CIRelationships");
                                    apiRequest.setTransientValue("ci_relation_id", ciRelRow.get("CIRELATIONSHIPID"));
                                }
			}
		}
		// CI details are merged only when the helper returned rows, and the type-specific
		// attribute data is added last, onto the merged object.
		if(dObj != null && !dObj.isEmpty()) {
			toReturnDO.merge(dObj);
		}
		CMDBApiUtil.getInstance().addCIAttributesData(inputJSON, ciTypeID, toReturnDO);

		return toReturnDO;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dObj) throws Exception {
		// When the request comes through the asset path, the response is a new bean holding only
		// "id" with the CIID, and the parent's full JSON conversion is skipped.
		if(apiRequest.getTransientValue("parentInfo") != null && apiRequest.getTransientValue("parentInfo").equals("from_asset")){
			EntityBeanObject entityJSON = entity.getNewBeanObject();
			entityJSON.put("id", dObj.getRow("CI").get("CIID")); 
			return entityJSON;
		}
		EntityBeanObject toReturnObj = super.convertToJSON(apiRequest,dObj);

		return toReturnObj;
	}

	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest,SelectQuery query, ListInfo listInfo) throws Exception {

		JSONArray toReturnArray = super.converToJSONArray(apiRequest,query, listInfo);

		// Lists that fill allowed values for the used_by_asset field return the parent's rows
		// unchanged, with no CI attribute data attached.
		if(listInfo != null && listInfo.getAllowedValuesInfo() != null && listInfo.getAllowedValuesInfo().getReferringField().getName().equals("used_by_asset")){
			return toReturnArray;
		}

		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);

		if(ciTypeID == null){
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"));
		}

                Boolean isAttributesRequired = true ;

        	// Attribute data is loaded by default. A non-empty fields_required list turns it off
        	// unless some entry matches ci_<x>_fields.udf_<y>. For example, ["name"] gives false,
        	// ["name","ci_server_fields.udf_cpu"] gives true, and [] keeps it true.
        	if(listInfo!=null && listInfo.getListInfo().has("fields_required")){
                    JSONArray listInfoObj = listInfo.getListInfo().getJSONArray("fields_required");
				
		    isAttributesRequired = (listInfoObj.length() > 0) ? false: true;
                        for(int i = 0 ; i < listInfoObj.length() ; i++){
                            String field = listInfoObj.getString(i);
							Pattern pattern = Pattern.compile("ci_.+_fields.udf_.+");
							Matcher matcher = pattern.matcher(field);
							
							if(matcher.matches() == true){
								
								isAttributesRequired = true;
								break;
							}	
                        }
                } 
                
               
                if(isAttributesRequired){
			CMDBApiUtil.getInstance().getAllCIAttributesData(apiRequest,toReturnArray, ciTypeID);
                }
			
		return toReturnArray;
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		input.getRequiredFields();

		super.addSelectColumnsToSelectQuery(query, input);
	}


	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj); 
		// The old bean is the one kept in authInfo, so the authorization step must have stored it
		// before this method runs.
		AssetCIBean oldBean = (AssetCIBean)apiRequest.authInfo.oldBean;
		AssetCIBean newBean = (AssetCIBean)apiRequest.inputData.getCurrentBeanObject();

                Long oldCITypeID = null;
		// Outside the asset path, the old CI type id is read from the old bean's ci_type.id. This
		// assumes that object is present for a CI edit.
		if(!"from_asset".equals(apiRequest.getTransientValue("parentInfo"))){
                    oldCITypeID = oldBean.getJSONObject("ci_type").getLong("id");
                }

		AssetCIBean inputJSON = (AssetCIBean)apiRequest.inputData.getCurrentBeanObject();
		CMDBApiUtil.getInstance().updateCIRow(dObj.getFirstRow("CI"), apiRequest.inputData.getCurrentBeanObject());
		Row ciRow = dObj.getFirstRow("CI");
		// If updating the CI row from the input left CITYPEID empty, the old type id is written
		// back, so an edit that names no type keeps the existing one.
		if(!"from_asset".equals(apiRequest.getTransientValue("parentInfo")) && ciRow.get("CITYPEID") == null) {
			ciRow.set("CITYPEID", oldCITypeID);
		}
		dObj.updateRow(ciRow);
		Boolean hasAssociationChanged = newBean.getAssociationChange();
		// A product change sends the new ci_type.id to handleCITypeChange, which returns the
		// object that the rest of this method works on.
		if(inputJSON.getProductChange()){
			dObj = CMDBUtil.getInstance().handleCITypeChange(apiRequest.inputData.getCurrentEntityID(),Long.valueOf(inputJSON.getJSONObject("ci_type").getLong("id")), dObj);
		}
		// This branch runs when the association flag is null or false. The owner relationship
		// recorded in ResourceOwner is loaded and its CIRelationships row is marked deleted and
		// merged in. Relationships are then rebuilt from the current user, department and used-by
		// asset.
		if(hasAssociationChanged == null || !hasAssociationChanged){
			Long oldCIRelationshipID = null;

			if(dObj.containsTable("ResourceOwner")){
				oldCIRelationshipID = (Long) dObj.getFirstValue("ResourceOwner", "CIRELATIONSHIPID");
				if(oldCIRelationshipID != null) {
					DataObject ownerDO = ResourcesUtil.getInstance().get("CIRelationships", new Criteria(Column.getColumn("CIRelationships", "CIRELATIONSHIPID"), oldCIRelationshipID, QueryConstants.EQUAL));

					if(ownerDO!=null && ownerDO.containsTable("CIRelationships")){
						ownerDO.deleteRow(ownerDO.getFirstRow("CIRelationships"));
						dObj.merge(ownerDO);
					}
				}
			}

			CMDBApiUtil.getInstance().handleCIRelationships((Long) ciRow.get("CIID"), inputJSON.getUserID(), inputJSON.getDepartmentID(), inputJSON.getUsedByAssetID() , dObj);
		}
		// The type id is resolved again, after any type change above, and falls back to "Base
		// Element" before the attribute data is updated.
		Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);

		if(ciTypeID == null){
			ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"));
		}

		CMDBApiUtil.getInstance().updateCIAttributesData(apiRequest, ciTypeID, dObj);
	}
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
		// Only ADD creates mapping rows, so other operations do nothing here, and the parent is
		// not called either.
		if(ep.equals(EntityOperation.ADD)){
			APIRequest apiReq = APIContext.getAPIRequest();
			String subEntityName = entity.getName();
			if("asset_cost".equals(subEntityName) || "depreciation_detail".equals(subEntityName) || "network_adapter".equals(subEntityName) ){
				// The resource id comes from the transient value "resId" when it is set. Otherwise
				// it is looked up from the Resources row whose CIID equals the parent id in the
				// navigation.
				Long resIdValue = (Long) apiReq.getTransientValue("resId");
				if(resIdValue == null){
					Long referringEntityId=navigationInfo.getParentId();
					resIdValue = (Long) DataAccessUtil.getInstance().get("Resources",new Criteria(Column.getColumn("Resources", "CIID"), referringEntityId , QueryConstants.EQUAL)).getFirstRow("Resources").get("RESOURCEID");
				}
				// The relationship field comes from the transient value "subField<name>" when it
				// is set. Otherwise it is derived from the asset entity and this sub-entity.
				Field subField = (Field) apiReq.getTransientValue("subField"+subEntityName);
				if(subField == null){
					subField = EntityFields.getRelationshipField(Entity.getByName("asset"),entity);
				}
				// The navigation is rebuilt with the asset entity and resource id as parent, so
				// cost, depreciation and adapter mappings attach to the resource rather than to
				// the CI id.
				NavigationInfo navInfo = new NavigationInfo(Entity.getByName("asset"), resIdValue, subField,(NavigationInfo)null);
				JSONDOConverter.addMappingRowInMappingTable(navInfo, entity, entityDO, idValue);
			}else{
				super.addMappingRowsForSubEntity(navigationInfo, entity, entityDO, idValue, ep);
			}
		}
	}
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
		// The override only delegates, so history recording is the same as the parent's.
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}
	@Override
	protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException,Exception{
		Long ciid = (Long)apiRequest.inputData.getCurrentEntityID();
		// CI-specific delete work uses the current entity id as the CIID and runs before the
		// parent delete.
		CMDBApiUtil.getInstance().handleDelete(ciid);
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String apiName = null;
		JSONObject response = null;
		// ci_history needs a get_list operation on this entity, or SDPAPIException 4007 is thrown.
		// Authorization is built as a client GET, using the roles defined on that operation, or
		// none if it has no roles. isAuthorized either throws or returns the parent's answer.
		if (apiRequest.convenienceOperationName.equals("ci_history")) {
			Operation oper = SDPAPIUtil.getEntityOperation(entity, "get_list");
			if (oper == null) {
				throw new SDPAPIException(4007);
			}
			NavigationInfo navInfo = apiRequest.navigationInfo;
			navInfo = modifyNavigationInfo(null, navInfo);
			AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
			apiRequest.authInfo = info;
			apiRequest.requestPolicy.fromClient = true;
			JSONArray roles = (oper.getRoles() != null && !oper.getRoles().isEmpty()) ? new JSONArray(oper.getRoles()) : null;

			if (!isAuthorized(info, roles, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}

			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ci_history", false);
			er.setData(CMDBApiUtil.getInstance().getCIHistoryJSON(apiRequest,entity));
			return new APIResult(er);
		} else if ("modify_ci_type".equals(apiRequest.convenienceOperationName)) {
			apiName = "modify_ci_type";
			// The type change is delegated with the fixed context "assetci", and the helper's JSON
			// is returned unchanged as the operation's data.
			response = CMDBApiUtil.getInstance().modifyCIType(apiRequest, "assetci");
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiName, false);
			er.setData(response);
			return new APIResult(er);
		} else if ("actions".equals(apiRequest.convenienceOperationName)) {
			return super.handleOperation(apiRequest);
		} else {
			return super.handleOperation(apiRequest);
		}
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject toReturn = super.getMetaInfoFor(apiRequest);
		InputData inputData = apiRequest.inputData;
		// CI metadata is added unless the context parameter is "advanced_filter". The type of the
		// addressed entity takes priority over the type given in the request, and "Base Element"
		// is used when neither gives one.
		if(inputData == null || inputData.getContextParam() == null || !inputData.getContextParam().equals("advanced_filter")) {
			Long ciTypeID = CMDBApiUtil.getInstance().getCITypeID(apiRequest);
			if(apiRequest.entityId != null){
				ciTypeID = CMDBUtil.getInstance().getCITypeId(apiRequest.entityId);
			}

			if(ciTypeID == null){
				ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Base Element"));
			}

			CMDBApiUtil.getInstance().getMetaData(apiRequest,toReturn, entity, ciTypeID);
		}
		
		return toReturn;
	} 

	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		// Collection ids arrive as CI ids and are turned into a resource id. Contracts and
		// depreciation rows are then selected by RESOURCEID, and other fields go to the parent.
		Long resId = CMDBUtil.getInstance().getResourceID(id);
		if (field.getName().equals("contracts")) {
			SelectQuery sql = new SelectQueryImpl(new Table("ContractDetails"));
			sql.addJoin(new Join("ContractDetails", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("ContractDetails", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("ContractDetails", "RESOURCEID"), resId, QueryConstants.EQUAL));
			return sql;
		}
		else if(field.getName().equals("asset_depreciation")) {
			SelectQuery sql = new SelectQueryImpl(new Table("ResourceDepreciation"));
			sql.addJoin(new Join("ResourceDepreciation", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("ResourceDepreciation", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("ResourceDepreciation", "RESOURCEID"), resId, QueryConstants.EQUAL));
			return sql;
		}
		return super.getSelectQueryForCollectionField(field, id);
	}
	
	@Override
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		Long entityId = apiRequest.entityId;
		String title = ebo.getString("name");
		String module = "CI";
		String image = null;
		// The link and id come from apiRequest.entityId, which must be non-null here. The title is
		// the bean's "name" value, and no image is recorded.
		String url = "ViewCIDetails.do?ciId="+apiRequest.entityId.toString();
		ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
	}


}
