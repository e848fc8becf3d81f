package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class ExportImportUtil{


  private ResourcesUtil persistenceRemote;
  private static Logger logger;
 
  public DataObject populateCentralDO(String fileName, Long siteId) throws Exception{
      DataObject centralDataInfoDetailsDO = ResourcesUtil.getInstance().constructDataObject();
      Row centralDataInfoDetailsRow = new Row("CentralDataInfo");
      centralDataInfoDetailsRow.set("DATA", fileName);
      centralDataInfoDetailsRow.set("SITEID", siteId);
      centralDataInfoDetailsRow.set("IMPORTSTATUS",   "Processing");
      centralDataInfoDetailsRow.set("RECEIVEDTIME",   System.currentTimeMillis());
      centralDataInfoDetailsDO.addRow(centralDataInfoDetailsRow);
      centralDataInfoDetailsDO = ResourcesUtil.getInstance().add(centralDataInfoDetailsDO);
      return centralDataInfoDetailsDO;
  }
  
    public void updateCentralDataStatus(Row centralDataRow, String status, String message) throws Exception {
        if (centralDataRow != null) {
            Long centralDataId = (Long) centralDataRow.get("CENTRALDATAID");
            Criteria criteria = new Criteria(new Column("CentralDataInfo", "CENTRALDATAID"), centralDataId, 0);
            DataObject cdsDO = DataAccessUtil.getInstance().get("CentralDataInfo", criteria);
            if (cdsDO.containsTable("CentralDataInfo")) {
                updateCentralDataStatus(cdsDO, status, message);
            }
        }
    }
    
  public void updateCentralDataStatus(DataObject centralDataDo, String status, String message) throws Exception{
        Row centralInfoRow = (Row)centralDataDo.getFirstRow("CentralDataInfo");       
        centralInfoRow.set("IMPORTSTATUS", status);
        centralInfoRow.set("COMMENTS", message);
        centralInfoRow.set("IMPORTEDTIME", System.currentTimeMillis());       
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
  }
  
  public void updateCentralDataFileName(DataObject centralDataDo, String fileName) throws Exception{
        Row centralInfoRow = (Row)centralDataDo.getFirstRow("CentralDataInfo");       
        centralInfoRow.set("DATA", fileName);
        centralDataDo.updateRow(centralInfoRow);
        ResourcesUtil.getInstance().update(centralDataDo);
  }


  private Long getDepartmentId(DataObject scannedDO, Long siteId,Object user_Id, boolean isUserAlreadyAvailable)throws Exception{
        Long returnDeptId = null;
        Row userDepartmentRow=new Row("UserDepartment");
        userDepartmentRow.set("USERID",user_Id);
        userDepartmentRow=scannedDO.findRow(userDepartmentRow);
        Row deptDefRow = null;
        if (userDepartmentRow!=null){
            Object deptId=userDepartmentRow.get("DEPTID");
            deptDefRow=new Row("DepartmentDefinition");
            deptDefRow.set("DEPTID",deptId);
            deptDefRow=scannedDO.findRow(deptDefRow);
        }
      logger.log(Level.INFO, "After transaction "+ResourcesUtil.getInstance().getUserTransaction().getStatus());
       if(!isUserAlreadyAvailable){
      if (deptDefRow!=null){
          String deptName=(String)deptDefRow.get("DEPTNAME");
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, 0, false);
          if(siteId != null){
             deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
          } else{
              deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
          }          
          DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
          if(!deptDO.containsTable("DepartmentDefinition")){
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName(deptName);
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName(deptName);
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              return (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
          }else{
              return (Long) (deptDO.getFirstValue("DepartmentDefinition","DEPTID"));
          }
      } else if(deptDefRow == null && siteId != null){
          SelectQuery sql=new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
          sql.addSelectColumn(Column.getColumn("DepartmentDefinition","*"));
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"), "General", 0);
          deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"), siteId, 0));
          sql.setCriteria(deptCriteria);
          DataObject deptDO = DataAccessUtil.getInstance().get(sql);
          if(deptDO.containsTable("DepartmentDefinition")){
             return (Long) (deptDO.getFirstValue("DepartmentDefinition", "DEPTID"));
          }else{
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName("General");
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName("General");
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              Long deptId = (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
              Map<String,Object> paraMap=new HashMap<String,Object>();
              paraMap.put("module","department");
              paraMap.put("operation","add");
              paraMap.put("entityId", deptId);
              AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(departmentDo, null, paraMap);
              return deptId;
          }
      }
       }else{  
     if (deptDefRow!=null){
          String deptName=(String)deptDefRow.get("DEPTNAME");
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, 0, false);
          if(siteId != null){
             deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
          } else{
              deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0));
          }
          DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
          if(!deptDO.containsTable("DepartmentDefinition")){
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName(deptName);
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName(deptName);
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              return (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
          }else{
              return (Long) (deptDO.getFirstValue("DepartmentDefinition","DEPTID"));
          }   
         }else if(deptDefRow == null && siteId != null){
          Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", 0);
          deptCriteria = deptCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0));
          DataObject deptDO = persistenceRemote.get("DepartmentDefinition", deptCriteria);
          Row deptRow =null;
          if(!deptDO.containsTable("DepartmentDefinition")){
              Long ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Department"));
              DepartmentDefForm form = new DepartmentDefForm();
              form.setDepartmentName("General");
              form.setDescription("");
              form.setCiTypeId(ciTypeId.toString());
              form.setCiName("General");
              if(siteId!=null){
                  form.setLocation(siteId.toString());
                  form.setCiSite(siteId.toString());
              }
              DataObject departmentDo = CMDBUtil.getInstance().handleAddCI(form);
              return (Long) (departmentDo.getFirstValue("DepartmentDefinition","DEPTID"));
          }else{
              return (Long) (deptDO.getFirstValue("DepartmentDefinition","DEPTID"));
          }
          }
    }
        logger.log(Level.INFO, "returnDeptId ....."+returnDeptId);
        return returnDeptId;                   
   }
  
    private String getBuildNumber(Long cTime) throws Exception {
        String fileName = File.separator + "buildInfo.xml";
        String dateTime = DateTime.longdateToString(cTime, "yyyy_MM_dd_HH_mm_ss_SSS");
        String exportDir = SDDataManager.getInstance().getRootDir() + "exportimport";
        String directory = exportDir + File.separator + "scandata" + "_" + dateTime;
        fileName = directory + fileName;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
        Document doc = docBuilder.parse(fileName);
        return doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
       
    } 

    public JSONObject getRemoteSites(int tryCount, JSONObject paramMap) throws Exception {
        HttpURLConnection connection = null;
        String message = null;
        BufferedReader bstream = null;
        Boolean isPkix = false;
        JSONObject result = new JSONObject();
        try {
            Properties serverProps = getServerProps(true);
            serverProps.remove("SiteName");
            connection = getHttpConnection(serverProps, "GetSites", null, "false");
            connection.setRequestMethod("POST");
            message = connection.getResponseMessage();
            int resp = connection.getResponseCode();
            logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
            result.put("status", resp);
            if (resp != 200) {
                sendErrorMessage(connection, message, resp);
            }
            connection.getHeaderField("SiteList");
            bstream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            JSONObject jobj = new JSONObject(bstream.readLine());
            if (jobj != null && !jobj.isEmpty()) {
                result.put("sites", jobj);
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("PKIX path building failed")) {
                isPkix = true;
                result.put("status", 4001);
            }
            if (e instanceof UnknownHostException) {
                message = "Unknown host " + e.getMessage() + ", kindly check if the central server is exist or not!!!";
            } else if (e instanceof ConnectException) {
                message = "Unable to connect the central server, please check the host name and port number!!!";
            } else {
                message = e.getMessage();
            }
            e.printStackTrace();
        } finally {
            if (bstream != null) {
                try {
                    bstream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            close(connection);
        }
        // On a certificate path failure, store the server's certificate and retry once
        if (isPkix && tryCount <= 1) {
            logger.log(Level.INFO, "PKIX Exception - re try");
            Properties serverProps = getServerProps(false);
            String serverName = (String) serverProps.get("ServerName");
            String serverPort = (String) serverProps.get("ServerPort");
            String serverProtocol = (String) serverProps.get("ServerProtocol");
            String secure = (String) serverProps.get("secureConnection");
            String isProxyEnabled = (String) serverProps.get("IsProxyEnabled");
            if (serverProtocol != null && serverProtocol.equals("https") && secure != null && secure.equals("true")) {
                if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScan")) {
                    logger.log(Level.INFO, "Exception - Going to add trust");
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled,"DistributedAssetScan",serverName, Integer.parseInt(serverPort), true, paramMap);
                } else {
                    logger.log(Level.INFO, "Exception - Going to update trust");
                    PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxyEnabled,"DistributedAssetScan",serverName, Integer.parseInt(serverPort), false, paramMap);
                }
                
                return getRemoteSites(2, paramMap);
            }
        }
        return result;
    }



    public Long testConnection(HttpServletRequest request) {
        JSONObject hStatus =new JSONObject() ;
        Long status_code = null;
        try {
            HttpURLConnection connection=null;
            JSONObject paramMap = new JSONObject();
            String userAgent = request.getHeader("user-Agent");
            if(userAgent!=null){
                paramMap.put("user_agent", userAgent);
            }
            String ipAddress = request.getRemoteAddr();
            if(ipAddress!=null){
                paramMap.put("ip_address", ipAddress);
            }
            String serverName = request.getParameter("serverName");
            String serverPort = request.getParameter("serverPort");
            String serverProtocol = request.getParameter("serverProtocol");
            String apiKey = request.getParameter("apiKey");
            String isProxy = request.getParameter("isProxy");
            String secureConnection = request.getParameter("secureConnection");
            String isHandshake = request.getParameter("isHandshake");
            Properties serverProps = new Properties();
            if (serverName == null || serverName.equals("")) {
                logger.log(Level.SEVERE, "ServerName not found");
                throw (new Exception("ServerName not found"));
            }
            serverProps.put("ServerName", serverName);
            if (serverPort == null || serverPort.equals("")) {
                logger.log(Level.SEVERE, "ServerPort not found");
                throw (new Exception("ServerPort not found"));
            }
            serverProps.put("ServerPort", serverPort);
            if (serverProtocol == null || serverProtocol.equals("")) {
                logger.log(Level.SEVERE, "ServerProtocol not found");
                throw (new Exception("ServerProtocol not found"));
            }
            serverProps.put("ServerProtocol", serverProtocol);
            if(apiKey!=null && !apiKey.equals("") && !(apiKey.equals("false"))){
                serverProps.put("apiKey", SecurityUtil.getInstance().decryptDataWithRSA(apiKey));
            }else{
                Properties Props= getServerProps(false);
                String apiKeyFromDB = (String)Props.get("apiKey");
                if(apiKeyFromDB==null || apiKeyFromDB.equals("")){
                    logger.log(Level.SEVERE, "Api key not found");
                    throw (new Exception("Api key not found"));
                }
                serverProps.put("apiKey", apiKeyFromDB);
            }
           
            if(secureConnection!=null && secureConnection.equals("true")){
                    serverProps.put("secureConnection", "true");
            }
            if (isProxy != null && isProxy.equals("true")) {
                    try{
                        Criteria criteria = new Criteria(new Column("NetworkProxyDetails", "HOST"), null, 1);
                        DataObject proxySettingDO = DataAccessUtil.getInstance().get("NetworkProxyDetails", criteria);
                        Row proxySettingRow = proxySettingDO.getFirstRow("NetworkProxyDetails");
                        String proxyServerName = (String) proxySettingRow.get("HOST");
                        String proxyServerPort = (String) proxySettingRow.get("PORT");
                        String proxyUserName = (String) proxySettingRow.get("USERNAME");
                        String proxyPassword = (String) proxySettingRow.get("PASSWORD");
                        if (proxyServerName != null && !proxyServerName.equals("") && proxyServerPort != null && !proxyServerPort.equals("") ) {
                            serverProps.put("IsProxyEnabled", "true");
                        }
                    }catch(Exception e){
                        logger.log(Level.SEVERE, "Exception : proxy server need to configured");
                        status_code=911L;
                        return status_code;
                    }
            }else{
                serverProps.put("IsProxyEnabled", "false");
            }
            if ("https".equals(serverProtocol)) {
              
               hStatus = PKIXPathUtil.getInstance().getHandshakeStatus(isProxy, serverName,Integer.parseInt(serverPort));
            
                logger.log(Level.INFO, "Test Connection Handshake statue: "+hStatus);
                if (hStatus != null && hStatus.has("status") && hStatus.getString("status") != null && "success".equals(hStatus.getString("status"))) {
                status_code=200L;
                }else{
                   if(hStatus.has("code") && hStatus.optLong("code")!=0){
                      status_code=hStatus.optLong("code");
                               if (secureConnection != null && "true".equals(secureConnection)) {
                                  if(4001L==status_code){
                                       // Trust the server's certificate for this handshake-only test
                                       if ("true".equals(isHandshake)) {
                                          logger.log(Level.INFO, "handshake only");
                                          if (!PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")) {
                                                logger.log(Level.INFO, "Going to add trust-h");
                                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule( isProxy,"DistributedAssetScanHandshake",serverName, Integer.parseInt(serverPort), true, paramMap);
                                            } else {
                                          logger.log(Level.INFO, "Going to update trust-h");
                                            PKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(isProxy,"DistributedAssetScanHandshake",serverName, Integer.parseInt(serverPort), false, paramMap);
                                          }
                                       }else{
                                            logger.log(Level.INFO, "connection handshake");
                                       }
                                  }else{
                                      return status_code;
                                  }
                               }else{
                                   return status_code;
                               }
                    }else{
                    status_code=5000L;
                      return status_code;
                    }
            }
             }
           

            connection = getHttpConnection(serverProps, "GetSites", "true", isHandshake);
            connection.setRequestMethod("POST");
            int resp = connection.getResponseCode();
                try {
                    status_code = (long) resp;
                    logger.log(Level.INFO, "Connection Response {0} ", new Object[]{new Integer(resp)});
                } catch (Exception e) {
                       logger.log(Level.INFO, "Connection Response changed to general ");
                    status_code = 5000L;
                }
          if ("true".equals(isHandshake) && "https".equals(serverProtocol)&& PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("DistributedAssetScanHandshake")){
              logger.log(Level.INFO, "Going to undo trust-h");
                PKIXPathUtil.getInstance().removeCustomTrustStore("DistributedAssetScanHandshake", null, paramMap);
            
          }
    
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXCEPTION DURING TEST CONNECTION");
            e.printStackTrace();
       
        } 
        return status_code;
    }


    
}
