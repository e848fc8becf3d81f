/*
 * Handles the admin screens for network discovery configurations: listing the credential choices,
 * editing, saving and deleting networks. execute first checks the edition, the Assets module and
 * the user's admin role, then picks one path by the submitted button or the action parameter.
 * Saves go through handleSave, which builds a DiscoveryConfiguration row plus NetworkCredentials
 * rows and writes them in one user transaction with audit entries. Deletes answer with JSON
 * directly. The other paths forward to a JSP, with the form's fields filled by setAttributesToEdit
 * and the per-device-type credential lists built by setCredentialsAttributes.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.NetworkForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DiscoveryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action behind the network discovery admin pages. It keeps no instance state, and every
 * request is handled only through locals and request attributes.
 */
public class NetworkAction extends Action  {
    
    private static Logger logger = Logger.getLogger(NetworkAction.class.getName());
        
    /**
     * Returns the forward to render, "AuthError" when the caller may not use the page or a save or
     * delete arrives without POST, or null when deleteNetworks has already written a JSON reply.
     * The Save button is tested before Save-and-Scan, which is tested before the action parameter,
     * so only one branch runs per request.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException, Exception {
       	// The whole page is open only when the IT helpdesk setting is on and the Assets module is
       	// enabled; otherwise the else branch at the end forwards to AuthError.
       	if(MDHSettings.getInstance().isITHelpdesk() && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
    	// Under an MSP license either the admin or the site admin permission is enough; otherwise
    	// only the admin permission passes.
    	if(ServiceDeskUtil.isMSPLicense()){ 
    		if(!(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin") || ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDSiteAdmin")))
        		return mapping.findForward("AuthError");
    	}
    	else{
	        if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"SDAdmin"))
	                        return mapping.findForward("AuthError");


    	}
        // Default target. Only the popup cases below switch it to networkPopUpPage.
        String forwardStr = "networkPage";
        String action = request.getParameter("action");
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        logger.log(Level.INFO, "Form passed is : {0}", form);
        // Every failure in this block is logged and turned into a failure message, and the request
        // still forwards to forwardStr rather than to an error page.
        try {
            NetworkForm userForm = (NetworkForm)form;
            String saveButton = userForm.getSaveButton();
            String saveAndScanButton = userForm.getSaveAndScanButton();
            DataObject nwDO;
		    logger.log(Level.INFO, "saveButton : {0}",saveAndScanButton);

            // Save: under MSP, editing an existing network (addNew is "false") first has its
            // network id checked against the user's account mapping, and then non-POST requests
            // are refused before anything is written.
            if (saveButton != null){
            	if(ServiceDeskUtil.isMSPLicense()){
                	if(action.equalsIgnoreCase("save") && request.getParameter("addNew").equals("false")){
                		Long networkId = Long.valueOf(request.getParameter("networkId"));

                		MSPFactory.getMSPAssetUtil().checkAccountMappedToUser(networkId);
                	}              	
	            }
                if(!"POST".equals(request.getMethod())){
                      return mapping.findForward("AuthError");
                }
		        handleSave(userForm,  request);
                // For a popup save the page is told to close itself and is given back the parent
                // element it should update.
                if(request.getParameter("popup") !=null){
			    forwardStr = "networkPopUpPage";
                            request.setAttribute("closePopup",  "true");
			    request.setAttribute("parentElement1", request.getParameter("parentElement1"));
			    logger.log(Level.INFO, "parentElement1 : {0}", request.getParameter("parentElement1"));
                }
            } 
            else if (saveAndScanButton != null){
     		    // Save-and-scan saves through the same handleSave, then reads the stored row back
     		    // to give the scan its id and a display label.
     		    nwDO = handleSave(userForm,request);
                    request.setAttribute("ScanNow", "true");
                    request.setAttribute("mode", "network");
  	            Long netID = (Long)nwDO.getFirstValue("DiscoveryConfiguration", "NETWORKID");
                    String name = (String)nwDO.getFirstValue("DiscoveryConfiguration", "NETWORKADDRESS");
                    Boolean isRange = (Boolean)nwDO.getFirstValue("DiscoveryConfiguration", "ISRANGESCAN");
                    if(isRange){
                        name = (String)nwDO.getFirstValue("DiscoveryConfiguration", "FROMIPADDRESS") + "-" + (String)nwDO.getFirstValue("DiscoveryConfiguration", "TOIPADDRESS");
                   }
                    request.setAttribute("name",name);
		    request.setAttribute("ID", netID+"");
               	 
            }          
            else if(action!=null){
            	// Under MSP, edit and delete both need the network to belong to an account mapped
            	// to the user before going on.
            	if(ServiceDeskUtil.isMSPLicense() && (action.equalsIgnoreCase("edit") || action.equalsIgnoreCase("delete"))){
            		Long networkId = Long.valueOf(request.getParameter("networkId"));
            		MSPFactory.getMSPAssetUtil().checkAccountMappedToUser(networkId);

            	}
                if("delete".equalsIgnoreCase(action))
                {
                    if(!"POST".equals(request.getMethod())){
                        return mapping.findForward("AuthError");
                    }
                    // deleteNetworks writes its own JSON response and closes the writer, so null
                    // is returned to stop Struts from forwarding.
                    deleteNetworks(request,response);
                    return null;
                }else if("edit".equalsIgnoreCase(action)){
                    request.setAttribute("editMode", "true");
                    // Edit mode loads the stored addresses split into octets for the form; the
                    // credential lists come from the shared call below.
                    setAttributesToEdit(request); 
                }else if("addNew".equalsIgnoreCase(action)){
                    
                    request.setAttribute("addNew", "true");

                    // A popup add form remembers the caller's "element" parameter as
                    // parentElement1, so a later popup save can return it.
                    if(request.getParameter("popup") != null){
                        forwardStr = "networkPopUpPage";
                        request.setAttribute("popup",  "true");
                        request.setAttribute("parentElement1", request.getParameter("element"));
                    }

                }
            }
            // Runs on every path that reaches it (plain view, edit, add and after a save), so the
            // JSP always gets the device-type credential lists. The delete return and exceptions
            // skip it.
            setCredentialsAttributes(request);
           
        } catch (Exception e) {
            logger.log(Level.INFO, "Debug : ", e);
            ServiceDeskUtil.addFailureMessage(request, "Exception while processing the request", true);
        }
        return mapping.findForward(forwardStr);
		}
		else{
			return mapping.findForward("AuthError");
		}
		}
    
    /**
     * Inserts a new network, or updates one when the networkId parameter is present and not the
     * literal "null", and returns the stored DataObject. addBuf gathers a text summary of the
     * values, used for the system log on success and on failure.
     */
    private DataObject handleSave(NetworkForm df, HttpServletRequest request) throws Exception{
        logger.log(Level.INFO, "Network to be added. {0}" , df);
        String nwIdStr = request.getParameter("networkId");
        Long nwId = null;
        boolean isAdd = true;
        DataObject dObject = null;
        Row row = null;
        if(nwIdStr !=null && !"null".equals(nwIdStr)){
            nwId = Long.parseLong(nwIdStr);
            isAdd = false;
            dObject = AssetUtil.getInstance().getNetworkInfo(nwId);
            // Works on a clone, so the object returned by getNetworkInfo is not changed while it
            // is edited.
            dObject = (DataObject)dObject.clone();
            row = dObject.getRow("DiscoveryConfiguration");
        }else{
            dObject = ResourcesUtil.getInstance().constructDataObject();
            row = new  Row("DiscoveryConfiguration");
        }
        StringBuffer addBuf = new StringBuffer();
        
        Boolean isRange = new Boolean(df.getSpecifyRange());
        row.set("ISRANGESCAN", isRange);
        addBuf.append("IsRangeScan:"+isRange+", ");

        String isAgentModeStr = df.getIsAgentMode();
        // A missing value, or anything other than "true" in any case, stores FALSE.
        Boolean isAgentMode = (isAgentModeStr != null && "true".equalsIgnoreCase(isAgentModeStr)) ? Boolean.TRUE : Boolean.FALSE;
        row.set("WINDOWSAGENTSCAN", isAgentMode);
        addBuf.append("Scan Using Agent :"+isAgentMode+", ");
        
        String network = "", fromAddress = "", toAddress = "";
        if(isRange){
            fromAddress = df.getFromAddress();
            toAddress = df.getToAddress();

            String[] addressSplit = fromAddress.split("\\.");
            network = network + addressSplit[0] + ".";
            network = network + addressSplit[1] + ".";
            network = network + addressSplit[2] + ".";
            network = network + "0";
            request.setAttribute("name",  fromAddress+"-"+toAddress);

        }else{
            network = df.getName();
            request.setAttribute("name",  network);
            String[] addressSplit = network.split("\\.");
            fromAddress = fromAddress + addressSplit[0] + ".";
            fromAddress = fromAddress + addressSplit[1] + ".";
            fromAddress = fromAddress + addressSplit[2] + ".";
            
            toAddress = toAddress + fromAddress;
            
            fromAddress = fromAddress + "1";
            toAddress = toAddress + "255";
        }
        addBuf.append("FromAddress:"+fromAddress+", TOAddress"+toAddress+", ");

        row.set("NETWORKADDRESS", network);
        row.set("FROMIPADDRESS", fromAddress);
        row.set("TOIPADDRESS", toAddress);
        row.set("DESCRIPTION",df.getDescription());
        addBuf.append("Description:"+df.getDescription()+",");
        // The new row is added to the object and the existing one is updated in place. The system
        // log entry differs only in its last argument for add and for update.
        if (isAdd) {
            dObject.addRow(row);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Network Scan", addBuf.toString(),"",2,1);
        }
		else {
			dObject.updateRow(row);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Network Scan", addBuf.toString(),"",2,2);
		}
        // One NetworkCredentials row is made for each credential chosen per device type, read from
        // request parameters named "credential_" plus the device type id.
        DataObject devTypeDO=DiscoveryUtil.getInstance().getDeviceTypeDO();
        if(!devTypeDO.isEmpty() && devTypeDO.containsTable("DeviceTypes")){
            Iterator devTypeItr = devTypeDO.getRows("DeviceTypes");
            while(devTypeItr.hasNext()){
                Row devTypeRow = (Row)devTypeItr.next();
                // A device type whose name is exactly "Windows,Linux,Mac", in any case, gets no
                // credential rows from this form.
                if("Windows,Linux,Mac".equalsIgnoreCase((String)devTypeRow.get("DEVICETYPE"))){
			continue;
		}
                Long devTypeId = (Long)devTypeRow.get("DEVICETYPEID");
                String[] cred = request.getParameterValues("credential_"+devTypeId);
                int credCount=cred.length;
                int credItr = 0;
                for(credItr=0;credItr<credCount;credItr++){
                    // "-1" entries and null entries mean no credential was picked and are skipped.
                    if(cred[credItr] == null || "-1".equals(cred[credItr])){
                        continue;
                    }
                    Row nwCredRow = new Row("NetworkCredentials");
                    // Each credential row takes the same NETWORKID value held by the configuration
                    // row built above.
                    nwCredRow.set("NETWORKID" ,  row.get("NETWORKID"));
                    nwCredRow.set("DEVICETYPEID" ,  devTypeId);
                    nwCredRow.set("CREDENTIALID" ,  Long.valueOf(Long.parseLong(cred[credItr])));
                    dObject.addRow(nwCredRow);
                }
            }
        }   
        // Both the write and the audit history run in one user transaction. Any failure rolls
        // back, logs the summary as an error and rethrows, so execute shows its failure message.
        try{
	    ResourcesUtil.getInstance().getUserTransaction().begin();
             if(nwId != null){
                 // The stored configuration and credential mappings are read before the write, so
                 // they can be compared with the result for the audit trail.
                 DataObject dObjOld=ResourcesUtil.getInstance().get("DiscoveryConfiguration", new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), nwId, QueryConstants.EQUAL));
                 DataObject credentialsDo=ResourcesUtil.getInstance().get("NetworkCredentials", new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"), nwId, QueryConstants.EQUAL));
                 // The existing credential mappings are deleted first, so that after the update
                 // the network has only the credential rows built from this request.
                 ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"), nwId, QueryConstants.EQUAL));
                 dObject = ResourcesUtil.getInstance().update(dObject);
                 List<FieldDiff> fieldDiffs = new ArrayList<>();
                 Entity entity = Entity.getByName("network");
                 DataObject dObjnew=dObject.getDataObject("DiscoveryConfiguration",new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), nwId, QueryConstants.EQUAL));
                 // The diff is taken in both directions, so rows that are only added or only
                 // removed also count as a change. The entity handler then turns the change into
                 // field-level audit entries.
                 if(!dObjOld.diff(dObjnew).isEmpty() ||
					 !dObjnew.diff(dObjOld).isEmpty()){
	                 DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
				 List<FieldDiff> historyDiffValues=defaultEntityHandler.getFieldDifference(dObjOld, dObjnew);
				for(FieldDiff diff : historyDiffValues)
	                     {
	                        fieldDiffs.add(diff);
	    
	                         }
				}
		 // Any change in the credential mappings, in either direction, is recorded as one
		 // "credentials" entry with the value "Updated" instead of one entry per row.
		 DataObject credentialNewDO=dObject.getDataObject("NetworkCredentials", new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"), nwId, QueryConstants.EQUAL));
		 if(!credentialsDo.diff(credentialNewDO).isEmpty() || 
				 !credentialNewDO.diff(credentialsDo).isEmpty())
                 {
                 	FieldDiff diff=new FieldDiff("credentials",null,"Updated");
                     fieldDiffs.add(diff);
                 }
                  // An edit writes audit history only when at least one field or the credentials
                  // changed.
                  if(!fieldDiffs.isEmpty())
                  {


        	      HashMap<String,Object> paraMap = new HashMap<String, Object>();
                      paraMap.put("module", "network");
                      paraMap.put("operation", "edit");
                      paraMap.put("entityId", nwId);
                      AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null,
                                                                             paraMap);
                 }
             }else{
                 // An add always writes an audit entry, with the new id and its network address as
                 // the current value.
                 dObject = ResourcesUtil.getInstance().add(dObject);
                     HashMap<String,Object> paraMap = new HashMap<String, Object>();
                     paraMap.put("module", "network");
                     paraMap.put("operation", "add");
                     paraMap.put("entityId", row.getLong("NETWORKID"));
                     paraMap.put("currentValue", row.getString("NETWORKADDRESS"));
                     AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dObject, null,
                                                                          paraMap);
             }
             ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch(Exception e){
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            if(isAdd)
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Network Scan","Error while adding new Network - Network Details"+addBuf.toString(),"",1,1);
			}
            else
				{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Network Scan","Error while updating the Network - Network Details"+addBuf.toString(),"",1,2);
				}
             throw e;
        }
        // The id is read from the object returned by add or update, so it is taken after the
        // write, and the page gets it as networkId.
        Long networkId = (Long)dObject.getFirstValue("DiscoveryConfiguration", "NETWORKID");
        request.setAttribute("networkId", networkId);
        return dObject;
    }
    
    /**
     * Deletes every network whose id appears among the networkId parameters and replies with JSON:
     * STATUS SUCCESS, or FAILED with the exception message. Errors are not rethrown, so the client
     * always gets a JSON reply.
     */
    private void deleteNetworks(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "DEBUG : delete networks");
        JSONObject jsonObj = new JSONObject();
        PrintWriter pout = response.getWriter();
        try{
		    String[] nwIds = request.getParameterValues("networkId");
			Criteria c = new Criteria(Column.getColumn("DiscoveryConfiguration", "NETWORKID"), nwIds, QueryConstants.IN);
			// The rows are fetched before deleting, because the audit entries below need each
			// network's id and address after the rows are gone.
			DataObject dObj = ResourcesUtil.getInstance().get("DiscoveryConfiguration", c);
		   if(nwIds != null){
             int nwIdCount = nwIds.length;
             // The string ids are parsed into Longs for AssetUtil.deleteNetworks. Any id that is
             // not a number throws and gives a FAILED reply.
             if(nwIdCount > 0){
                 ArrayList nwList = new ArrayList(nwIdCount);
                 int nwItr = 0;
                 for(nwItr = 0; nwItr < nwIdCount; nwItr++){
                    nwList.add(Long.valueOf(Long.parseLong(nwIds[nwItr])));
                 }
                 
                 AssetUtil.getInstance().deleteNetworks(nwList);
             }
         }
		 jsonObj.put("STATUS", "SUCCESS");
		 // Each deleted network gets its own delete audit entry, with its address as the previous
		 // value and a one-row DataObject holding the old row.
		 Iterator it = dObj.getRows("DiscoveryConfiguration", c);
         while(it.hasNext())
		   {
		      Row row =(Row)it.next();
		      HashMap<String,Object> paraMap = new HashMap<String, Object>();
              paraMap.put("module", "network");
              paraMap.put("operation", "delete");
              paraMap.put("entityId", row.getLong("NETWORKID"));
              paraMap.put("previousValue", row.getString("NETWORKADDRESS") );
			  DataObject dObj1=ResourcesUtil.getInstance().constructDataObject();
			  dObj1.addRow(row);
              AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj1, paraMap);
		   }
		} catch(Exception e){
            e.printStackTrace();
            jsonObj.put("STATUS", "FAILED");
            jsonObj.put("MESSAGE", e.getMessage());
        }
        // The JSON is printed even after a failure, and the writer is closed, so the response is
        // complete here.
        pout.print(jsonObj.toString());
        pout.close();
    }

    /**
     * Puts the stored network into the nwDetails attribute as single octets for the edit form. An
     * empty map is still set when the network is not found, and nothing is set when networkId is
     * missing.
     */
    private void setAttributesToEdit(HttpServletRequest request) throws Exception {
        String nwId = request.getParameter("networkId");
        if(nwId != null){
            HashMap nwDetailsMap = new HashMap();
            DataObject dObject = AssetUtil.getInstance().getNetworkInfo(new Long(nwId));
            if(!dObject.isEmpty() && dObject.containsTable("DiscoveryConfiguration")){
                Row row = dObject.getRow("DiscoveryConfiguration");
                
                // For a range the start and end addresses are split into FromAddressA-D and
                // ToAddressA-D; otherwise the network address goes into NameA-D.
                boolean isRangeScan = (Boolean)row.get("ISRANGESCAN");
                
                if(isRangeScan){
                    String fromAddress = (String)row.get("FROMIPADDRESS");
                    String toAddress = (String)row.get("TOIPADDRESS");

                    // Blank values, "-" and addresses without exactly four dot-separated parts
                    // leave those keys out, so the form fields stay empty.
                    if(fromAddress != null && !"".equals(fromAddress.trim()) && !"-".equals(fromAddress.trim())){
                        String[] addressSplit = fromAddress.split("\\.");
                        if(addressSplit.length == 4){
                            nwDetailsMap.put("FromAddressA", addressSplit[0]);
                            nwDetailsMap.put("FromAddressB", addressSplit[1]);
                            nwDetailsMap.put("FromAddressC", addressSplit[2]);
                            nwDetailsMap.put("FromAddressD", addressSplit[3]);
                        }
                    }
                    if(toAddress != null && !"".equals(toAddress.trim()) && !"-".equals(toAddress.trim())){
                        String[] addressSplit = toAddress.split("\\.");
                        if(addressSplit.length == 4){
                            nwDetailsMap.put("ToAddressA", addressSplit[0]);
                            nwDetailsMap.put("ToAddressB", addressSplit[1]);
                            nwDetailsMap.put("ToAddressC", addressSplit[2]);
                            nwDetailsMap.put("ToAddressD", addressSplit[3]);
                        }
                    }
                }else{
                    String name = (String)row.get("NETWORKADDRESS");
                    if(name != null && !"".equals(name.trim()) && !"-".equals(name.trim())){
                        String[] addressSplit = name.split("\\.");
                        if(addressSplit.length == 4){
                            nwDetailsMap.put("NameA", addressSplit[0]);
                            nwDetailsMap.put("NameB", addressSplit[1]);
                            nwDetailsMap.put("NameC", addressSplit[2]);
                            nwDetailsMap.put("NameD", addressSplit[3]);
                        }
                    }
                }
                boolean isAgentMode = (Boolean)row.get("WINDOWSAGENTSCAN");
                nwDetailsMap.put("IsRangeScan", isRangeScan);
                nwDetailsMap.put("IsAgentMode", isAgentMode);
                nwDetailsMap.put("Description", (String)row.get("DESCRIPTION"));
            }
            request.setAttribute("nwDetails",nwDetailsMap);
        }
    }

    /**
     * Builds the DeviceTypeCred attribute: one map per device type, holding the credentials that
     * can be picked for it and the ids already assigned to the current network. The JSP uses it to
     * fill and preselect the credential fields read back by handleSave.
     */
    private void setCredentialsAttributes(HttpServletRequest request) throws Exception {
        String nwId = request.getParameter("networkId");
        DataObject devTypeDO = DiscoveryUtil.getInstance().getDeviceTypeDO();
        // All credentials are loaded once, left-joined to their discovery protocol and any
        // SSH/Telnet detail and sorted by name, then filtered in memory for each device type
        // below.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Credentials"));
        Join crJoinDT = new Join("Credentials", "DiscoveryProtocols",new String[] { "PROTOCOLID" }, new String[] { "PROTOCOLID" }, Join.LEFT_JOIN);
        sq.addJoin(crJoinDT);
        Join crJoinsshCred = new Join("Credentials", "SshTelnetCredentials",new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, Join.LEFT_JOIN);
        sq.addJoin(crJoinsshCred);
        sq.addSelectColumn(Column.getColumn("DiscoveryProtocols", "*"));
        sq.addSelectColumn(Column.getColumn("Credentials", "*"));
        sq.addSelectColumn(Column.getColumn("SshTelnetCredentials", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("Credentials","NAME"), true));
        logger.log(Level.INFO, "DEBUG : query - {0}",RelationalAPI.getInstance().getSelectSQL(sq));
               
        DataObject credDO = DataAccessUtil.getInstance().get(sq);
        DataObject nwCredDO = null;
        // The network's current mappings are loaded only for an existing network; with no
        // networkId, or the literal "null", no credentials are preselected.
        if(nwId != null && !"null".equals(nwId)){
            SelectQuery nwCresq = new SelectQueryImpl(Table.getTable("NetworkCredentials"));
            nwCresq.setCriteria(new Criteria(Column.getColumn("NetworkCredentials", "NETWORKID"), Long.valueOf(Long.parseLong(nwId)), QueryConstants.EQUAL));
            nwCresq.addSelectColumn(Column.getColumn("NetworkCredentials", "*"));
            nwCredDO = DataAccessUtil.getInstance().get(nwCresq);
        }
        Iterator devTypeRows = devTypeDO.getRows("DeviceTypes");
        ArrayList resList = new ArrayList();
        while(devTypeRows.hasNext()){
            HashMap devCredMap = new HashMap();
            Row devTypeRow = (Row)devTypeRows.next();
            Long devTypeId = (Long)devTypeRow.get("DEVICETYPEID");
            String devType = (String)devTypeRow.get("DEVICETYPE");
            boolean isSNMPDevices = false;
            // Device types whose names contain "Switch" or "Router" are marked, so telnet
            // credentials can be left off their lists.
            if(devType.indexOf("Switch") != -1 || devType.indexOf("Router") != -1){
                isSNMPDevices = true;
            }
            // The join is passed so that rows can be filtered on the DiscoveryProtocols device
            // type while Credentials rows are returned.
            Iterator credRows = credDO.getRows("Credentials", new Criteria(Column.getColumn("DiscoveryProtocols", "DEVICETYPEID"), devTypeId, QueryConstants.EQUAL), crJoinDT);
            logger.log(Level.INFO, "DEBUG : credRows{0}",credRows);
            HashMap credListMap = new HashMap();
            ArrayList credList = new ArrayList(); 
            ArrayList nwCredList = new ArrayList();
            while(credRows.hasNext()){
                // A new map is made for each credential, otherwise every list entry would be the
                // same map holding only the last credential.
                credListMap = new HashMap();
                Row credRow = (Row)credRows.next();
                Long credId = (Long)credRow.get("CREDENTIALID");
                if(isSNMPDevices){
                    // A credential with no SSH/Telnet row yields null here and stays in the list;
                    // only ones marked as telnet are skipped.
                    Boolean isTelnet = (Boolean)credDO.getValue("SshTelnetCredentials", "ISTELNET", new Criteria(Column.getColumn("SshTelnetCredentials","CREDENTIALID"), credId, QueryConstants.EQUAL));
                    if(isTelnet != null && isTelnet){
                        continue;
                    }
                }
                String credName = (String)credRow.get("NAME");
                credListMap.put("CREDENTIALID", credId);
                credListMap.put("CREDENTIALNAME",credName);
                credList.add(credListMap);
            }
            // The credential ids already mapped to this network for this device type go into
            // NETWORKCREDENTIALS for preselection.
            if(nwCredDO != null){
                Iterator nwCredRows = nwCredDO.getRows("NetworkCredentials", new Criteria(Column.getColumn("NetworkCredentials", "DEVICETYPEID"), devTypeId, QueryConstants.EQUAL));
                while(nwCredRows.hasNext()){
                    Row nwCredRow = (Row)nwCredRows.next();
                    Long credId = (Long)nwCredRow.get("CREDENTIALID");
                    nwCredList.add(credId);
                }
            }
            
            devCredMap.put("DEVICETYPEID", devTypeId);
            devCredMap.put("DEVICETYPE", devType);
            devCredMap.put("CREDENTIALSLIST", credList);
            devCredMap.put("NETWORKCREDENTIALS", nwCredList);
            resList.add(devCredMap);
        }
        logger.log(Level.INFO, "DEBUG : resList - {0}",resList);
        request.setAttribute("DeviceTypeCred", resList);
    }
        
}
