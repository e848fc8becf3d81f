package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.discovery.NetworkEntitiesAuditUtil;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.DistributedScanLoggerAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports scan data exported by remote servers. The data is read from a scandata directory named
 * after the export time.
 */
public class ExportImportUtil {
    private static Logger logger;
    private ResourcesUtil persistenceRemote;

    /**
    * This method imports the vm relationships of all ws
    */
    public int importVMRelationships(File file,Long cTime,Long siteId,Long regionId) throws Exception{
        // The pattern keeps milliseconds, so exports made in different milliseconds get different
        // directories. The file argument is not read here; the directory is rebuilt from cTime.
        String dateTime =  DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() +"exportimport";
        String directory= exportDir + File.separator + "scandata_" + dateTime;
        int failedImportVMRelationshipsCount=0;
        String vmInfoFilePath = directory +File.separator + "scandata_vmrelationships.xml";
        File vmFile = new File(vmInfoFilePath);
        if (vmFile.exists()) {
            DataObject vmDO = Xml2DoConverter.transform(vmInfoFilePath);
            if(vmDO.containsTable("CIRelationships")){
                Iterator systemInfoRows = vmDO.getRows("SystemInfo");
                while (systemInfoRows.hasNext()){
                    String resourceName=null;
                    List resourceVMSList=new ArrayList();
                    // Each host is handled on its own, so one failure is counted and logged and
                    // the loop goes on. resourceName is declared outside the try so the log can
                    // name the host; it is null if the failure happens before it is read.
                    try{
                        Row systemInfoRow = (Row) systemInfoRows.next();
                        Object workstationId = systemInfoRow.get("WORKSTATIONID");
                        Criteria siCriteria = new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, 0);
                        Row resourceRow = vmDO.getRow("Resources", siCriteria);
                        Long ciId = (Long)resourceRow.get("CIID");
                        resourceName = (String)resourceRow.get("RESOURCENAME");
                        Criteria criteria=new Criteria(Column.getColumn("CIRelationships","CIID"),ciId,0);
                        Iterator ciRelRows = vmDO.getRows("CIRelationships",criteria);
                        while(ciRelRows.hasNext()){
                            Row ciRelRow=(Row)ciRelRows.next();
                            Long ciId2 = (Long)ciRelRow.get("CIID2");
                            Criteria criteria1=new Criteria(Column.getColumn("Resources","CIID"),ciId2,0);
                            Row resourceRow_VM = vmDO.getRow("Resources", criteria1);
                            String resourceName_VM = (String)resourceRow_VM.get("RESOURCENAME");
                            resourceVMSList.add(resourceName_VM);
                        }
                        // A host without relationship rows is still passed on, with an empty list.
                        addVMRelationships(resourceName,resourceVMSList);
                    }catch(Exception e){
                        failedImportVMRelationshipsCount=failedImportVMRelationshipsCount+1;
                        DistributedScanLoggerAction.importLog("VMRelationships with HostName : " + resourceName
                    		                          + " VmNames : " + resourceVMSList, e);
                    }
                }
            }
        }
        // This is the number of hosts that failed. It is 0 when the file is missing or has no
        // CIRelationships table.
        return failedImportVMRelationshipsCount;
    }

    /**
   * This method adds the VM relationship for the specified workstation
   */
    private void addVMRelationships(String hostName, List vmNames) throws Exception{ 
        logger.log(Level.INFO, " hostName " + hostName + " vmNames " + vmNames);
        AddRelationshipForWSForm relForm = new AddRelationshipForWSForm();
        List hostList = new ArrayList();	  
        hostList.add(hostName);	  
        List hostCIIDList = CMDBUtil.getInstance().getCIIDForResources(hostList);	  
        List vmCIIDList = CMDBUtil.getInstance().getCIIDForResources(vmNames);	  
        Long hostCIID=null;	  
        logger.log(Level.INFO, "hostCIIDList " + hostCIIDList + " vmCIIDList " + vmCIIDList);	  
        // The host CI id goes into the form only when the host resolves, and the VM ids only when
        // at least one VM resolves.
        if(hostCIIDList!=null && hostCIIDList.size()>0){	  
            hostCIID=(Long)hostCIIDList.get(0);	  
            relForm.setciId(hostCIID.toString());	  
            if(vmCIIDList!=null && vmCIIDList.size()>0){	  
                // The form takes the CI ids as strings, so for example 12 and 15 become "12" and
                // "15".
                String[] vmCIIDs = new String[vmCIIDList.size()];	  
                for(int i = 0; i < vmCIIDList.size(); i++){	  
                    vmCIIDs[i] = ((Long)vmCIIDList.get(i)).toString();	  
                }	  
                logger.log(Level.INFO, "vmCIIDs " + vmCIIDs);	  
                relForm.setCheckbox(vmCIIDs);	  
            }	  
        }	  
        relForm.setRelationshipText("VMHOST_VMS_SCAN");	  
        relForm.setRelationshipTypeId(CMDBUtil.getInstance().getInternalRelTypeId("Virtualizes").toString());	  
        CMDBUtil.getInstance().addRelationshipForCI(relForm);	  

        // The VMInfo rows are updated only after the relationship has been added, and each VM
        // workstation gets the host's resource id as its HOSTID.
        Long hostId = CMDBUtil.getInstance().getResourceID(hostCIID);	  
        // The cast throws ClassCastException unless the list returned above is an ArrayList.
        Vector vmIds=CMDBUtil.getInstance().getResourceIDVec((ArrayList)vmCIIDList);	  
        UpdateQuery uq=new UpdateQueryImpl("VMInfo");
        uq.setUpdateColumn("HOSTID",hostId);
        uq.setCriteria(new Criteria(Column.getColumn("VMInfo","WORKSTATIONID"),vmIds.toArray(),8));
        persistenceRemote.update(uq);	  
    }

    /**
     * This method imports the Network Devices from the specified file.
     */
    public int importNetworkDevices(File file, Long cTime,Long siteId,Long regionId) throws Exception{
        logger.log(Level.INFO, "Starting to import Network Devices" ); 
        String dateTime = DateTime.longdateToString(cTime,"yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() +"exportimport";
        String directory= exportDir + File.separator + "scandata_" + dateTime;
        int failedImportNetworkDevicesCount=0;
                 
        long time=System.currentTimeMillis();
        // The files are listed from the given directory but read by name from the scandata
        // directory built from cTime, so each matching file must exist in both. listFiles returns
        // null when the file is not a readable directory, and the loop then throws.
        File[] files=file.listFiles();
        for(int i=0;i<files.length;i++){
            File completefile=files[i];
            String newFileName=completefile.getName();
            // Only files whose names contain "_networkdevices_" are imported.
            if(newFileName.indexOf("_networkdevices_")!=-1){
                String filePath=directory + File.separator+ newFileName;
                logger.log(Level.INFO, "Starting to parse XML " + filePath );
                // This must run before the transform below, because it rewrites the file in place
                // so that its table and attribute names match the central server's before the file
                // is parsed into a DataObject.
                manipulateAttributeNames(filePath);
                DataObject scannedDO = Xml2DoConverter.transform(filePath);
                // Only the first CIType row is used. A file without one is skipped and is not
                // counted as failed.
                if(scannedDO.containsTable("CIType")){
                    Row ciTypeRow=scannedDO.getFirstRow("CIType");
                    Object ciTypeId = ciTypeRow.get("TYPEID");
                    String ciTypeName = (String)ciTypeRow.get("TYPENAME");
                    Boolean isDefault = (Boolean)ciTypeRow.get("ISDEFAULT");
                    // A type is hidden only when the central server knows it and its ISVISIBLE is
                    // false. A type the central server does not know is treated as visible.
                    Boolean isCITypehidden=false;
                    DataObject ciTypeDO = CMDBUtil.getInstance().getDefaultCITypes();
                    Row centralCITypeRow=ciTypeDO.getRow("CIType", new Criteria(Column.getColumn("InternalCIType","TYPEID"), ciTypeId, 0));
                    if(centralCITypeRow!=null){
                        isCITypehidden=!(Boolean)centralCITypeRow.get("ISVISIBLE");
                    }
                    // Every CI of a hidden type counts as one failure and is logged with a
                    // localized message; none of them is imported.
                    if(isCITypehidden){
                        if(scannedDO.containsTable("CI")){
                            Iterator itr=scannedDO.getRows("CI", new Criteria(Column.getColumn("CI","CITYPEID"),ciTypeId,0));
                            while(itr.hasNext()){
                                Row ci = (Row)itr.next();
                                if(ci!=null){
                                    failedImportNetworkDevicesCount=failedImportNetworkDevicesCount+1;
                                    Object[] citypename = {centralCITypeRow.get("TYPENAME")};
                                    String err = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.scan.producttypehidden.localized.message",citypename);
                                    ServiceDeskException se = new ServiceDeskException(err);
                                    DistributedScanLoggerAction.importLog(ciTypeName + " : " + ci.get("CINAME"), se);
                                }
                            }
                        }
                    }else{
                        // Default types are resolved through their edited name and others through
                        // their own name. ISDEFAULT must be present, since unboxing a null Boolean
                        // throws.
                        Long ciTyId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType(ciTypeName));
                        if(!isDefault){
                            ciTyId = CMDBUtil.getInstance().getCITypeId(ciTypeName);
                        }
                        String baseTableName = CMDBUtil.getInstance().getCITypeTableName(ciTyId);
                        Long mapTo=CMDBUtil.getInstance().getComponentTypeIdForCITypeId(ciTyId);
                        // All mapping rows are loaded once per file and filtered in memory by
                        // component type.
                        DataObject productTypeSnmpMappingDO  = DataAccessUtil.getInstance().get("ProductTypeToSnmpMapping",(Criteria)null);
                       List<String> tableNames = new ArrayList<String>();
                        // Without a component type, only the base table, resource and network rows
                        // are copied.
                        if(mapTo != null){
                           Criteria snmpMappingCriteria  = new Criteria((Column.getColumn("ProductTypeToSnmpMapping", "COMPONENTTYPEID")),mapTo, 0);
                           Iterator snmpMappingRows = productTypeSnmpMappingDO.getRows("ProductTypeToSnmpMapping",snmpMappingCriteria);
                            while(snmpMappingRows.hasNext()){
                                Row snmpMappingRow = (Row)snmpMappingRows.next();
                                String tableName = (String)snmpMappingRow.get("TABLENAME");
                                tableNames.add(tableName);
                            }
                        }
                        if(scannedDO.containsTable(baseTableName)){
                            Iterator baseTableRows=scannedDO.getRows(baseTableName);
                            while(baseTableRows.hasNext()){
                                String deviceName=null;
                                try{
                                    // Each device gets its own DataObject, so a failure touches
                                    // only that device.
                                    DataObject networkDeviceDO= DataAccessUtil.getInstance().constructDataObject();
                                    Row baseTableRow=(Row)baseTableRows.next();
                                    Long ciId= (Long)baseTableRow.get("CIID");
                                    // Copied rows lose their id columns, and child rows are
                                    // relinked to the CIID of this new row rather than the scanned
                                    // ciId.
                                    Row baseTableNewRow = getNewRow(baseTableRow);
                                    networkDeviceDO.addRow(baseTableNewRow);

                                    if(tableNames.size() > 0){
                                        for(int j = 0; j < tableNames.size(); j++){
                                            String tableName=tableNames.get(j);
                                            Criteria criteria = new Criteria(Column.getColumn(tableName, "CIID"), ciId, 0);
                                            Iterator rows = scannedDO.getRows(tableName, criteria);
                                            while(rows.hasNext()){
                                                Row row = (Row)rows.next();
                                                Row newRow = getNewRow(row);
                                                newRow.set("CIID", baseTableNewRow.get("CIID"));
                                                networkDeviceDO.addRow(newRow);
                                            }
                                        }
                                    }

                                    logger.log(Level.INFO, "networkDeviceDO " + networkDeviceDO);
                                    Criteria resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"), ciId, 0);
                                    String model = null;
                                    Row resourceRow = scannedDO.getRow("Resources",resourceCriteria);
                                    Row newResourceRow = null;
                                    // When no resource row carries this CIID directly, the
                                    // UVHValues row whose pattern is "CI:ciid:" plus the id gives
                                    // the value to search by. For example, ciId 42 gives the
                                    // pattern CI:ciid:42. A missing UVHValues row throws, and that
                                    // device is counted as failed.
                                    if(resourceRow == null){
                                        Criteria uvhValuesCriteria = new Criteria(Column.getColumn("UVHValues", "PATTERN"), "CI:ciid:"+ciId.toString(), 0);
                                        Row uvhValuesRow = scannedDO.getRow("UVHValues",uvhValuesCriteria);
                                        Object genValues = uvhValuesRow.get("GENVALUES");
                                        resourceCriteria = new Criteria(Column.getColumn("Resources", "CIID"), genValues, 0);
                                        resourceRow = scannedDO.getRow("Resources",resourceCriteria);
                                    }
                                    if(resourceRow != null){
                                        newResourceRow = getNewRow(resourceRow);
                                        newResourceRow.set("CIID", baseTableNewRow.get("CIID"));
                                    }
                                    logger.log(Level.INFO, "Resource Row " + resourceRow + " newResourceRow " + newResourceRow);
                                    // The device name and model are set only when a resource row
                                    // is found. Otherwise a null name is passed to the check
                                    // below.
                                    if(resourceRow != null){
                                        networkDeviceDO.addRow(newResourceRow);
                                        deviceName = (String)resourceRow.get("RESOURCENAME");
                                        Object componentId = resourceRow.get("COMPONENTID");
                                        logger.log(Level.INFO, "deviceName " + deviceName + " componentId " + componentId);
                                        Criteria componentCriteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
                                        Row componentRow = scannedDO.getRow("ComponentDefinition", componentCriteria);
                                        model = (String)componentRow.get("COMPONENTNAME");
                                        logger.log(Level.INFO, "componentRow " + componentRow + " model " + model);
                                    }
                                    if(resourceRow != null && scannedDO.containsTable("NetworkInfo")){
                                        Object resId = resourceRow.get("RESOURCEID");
                                        Criteria networkInfoCriteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resId, 0);
                                        Iterator networkInfoRows = scannedDO.getRows("NetworkInfo",networkInfoCriteria);
                                        while(networkInfoRows.hasNext()){
                                            Row networkInfoRow = (Row)networkInfoRows.next();
                                            Row newNetworkInfoRow = getNewRow(networkInfoRow);
                                            // Network rows are relinked to the new resource row's
                                            // id.
                                            newNetworkInfoRow.set("WORKSTATIONID", newResourceRow.get("RESOURCEID"));
                                            networkDeviceDO.addRow(newNetworkInfoRow);
                                        }                
                                    }
                                    logger.log(Level.INFO, "deviceName " + deviceName + " model " + model);
                                    NetworkEntitiesAuditUtil neAuditUtil = new NetworkEntitiesAuditUtil();
                                    Long availableResourceId = null;
                                    availableResourceId= neAuditUtil.checkIfDeviceExists(deviceName, networkDeviceDO);
                                    // A device found on the central server is updated; otherwise
                                    // it is added.
                                    if(availableResourceId == null){
                                        neAuditUtil.addAsset(model,deviceName,networkDeviceDO,mapTo,siteId,true);
                                    }
                                    else{
                                        neAuditUtil.updateAsset(model,deviceName,availableResourceId,networkDeviceDO,mapTo,siteId,true);
                                    }
                                }catch(Exception e){
                                    failedImportNetworkDevicesCount=failedImportNetworkDevicesCount+1;
                                    DistributedScanLoggerAction.importLog(ciTypeName + " : " + deviceName, e);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Exceptions thrown outside the per-device try, such as while parsing or rewriting a file,
        // are not counted; they propagate to the caller.
        return failedImportNetworkDevicesCount;
    }

    // Copies a row without its id columns so that new ids get generated on add
    private Row getNewRow(Row row) throws Exception{
        String tableName = row.getTableName();
        List pkcols = row.getPKColumns();
        List columns = row.getColumns();
        Row newRow = new Row(tableName);
        for(int i=0;i<columns.size();i++){
            String column = (String)columns.get(i);
            // The match ignores case. Callers set CIID or WORKSTATIONID again themselves where a
            // link is needed.
            if(!column.equalsIgnoreCase("CIID") && 
                    !column.equalsIgnoreCase("RESOURCEID") && !column.equalsIgnoreCase("WORKSTATIONID") && !column.equalsIgnoreCase("NETWORKID"))
                newRow.set(column,row.get(column));
        }
        return newRow;
    }

    // Rewrites the remote CI type table and its attribute columns to the central server's names
    private void manipulateAttributeNames(String filePath) throws Exception{
        DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
        Document document = builder.parse(new File(filePath));
        String remoteCIType = null;
        String remoteCITypeTableName = null;

        NodeList ciTypeNodeList = document.getElementsByTagName("CIType");
        // When there are several CIType elements, the last one wins. A missing typename or
        // tablename attribute throws.
        for(int i=0;i<ciTypeNodeList.getLength();i++){
            Node node = ciTypeNodeList.item(i);
            NamedNodeMap attributes = node.getAttributes();
            Node ciTypeNameNode = attributes.getNamedItem("typename");
            remoteCIType = ciTypeNameNode.getNodeValue();
            Node ciTypeTableNameNode = attributes.getNamedItem("tablename");
            remoteCITypeTableName = ciTypeTableNameNode.getNodeValue();
        }

        Node baseNode = null;
        // The last scandata element becomes the parent of the rewritten tables.
        NodeList baseNodeList = document.getElementsByTagName("scandata");
        for(int i=0;i<baseNodeList.getLength();i++){
            baseNode  = baseNodeList.item(i);
        }

        NodeList attributesNodeList = document.getElementsByTagName("Attributes");
        HashMap remoteAttributes = getRemoteAttributes(attributesNodeList);

        HashMap centralAttributes = getCentralAttributes(remoteCIType);
        List nodesToBeRemoved = new ArrayList();
        List nodesToBeAdded = new ArrayList();

        HashMap relationalTables=new HashMap();
        NodeList remoteCITyTableList = document.getElementsByTagName(remoteCITypeTableName);
        for(int i=0; i<remoteCITyTableList.getLength(); i++){
            Node node = remoteCITyTableList.item(i);
            NamedNodeMap attributes = node.getAttributes();
            // When there is no central table name, the remote element is left unchanged.
            String citypeName=getCentralCITypeTableName(remoteCIType);
            if(citypeName!=null){
                Element centralTable = document.createElement(citypeName);
                for(int j=0;j<attributes.getLength();j++){
                    Node attributeNode = attributes.item(j);
                    String nodeName =attributeNode.getNodeName();
                    String nodeValue = attributeNode.getNodeValue();

                    // Only attribute_ columns are renamed. Other columns keep their names, and
                    // every name is written in lower case.
                    if (nodeName.indexOf("attribute_")!=-1){
                        HashMap infoMap = (HashMap)remoteAttributes.get(nodeName.toUpperCase());
                        String remoteAttributeName = (String)infoMap.get("attribute");
                        nodeName = (String)centralAttributes.get(remoteAttributeName);
                        // An attribute the central type lacks is created here, and the central map
                        // is reloaded so that later columns and rows find it instead of creating
                        // it again.
                        if(nodeName == null){
                            nodeName = addMissingRemoteServerAttribute(remoteCIType, infoMap);
                            centralAttributes = getCentralAttributes(remoteCIType);
                        }
                    }
                    // Attributes whose name or value resolves to null are dropped.
                    if((nodeName != null) && (nodeValue!= null)){
                        centralTable.setAttribute(nodeName.toLowerCase(),nodeValue);
                    }
                }
                // Only child elements that have attributes are copied, and only one level deep.
                // Text and deeper descendants are dropped.
                NodeList remoteNodeList = node.getChildNodes();
                for(int k=0;k<remoteNodeList.getLength();k++){
                    Node remoteNodes = remoteNodeList.item(k);
                    if(remoteNodes.hasAttributes()){
                        Element subNode = document.createElement(remoteNodes.getNodeName());
                        NamedNodeMap attrs=remoteNodes.getAttributes();
                        for(int l=0;l<attrs.getLength();l++){
                            Node attr = attrs.item(l);
                            String nName=attr.getNodeName();
                            String nValue=attr.getNodeValue();
                            subNode.setAttribute(nName,nValue);
                        }
                        centralTable.appendChild(subNode);
                    }
                }
                nodesToBeAdded.add(centralTable);
                nodesToBeRemoved.add(node);
            }
        }

        // Additions and removals are collected first and applied here because getElementsByTagName
        // returns a live list, so changing the tree inside the loop above would shift the list
        // being walked. New elements are appended before the old ones are removed, and removeChild
        // needs each remote table element to be a direct child of the scandata element.
        for(int i=0;i<nodesToBeAdded.size();i++){
            Node newNode = (Node)nodesToBeAdded.get(i);
            baseNode.appendChild(newNode);
        }

        for(int i=0;i<nodesToBeRemoved.size();i++){
            baseNode.removeChild((Node)nodesToBeRemoved.get(i));
        }

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
           // The empty string allows no protocol, so the transform cannot load external
           // stylesheets or DTDs.
           transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
           transformerFactory.setAttribute(javax.xml.XMLConstants.ACCESS_EXTERNAL_DTD, "");
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(document);
        StreamResult result = new StreamResult(new StringWriter());
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        // The document is serialized in memory first, so the file is opened for overwriting only
        // after the transform has succeeded.
        transformer.transform(source, result);
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File(filePath)));
        String xmlContent = result.getWriter().toString();
        writer.write(xmlContent, 0, xmlContent.length());
        writer.flush();
        writer.close();
    }


    // Maps each remote column name to the details of its attribute
    private HashMap getRemoteAttributes(NodeList remoteAttributes)throws Exception
    {
        HashMap map = new HashMap();
        for(int i=0; i<remoteAttributes.getLength(); i++){
            Node attributeNode = remoteAttributes.item(i);
            NamedNodeMap nodeMap = attributeNode.getAttributes();
            Node node = nodeMap.getNamedItem("columnname");
            // Attributes elements without a columnname are skipped. attribute, datatypeid and
            // typeoffield are required; description is optional.
            if (node != null){
                HashMap infoMap = new HashMap();
                String key= node.getNodeName();
                String columnValue = node.getNodeValue();

                Node attribute = nodeMap.getNamedItem("attribute");
                String attributeValue = attribute.getNodeValue();

                Node dataType = nodeMap.getNamedItem("datatypeid");
                String dataTypeID = dataType.getNodeValue();

                Node description =  nodeMap.getNamedItem("description");
                if(description != null){
                    String descriptionValue = description.getNodeValue();
                    infoMap.put("description",descriptionValue);
                }

                Node typeoffield = nodeMap.getNamedItem("typeoffield");
                String typeoffieldValue = typeoffield.getNodeValue();

                infoMap.put("attribute",attributeValue);
                infoMap.put("datatypeid",dataTypeID);
                infoMap.put("typeoffield",typeoffieldValue);

                // The map is keyed by the columnname value exactly as written, but the lookup in
                // manipulateAttributeNames upper-cases the XML attribute name first, so a column
                // such as attribute_3 is looked up as ATTRIBUTE_3. A later entry with the same
                // column name replaces an earlier one.
                map.put(columnValue,infoMap);
            }
        }
        return map;
    }

}
