/*
 * Reshapes the JSON of an asset-type entity after the default transformer has filled it, in one
 * pass whose steps depend on the request's operation and on whether a single entity id was
 * requested. It first resolves the resource id. It then adds derived flags and strips IT-only
 * fields from non-IT assets, and normalises depreciation and CI details. For single-entity
 * requests it also enriches the last audit, contract vendors and CMDB attributes. Order matters
 * throughout: required-field trimming runs before the CI attribute merge and image token, so keys
 * added afterwards survive. The ci value is read before the CMDB module check may remove it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetTransformer extends DefaultEntityTransformer {
	public AssetTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

		APIRequest req = APIContext.getAPIRequest();
		// Allowed-values requests get only the base transform and none of the asset enrichment
		// below.
		if( (req.convenienceOperationName != null) && (req.convenienceOperationName.equals("allowed_values_for_fields") || req.convenienceOperationName.equals("allowed_values")) ) {
			return;
		}

		String entityName = this.entity.getName();
		Long resourceId = entityJSON.getId();
		// Starts true and is cleared only by the component-type checks further down; it decides
		// whether IT-only fields are removed.
		Boolean isITResource = true;
		// For workstationci and assetci the resource lookups use the asset_id field rather than
		// the bean id; optLong yields 0, not null, when asset_id is absent.
		if(entityName.equals("workstationci") || entityName.equals("assetci")) {
			resourceId = entityJSON.optLong("asset_id");
		}

		//for get, provide the flag is_asset_association_possible telling whether the association is possible
		if(req != null && req.operation == EntityOperation.GET && req.entityId != null){
			// Association is possible only when the resource has no immediate associations, for
			// example 0 associations gives true and 2 gives false.
			List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(resourceId, true);
			entityJSON.put("is_asset_association_possible",(associatedResources.size()== 0)?true:false);
		}
		// for get and add, remove the IT-only fields when the component is not an IT asset
		if(req != null && (req.operation == EntityOperation.GET || req.operation == EntityOperation.ADD)) {
			// The component type id comes from product_type, or failing that from
			// product.product_type; if neither is present it stays null and the resource id is
			// used instead.
			Long componentTypeId = null;
			if(entityJSON.has("product_type") && entityJSON.get("product_type") != JSONObject.NULL) {
				componentTypeId = (entityJSON.getJSONObject("product_type")).getLong("id");

			} else if(entityJSON.has("product") && entityJSON.get("product") != JSONObject.NULL) {
				componentTypeId = ((entityJSON.getJSONObject("product")).getJSONObject("product_type")).getLong("id");
			}

			// Scanning for any IT-only key first means the component-type lookups run only when
			// there is something that might be removed.
			Boolean isFieldsExist = false;
			String[] field_to_remove = {"last_success_audit", "last_audit", "discovered_serial_number", "ip_addresses", "primary_ip", "agent_version", "agent_installed_time", "remote_office", "last_contact_time", "logged_on_user", "last_boot_time"};
			for (int field = 0; field < field_to_remove.length; field++) {
				if (entityJSON.has(field_to_remove[field])) {
					isFieldsExist = true;
					break;
				}
			}
			if(isFieldsExist) {
				if(componentTypeId != null) {
					DataObject componentTypeDob = AssetUtil.getInstance().getAllComponentTypes();
					// One criteria on COMPONENTTYPEID selects the matching row from both the
					// ResourceType and ResourceCategory tables of the same DataObject.
					Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL);
					String resourceType = componentTypeDob.getRow("ResourceType", c).getString("TYPE");
					String category = componentTypeDob.getRow("ResourceCategory", c).getString("CATEGORY");

					// Only type Asset combined with category IT, compared case-insensitively,
					// counts as IT; for example, Asset with a category other than IT is treated as
					// non-IT.
					if( (!resourceType.equalsIgnoreCase("Asset")) || (!category.equalsIgnoreCase("IT")) ) {
						isITResource = false;
					}
				} else {
					// Without a component type in the JSON, the component id is derived from the
					// resource id before the IT check.
					Long componentId = new DepreciationUtil().getComponentId(resourceId);
					if(!AssetUtil.getInstance().isITResource(componentId)) {
						isITResource = false;

					}
				}
				if (!isITResource) {
					entityJSON.remove("last_success_audit");
					entityJSON.remove("last_audit");
					entityJSON.remove("discovered_serial_number");

					// The audit fields above are removed for every non-IT resource, while the
					// network and agent fields are removed only when a resource id exists.
					if(resourceId != null) {
						entityJSON.remove("ip_addresses");
						entityJSON.remove("primary_ip");
						entityJSON.remove("agent_version");
						entityJSON.remove("agent_installed_time");
						entityJSON.remove("remote_office");
						entityJSON.remove("last_contact_time");
						entityJSON.remove("logged_on_user");
						entityJSON.remove("last_boot_time");
					}
				}
			}
			// isNull is true for both a missing key and JSON null, so is_loaned is true when
			// either loan date carries a value.
			entityJSON.put("is_loaned",!entityJSON.isNull("loan_start")||!entityJSON.isNull("loan_end"));
		} else if(req.operation == EntityOperation.UPDATE){
			List<Long> associatedResources = AssetApiUtil.getImmediateAssociatedResources(resourceId, true);
			entityJSON.put("is_asset_association_possible",(associatedResources.size()== 0)?true:false);
			entityJSON.put("is_loaned",!entityJSON.isNull("loan_start")||!entityJSON.isNull("loan_end"));
		}
		
		//Checks for both Asset and Product depreciation
		if(!entityJSON.isNull("asset_depreciation")) {
			entityJSON.put("depreciation", entityJSON.get("asset_depreciation"));
		} else if(!entityJSON.isNull("product_depreciation")) {
			entityJSON.put("depreciation", entityJSON.get("product_depreciation"));
		} else {
			entityJSON.put("depreciation", JSONObject.NULL);
		}
		
		Long ciTypeId = null;
		Long ciId = null;
		// The CI type and id come from the embedded ci object when present; otherwise the type is
		// looked up by resource id, and ciId is filled later only for single-entity requests.
		if(!entityJSON.isNull("ci")){
			ciTypeId = ((entityJSON.getJSONObject("ci")).getJSONObject("ci_type")).getLong("id");
			ciId = ((entityJSON.getJSONObject("ci")).getLong("id"));
		}
		if(ciTypeId==null){
			ciTypeId = CMDBUtil.getInstance().getCITypeIdForResource(resourceId);
		}

		//remove is_personal for other ci's except smartPhone,Tablet
		if(entityJSON.has("is_personal")) {
			// is_personal is kept only for the Smart Phone and Tablet CI types, resolved by their
			// edited names, and is also kept when no CI type is known.
			Long smartPhoneId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Smart Phone"));
			Long tabletId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Tablet"));
			if(ciTypeId != null) {
				if(!ciTypeId.equals(smartPhoneId) && !ciTypeId.equals(tabletId)) {
					entityJSON.remove("is_personal");
				}
			}
		}

		//remove ci field from response if "CMDBModule" is disabled
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
			entityJSON.remove("ci");
		}
		
		//to show failure reason in Last audit
		if(req.entityId!=null && entityJSON.has("last_audit")) {
			JSONObject last_audit = entityJSON.optJSONObject("last_audit");
			if(last_audit!=null) {
				AssetApiUtil assetUtil =new AssetApiUtil();
				// The error key becomes troubleshoot_href and falls back to ER_DISCOVERY_FAILURE
				// when it is null or blank; the same key later picks the message for a FAILED
				// status.
				String errorString= assetUtil.getErrorMessage(resourceId,true);
				if(errorString==null || "".equals(errorString.trim())) {
					errorString="ER_DISCOVERY_FAILURE";
				}
				entityJSON.getJSONObject("last_audit").put("troubleshoot_href", errorString);
				
				// The message is filled only when it is empty, and the status branch below may
				// still overwrite it.
				if(last_audit.isNull("message") || ( last_audit.get("message")).equals("")) {
					String message = assetUtil.getErrorMessage(resourceId,false);
					entityJSON.getJSONObject("last_audit").put("message",message);
				}
				JSONObject scanMode = last_audit.optJSONObject("scan_mode");
				JSONObject scanType = last_audit.optJSONObject("scan_type");
				// scan_mode and scan_type carry only ids, so a name is added to each through the
				// discovery-type lookup.
				if(scanMode!=null) {
					
					Long id = scanMode.getLong("id");
					String name = assetUtil.getDiscoveryTypeName(id);
					((JSONObject) entityJSON.getJSONObject("last_audit").get("scan_mode")).put("name",name);
					
				}
				if(scanType!=null) {
					Long id = scanType.getLong("id");
					String name = assetUtil.getDiscoveryTypeName(id);
					((JSONObject) entityJSON.getJSONObject("last_audit").get("scan_type")).put("name",name);
				}
				
				// SUCCESS and FAILED set scan_status and replace the message with a localized
				// text; any other status keeps the message as set above.
				if(last_audit.optString("status")!=null && last_audit.optString("status").equals("SUCCESS")) {
					entityJSON.getJSONObject("last_audit").put("scan_status","Scan Success");
					String successMsg=ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.asset.scan.inventory.success");
					entityJSON.getJSONObject("last_audit").put("message",successMsg);
				}
				else if(last_audit.optString("status")!=null && last_audit.optString("status").equals("FAILED")) {
					entityJSON.getJSONObject("last_audit").put("scan_status","Scan Failed");
					String errorMsg=ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorString);
					entityJSON.getJSONObject("last_audit").put("message",errorMsg);
				}
			}
		}
		
		//to show vendor name
		if(req.entityId!=null && entityJSON.has("contracts") && entityJSON.getJSONArray("contracts").length()>0) {
			JSONArray contractArray = entityJSON.getJSONArray("contracts"); 
			for(int i=0;i<contractArray.length();i++) {
				JSONObject contract = (JSONObject) contractArray.get(i);
				if(contract.has("vendor") && !contract.getJSONObject("vendor").isEmpty()) {
					Long vendorID=contract.getJSONObject("vendor").getLong("id");
					String vendorName= AssetApiUtil.getInstance().getVendorName(vendorID);
					((JSONObject) entityJSON.getJSONArray("contracts").get(i)).getJSONObject("vendor").put("name",vendorName);
				}
			}
		}
		
		// On GET, each depreciation's depreciation_type reference is expanded to partial data. The
		// first category expanded, with asset before product, also replaces the depreciation value
		// set earlier. For example, when both exist, depreciation ends up as the expanded asset
		// depreciation.
		if (req.operation == EntityOperation.GET) {
			if (resourceId != null && (!entityJSON.isNull("asset_depreciation") || !entityJSON.isNull("product_depreciation"))) {
				String[] depreciationCategories = {"asset_depreciation","product_depreciation"} ;
				boolean isDepreciationObjectAdded = false;
				for(int ind=0; ind<2;ind++) {
					if(!entityJSON.isNull(depreciationCategories[ind])) {
						JSONObject depObject = entityJSON.getJSONObject(depreciationCategories[ind]);
						if(depObject.has("depreciation_type")) {
							Long depreciationTypeId = depObject.getJSONObject("depreciation_type").getLong("id");
							JSONObject depreciationTypeObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("depreciation_type"), depreciationTypeId);
							depObject.put("depreciation_type", depreciationTypeObj);
							entityJSON.put(depreciationCategories[ind] , depObject);
							
							if(!isDepreciationObjectAdded) {
								isDepreciationObjectAdded = true;
								entityJSON.put("depreciation", depObject);
							}
						}
					}
				}
			}
		}

		/**
		 * The MAC address is returned as a single string concatenated from the
		 * mac addresses of the network adapters, so the field is added to the
		 * response manually
		 */

		if(resourceId != null && entityJSON.has("network_adapters")
			&& entityJSON.getJSONArray("network_adapters").length() > 0) {
			// mac_address is built by concatenating the mac_address values of all network
			// adapters.
			String macAddress = AssetApiUtil.getInstance().getConcatenatedString(entityJSON.getJSONArray("network_adapters"),"mac_address");
			entityJSON.put("mac_address", macAddress);
		}
			
		if(req.operation == EntityOperation.GET && listInfo != null ) {

			List<String> requiredFields = listInfo.getRequiredFields();
			if(requiredFields != null) {
				// Trimming to the requested fields happens here, so the CI attributes, description
				// and image token added below are not trimmed.
				AssetApiUtil.getInstance().removeExtraFields(entityJSON,requiredFields);
			}
		}

		// A null total_cost is shown as a formatted zero when any present purchase, operational or
		// current cost is zero or below; optLong truncates, so a cost of 0.5 counts as 0 here.
		if(entityJSON.has("total_cost") && (entityJSON.opt("total_cost") == JSONObject.NULL) && ((entityJSON.has("purchase_cost") && (entityJSON.optLong("purchase_cost") <= 0)) || (entityJSON.has("operational_cost") && (entityJSON.optLong("operational_cost") <= 0)) || (entityJSON.has("current_cost") && (entityJSON.optLong("current_cost") <= 0)))) {
			entityJSON.put("total_cost", ServiceDeskUtil.getDouble2DecStr(0d));
		}

		if (req.entityId != null) {
			// A blank bean carrying only the CI id is filled with that CI type's attributes. All
			// of its keys except id are then copied over, overwriting same-named keys in the
			// response.
			EntityBeanObject jObj = this.entity.getNewBeanObject();
			if(ciId == null) {
				ciId = CMDBUtil.getInstance().getCIIDForResourceId(resourceId);
			}
			jObj.put("id", ciId);
			CMDBApiUtil.getInstance().getCIAttributesData(jObj, ciTypeId, this.entity);
			// Field conversion applies only in IT helpdesk mode and only to default CI types.
			if ( MDHSettings.getInstance().isITHelpdesk() && CMDBUtil.getInstance().isDefaultCIType(ciTypeId)) {
				CheckFieldConversion(jObj, ciTypeId);
			}
			Iterator iterator = jObj.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (key.equals("id"))
					continue;
				entityJSON.put(key, jObj.get(key));
			}
			if(ciId != null) {
				// When a CI exists, its description replaces any description already in the
				// response.
				entityJSON.put("description", AssetApiUtil.getInstance().getCIDescription(ciId));
			}

		}

		if (entityJSON.optJSONObject("user") != null) {
			// The image token is created only when a user object is present and is keyed by the
			// bean id, not by resourceId.
			Object imageToken = ((DefaultEntityHandler) this.entity.getHandlerInstance()).generateImageToken(this.entity.getName(), entityJSON.getId(), req, false);
			entityJSON.put("key", imageToken);
		}

		appendSiteNameInDepartment(entityJSON);
	}
	/**
	 * Converts the ci_<lowercased table name>_fields object in place. Any exception is printed and
	 * swallowed, so the asset transform continues with the unconverted values.
	 */
	private void CheckFieldConversion(EntityBeanObject jObj,Long ciTypeId){
		try {
			String tableName = CMDBUtil.getCITypeTableName(ciTypeId).toLowerCase();
			JSONObject obj = jObj.getJSONObject("ci_" + tableName + "_fields");
			AssetApiUtil.getInstance().getConvertedResultObj(obj, tableName, ciTypeId);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces department.site with the site's partial data looked up by its id, and does nothing
	 * when the department, the site object or the site id is missing.
	 */
	private void appendSiteNameInDepartment(EntityBeanObject entityJSON) throws Exception {

		if (entityJSON.has("department")) {
			JSONObject department = entityJSON.optJSONObject("department");
			if (department != null && department.has("site")) {
				JSONObject site = department.optJSONObject("site");
				if (site != null && site.has("id")) {
					JSONObject json = getRefEntityPartialData(Entity.getByName("site"), site.optLong("id"));
					department.put("site", json);
				}
			}
		}
	}
}
