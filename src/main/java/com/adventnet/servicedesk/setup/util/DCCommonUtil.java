/*
 * Connects the help desk to an integrated endpoint-management server over HTTP or HTTPS. It checks
 * whether that integration is registered and enabled, pushes site and remote-control settings to
 * the server's servlets, and parses the XML status replies. Callers reach it through getInstance,
 * which may build a subclass named in GlobalConfig and caches one instance; the first construction
 * loads dc_conf.properties into shared static state that getValue reads. URLs are built with
 * addRequestParameter, opened by createSDPURLConnection and read back with createDocument and
 * getResponseStatus, while HTTPS connections trust a local keystore that handleKeystoreFile fills
 * before getSSLSocketFactory loads it.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.setup.util.SecureSocketFactory;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds static configuration plus one cached instance; the instance methods are not final, so a
 * subclass named in GlobalConfig can replace any of them.
 */
public class DCCommonUtil {

    /**
     * Loaded by the constructor and then shared by every instance; it stays null until the first
     * instance is built, and getValue reads it.
     */
    private static Properties dcConfProperty = null;

    /**
     * Built when the class initializes, from the root directory; handleKeystoreFile writes the
     * captured certificate here and getSSLSocketFactory reads it back.
     */
    public static final String DC_KEYSTORE_PATH = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "dc_keystore.keystore";
    /**
     * Used both to load and to store that keystore, so changing it makes an existing keystore file
     * fail to load.
     */
    public static final char[] DC_KEYSTORE_PASSPHRASE = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};
    /**
     * Relative path; createSDPURLConnection prefixes it with the integrated server's base URL, and
     * addRequestParameter appends the query string.
     */
    public static final String DC_PLUGIN_URL = "/servlets/DCPluginServelet";
    /**
     * Resolved at class load through getServerHome, so it follows the server.home system property
     * when that is set.
     */
    public static final String DC_LICENSE_FILE = getServerHome() + File.separator + "licenses" + File.separator + "temp_license" + File.separator + "desktopcentral.xml";
    /**
     * Maps each integrated product's display name to the short code that prefixes its keys in
     * dc_conf.properties; for example, the code RAP gives the key RAP.compatible.buildnumber.
     */
    public static final HashMap PRODUCT_NAME_TO_CODE = new HashMap();
    static {
        PRODUCT_NAME_TO_CODE.put("Remote Access Plus", "RAP");
        PRODUCT_NAME_TO_CODE.put("Patch Manager Plus", "PMP");
        PRODUCT_NAME_TO_CODE.put("Endpoint Central", "DCEE");
        PRODUCT_NAME_TO_CODE.put("Device Control Plus", "DCP");
        PRODUCT_NAME_TO_CODE.put("Application Control Plus", "ACP");
        PRODUCT_NAME_TO_CODE.put("Vulnerability Manager Plus", "VMP");
    }

    /**
     * Relative path used by updateRdsPromptSettingsToDC, joined to the base URL in the same way as
     * DC_PLUGIN_URL.
     */
    public static final String SERVLET_URL = "/DCRequestServlet";
    
    private static Logger logger = Logger.getLogger(DCCommonUtil.class.getName());

    /**
     * Cached singleton, set by the first getInstance call that completes.
     */
    private static DCCommonUtil dcCommonUtil = null;
    
    /**
     * Falls back to the directory above ResourcesUtil.getUserDir() when the server.home property
     * is absent.
     */
    private static String getServerHome(){
		String serverHome = System.getProperty("server.home");
		if (serverHome == null){
			serverHome = ResourcesUtil.getUserDir() + File.separator + "..";
		}
		return serverHome;
	}

    /**
     * The null check means dc_conf.properties is read only while the shared field is still null,
     * so a subclass created later reuses what the first instance loaded.
     */
    protected DCCommonUtil() {
        if(dcConfProperty == null ){
            getDCProsFromFile();
        }
    }

    /**
     * Looks up a GlobalConfig row with category UtilClassInstance and parameter DCCommonUtil. If
     * one exists, its PARAMVALUE is taken as a class name and built through its no-argument
     * constructor, which must produce a DCCommonUtil subclass or the cast throws. Without such a
     * row the base class is used. The result is cached, so the database is queried only until an
     * instance exists.
     */
    public static DCCommonUtil getInstance() throws Exception {
        if (dcCommonUtil == null) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "UtilClassInstance", QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DCCommonUtil", QueryConstants.EQUAL));
            sq.setCriteria(crit);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("GlobalConfig");
                // trim drops whitespace stored around the class name, which Class.forName would
                // otherwise fail to resolve.
                String utilClassName = row.get("PARAMVALUE").toString().trim();
                dcCommonUtil = (DCCommonUtil) Class.forName(utilClassName).newInstance();

            } else {
                dcCommonUtil = new DCCommonUtil();
            }
        }
        return dcCommonUtil;
    }

    /**
     * True only when the integration is registered and its service is also switched on; either
     * flag alone gives false.
     */
    public boolean isDCSeverAndPluginEnabled() throws Exception {
        boolean isModeEnabled = false;
        boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
        String isDCPluginMode = IntegrationUtil.getInstance().isServiceEnabled("UEM Products") ? "true" : "false";
        if (isDCIntegrated && isDCPluginMode.equalsIgnoreCase("true")) {
            isModeEnabled = true;
        }
        return isModeEnabled;
    }

    /**
     * Sends every cached site to the server as a remote office. It returns true when the
     * integration is off, since nothing is attempted. The first failing site ends the loop, later
     * sites are not sent, and the result is false.
     */
    public boolean syncronizeAllSitestoDC(HttpServletRequest request) {
        boolean status = true;
        try {
            if (isCompatable()) {
                DataObject siteData = ServiceDeskUtil.getInstance().getAllSiteDoFromCache();
                // Each SDOrganization row's NAME becomes the remote office name; no old name is
                // passed, so each is sent as an addition.
                for (java.util.Iterator<?> sites = siteData.getRows("SDOrganization"); sites.hasNext();) {
                    syncSiteData((String) ((Row) sites.next()).get("NAME"), null);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "syncronizeAllSitestoDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Builds the plugin servlet query; for example, action addRemoteOffice with name Main Site
     * gives /servlets/DCPluginServelet?action=addRemoteOffice&remoteOfficeName=Main+Site&. A
     * non-null old name adds oldRemoteOfficeName to the same request, which is how updateSitesToDC
     * passes both names.
     */
    private void syncSiteData(String newSiteName, String oldSiteName) throws Exception {
        String servletUrl = DCCommonUtil.DC_PLUGIN_URL;
        servletUrl = addRequestParameter(servletUrl, "action", "addRemoteOffice");
        servletUrl = addRequestParameter(servletUrl, "remoteOfficeName", newSiteName);
        if (oldSiteName != null) {
            servletUrl = addRequestParameter(servletUrl, "oldRemoteOfficeName", oldSiteName);
        }
        String contentType = "text/xml; charset=\"UTF-8\"";
        // Goes through getInstance so a configured subclass opens the connection. Data-post mode
        // skips the status check at open time, and getResponseStatus then sends the request by
        // reading the body.
        URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(servletUrl, contentType, true, true, true, null);
        getResponseStatus(urlConn);
    }

    /**
     * Executes the POST, then parses the body. The result is true when at least one DCStatus
     * element anywhere under the root has status success, and false when the body cannot be parsed
     * or no element does.
     */
    public boolean getResponseStatus(HttpClient httpClient, PostMethod method) throws Exception {
        httpClient.executeMethod(method);
        boolean status = false;
        Document doc = createDocument(method.getResponseBodyAsStream());
        if (doc == null) {
            return status;
        }
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("DCStatus");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            NamedNodeMap map = node.getAttributes();
            Node statusNode = map.getNamedItem("status");
            String statusValue = statusNode.getNodeValue();
            if (statusValue != null && statusValue.equals("success")) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Same check as the HttpClient variant, but for an already prepared connection. getInputStream
     * is what sends the request, and HttpURLConnection reports HTTP error codes as exceptions from
     * it.
     */
    public boolean getResponseStatus(URLConnection urlConn) throws Exception {
        Boolean status = false;
        Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
        if (doc == null) {
            return status;
        }
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName("DCStatus");
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            NamedNodeMap map = node.getAttributes();
            Node statusNode = map.getNamedItem("status");
            String statusValue = statusNode.getNodeValue();
            if (statusValue != null && statusValue.equals("success")) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Sends a single site as a new remote office. Returns true when the integration is off, and
     * false only when sending throws.
     */
    public boolean syncronizeSiteToDC(String newSiteName, Long siteID) {
        boolean status = true;
        try {
            if (isCompatable()) {
                syncSiteData(newSiteName,null);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "syncronizeSiteToDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    /**
     * Sends the new name together with the name it replaces; as in the other sync methods, any
     * exception is logged and reported as false.
     */
    public boolean updateSitesToDC(String newSiteName, String oldSiteName, Long siteID) {
        boolean status = true;
        try {
            if (isCompatable()) {
                syncSiteData(newSiteName, oldSiteName);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "updateSitesToDC() Exception : ", e);
            status = false;
        }
        return status;
    }

    public String getDCPluginServletURL() throws Exception {
        String baseURL = getDCAppURL();
        String servletUrl = baseURL + DC_PLUGIN_URL;
        return servletUrl;
    }

    /**
     * Skips a parameter whose value is null or the literal text null, so values that were turned
     * into the string null are not sent.
     */
    public void addRequestParameter(PostMethod method, String paramName, String paramValue) throws Exception {
        if (paramName != null && paramValue != null && !paramValue.equals("null")) {
            method.addParameter(paramName, paramValue);
        }
    }

    /**
     * Compatibility here means only that the integration is registered and enabled; build numbers
     * are checked separately by checkDCBuildCompatability.
     */
    public boolean isCompatable() throws Exception {
        return isDCSeverAndPluginEnabled();
    }

    /**
     * Always reports success without contacting the server; a subclass chosen by getInstance can
     * override it.
     */
    public boolean updateMailServerSettings(HttpServletRequest request) {
        boolean status = true;
        return status;
    }

    /**
     * A null stream yields a new empty document rather than null. A parse or setup failure is
     * logged and returns null, which getResponseStatus treats as failure.
     */
    public Document createDocument(InputStream inputStream) {
        Document doc = null;
        try {
            DocumentBuilder builder = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder();
            if(inputStream == null){
                doc = builder.newDocument();
            }else{
                doc = builder.parse(inputStream);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "createDocument() Exception : ", ex);
        }
        return doc;
    }

    /**
     * Returns the DOMAINNAME of the login row with that ID, or null when no row matches or the
     * query fails.
     */
    public String getLoginUserDomainName(Long loginID) {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
            if (userNameDO.size("AaaLogin") > 0) {
                Row aaaloginRow = userNameDO.getRow("AaaLogin");
                return (String) aaaloginRow.get("DOMAINNAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing file, or one that fails partway through loading, gives an empty or partly filled
     * Properties object rather than null, so callers need no null check.
     */
    public static Properties getProperties(String confFileName) {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            if (new File(confFileName).exists()) {
                fis = new FileInputStream(confFileName);
                props.load(fis);
                fis.close();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "getProperties() Exception : ", ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception exp) {
                logger.log(Level.WARNING, "getProperties() fis.close() Exception : ", exp);
            }
        }
        return props;
    }

    /**
     * Reads conf/Asset/dc_conf.properties under the server home into the shared field. If building
     * the path throws, the field stays null and the next constructed instance tries again.
     */
    private void getDCProsFromFile() {

        try {
            String fs = File.separator;
            String home = ServiceDeskUtil.getInstance().getServerHomeDir();
            String dcConfFileName = home + fs + "conf" + fs + "Asset" + fs + "dc_conf.properties";
            dcConfProperty = DCCommonUtil.getProperties(dcConfFileName);
            logger.log(Level.WARNING, "dcConfProperty : {0} ", dcConfProperty);
        } catch (Exception e) {
            logger.log(Level.WARNING,  " getDCProsFromFile() Exception  ", e);
        }
    }

    /**
     * Works out the minimum server build needed. The product name is normalized so older names map
     * to the same code, and the configured code.compatible.buildnumber value is read. Build ranges
     * then override it: a server build from 101223001 up to 112230100 needs 112230005, and
     * 112230101 or later needs 112230401. For example, 105000000 gives 112230005 whatever the file
     * says, while 100000000 keeps the configured value, or 0 when the key is missing or blank.
     */
    public int getUEMCompatableBuildNumber(int uemBuildNumber) {
        String uemIntegProdName = UEMMetaDataUtil.getProductName();
        if ("UEM Product".equals(uemIntegProdName) || "Endpoint Central(formerly Desktop Central)".equals(uemIntegProdName)) { //No I18N
            uemIntegProdName = "Endpoint Central";
        }
        // An unknown product name maps to null, and string concatenation then builds the key
        // null.compatible.buildnumber.
        String buildNumber = getValue(PRODUCT_NAME_TO_CODE.get(uemIntegProdName) + ".compatible.buildnumber");
        int compatibleBuildNum = 0;
        // A non-numeric value makes parseInt throw NumberFormatException to the caller;
        // checkDCBuildCompatability catches it and reports false.
        if(buildNumber != null && ! "null".equalsIgnoreCase(buildNumber) && ! "".equalsIgnoreCase(buildNumber)){
            compatibleBuildNum = Integer.parseInt(buildNumber);
        }
        if( (uemBuildNumber >= 101223001) && (uemBuildNumber < 112230101)){
            compatibleBuildNum = 112230005;
        }else if(uemBuildNumber >= 112230101){
            compatibleBuildNum = 112230401;
        }
        logger.log(Level.INFO, "compatibleBuildNum : "+compatibleBuildNum);
        return compatibleBuildNum;
    }

    /**
     * Missing keys come back as an empty string rather than null; it relies on the constructor
     * having loaded the properties.
     */
    public String getValue(String key){
        String value = (String) dcConfProperty.get(key);
        if(value == null){
            value = "";
        }
        return value;
    }

    /**
     * Checks that the integrated server answers. It sets isDCIntegrated on the request and creates
     * an authentication ticket first. Then, only when integrated, it probes the connection and
     * sets isServerRunning. A failed probe, whether it returns false or throws, gives false and
     * adds a message saying the settings were saved but the server could not be reached. Returns
     * false when the integration is not registered.
     */
    public boolean getDCIntegrationParams(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isIntegrationCompatble = false;
        SDResourceBundle bnd = new SDResourceBundle(request);
        boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
        request.setAttribute("isDCIntegrated", isDCIntegrated);
        SDPAuthenticationUtil.getInstance().createAuthendicationTicket(request, response);
        if (isDCIntegrated) {
            boolean isServerRunning = false;
            boolean isCertError = false;
            try{
                isServerRunning = DCBundlingUtil.getInstance().testDCConnection();
            } catch(Exception ex){
                // A failure whose message mentions PKIX is flagged as a certificate problem; the
                // probe result stays false either way.
                if(ex.getMessage() != null && ex.getMessage().indexOf("PKIX") >= 0 ){ isCertError = true; }
            }
            request.setAttribute("isServerRunning", isServerRunning);
            if (!isServerRunning) {
                isIntegrationCompatble = false;
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save") + ". " + bnd.getString("sdp.admin.DCServerSettingsAction.failure.connect"));
            } else {
                isIntegrationCompatble = true;
            }
        }
        return isIntegrationCompatble;
    }

    /**
     * Fetches product metadata with the current API key and evaluates it. Any failure in the key
     * lookup or the fetch returns false without touching the stored compatibility flags.
     */
    public boolean checkDCBuildCompatability(){
        try {
            return checkDCBuildCompatability(DCAPIChannel.getInstance().getProductMeta(getDCApiKey()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the server's buildNumber with the minimum from getUEMCompatableBuildNumber. For
     * example, 112230500 against 112230401 is compatible, while 112230300 falls in the
     * 112230101-or-later band and fails against 112230401. When compatible, the product edition is
     * stored as the license and the Tools add-on flag is raised. The result is saved to
     * GlobalConfig and UEMMetaDataUtil, and a missing buildNumber stores false.
     */
    public boolean checkDCBuildCompatability(JSONObject productMeta) {
        boolean isDCCompable = false;
        try {
            if(productMeta != null && productMeta.has("buildNumber")) { // No I18N
                // buildNumber arrives as a string; a non-numeric value throws into the catch below
                // and leaves the result false.
                int uemBuildNumber = Integer.parseInt(productMeta.getString("buildNumber"));  //No I18N 
                UEMMetaDataUtil.setBuildNumber(uemBuildNumber);
                int compatibleBuildNumber = getUEMCompatableBuildNumber(uemBuildNumber);
                UEMMetaDataUtil.setCompatibleBuildNumber(compatibleBuildNumber);
                // getString throws when productCode is absent, which sends the method to the catch
                // with the result still false.
                productMeta.getString("productCode");  //No I18N
                if(uemBuildNumber >= compatibleBuildNumber){
                    isDCCompable = true;

                    // A missing productEdition throws after isDCCompable is already true. The
                    // catch then keeps true for UEMMetaDataUtil but skips saving it to
                    // GlobalConfig.
                    String licenseType = productMeta.getString("productEdition");
                    updateDCLicenseToGlobalConfig(licenseType );

                    JSONArray addOns = productMeta.optJSONArray("addonsEnabled");
                    boolean toolsEnabled = false;
                    if(addOns != null && addOns.length() > 0) {
                        // Any array entry equal to Tools raises the flag; non-string entries never
                        // match.
                        for(Object addOn : addOns) {
                            if("Tools".equals(addOn)) { //No I18N
                                toolsEnabled = true;
                            }
                        }
                    }
                    // The static flag is only ever set to true here; a later call without the
                    // add-on does not clear it.
                    if(toolsEnabled) {
                        UEMMetaDataUtil.isToolsAddonAvailable = true;
                    }
                }
            }else{
                logger.log(Level.INFO, "Response does not have version info");
            }
            logger.log(Level.SEVERE, "DC Build Compatability status   : {0}", isDCCompable);

            // Persisted as the text true or false under category DESKTOPCENTRAL and parameter
            // DC_COMPATABLE_BUILD.
            ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD", String.valueOf(isDCCompable));
        } catch (Exception e) {
            logger.log(Level.INFO,  "Exception while getting compatibility : "+e.getMessage());
            e.printStackTrace();
        }
        // Runs even after an exception, so the in-memory flag holds whatever value was reached.
        UEMMetaDataUtil.setUEMCompatibility(isDCCompable);
        return isDCCompable;
    }

    /**
     * Builds the URL that opens remote control for a workstation. It starts from the server home
     * page. When the server build is compatible, that is replaced with the remote-desktop base
     * from the resource bundle plus computer, domain, prompt setting, a timestamp, workstation ID,
     * user ID and an optional workOrderId. The integrationMode flag and an authentication ticket
     * tied to the current session are appended last.
     */
    public String getDCRemoteControlURL(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String dcServerURL = getDCAppURL();
        String url = "homePage.do?actionToCall=homePageDetails";
        String sessionID = request.getSession().getId();
        try {
            boolean isDCCompatable = UEMMetaDataUtil.isUEMCompatible();
            if (isDCCompatable) {
                request.setAttribute("isDisableHeader", false);
                String wsIdStr = request.getParameter("wsId");
                String workOrderId = request.getParameter("workOrderId");
                // A missing or non-numeric wsId throws here. The catch then keeps the home page
                // URL, so the user lands on the home page instead of remote control.
                Long wsId = new Long(wsIdStr);
                SDResourceBundle bnd = new SDResourceBundle(request);
                String domainName = AssetUtil.getInstance().getDomainNameForWSid(wsId);
                String computerName = request.getParameter("wsName");
                Boolean isPromptUser = AssetUtil.getInstance().getIsPromptUser(wsId);
                String dcrdsBaseURL = bnd.getString("sdp.dc.rds.dcrdsurl");
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                // uid is the current time in milliseconds, so each generated URL differs.
                url = dcrdsBaseURL + "&computerName=" + computerName + "&dName=" + domainName + "&isPromptUser=" + String.valueOf(isPromptUser) + "&uid=" + System.currentTimeMillis() + "&wsIdStr=" + wsIdStr + "&userId=" + userId;
                if(workOrderId != null){
                    url += "&workOrderId="+workOrderId;
                }
            }
            // isDisableHeader ends true only when the server build is not compatible.
            request.setAttribute("isDisableHeader", !isDCCompatable);
            request.setAttribute("isDCCompatable", isDCCompatable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both possible url values already contain a query string, so the flag is joined with an
        // ampersand, for example
        // base/homePage.do?actionToCall=homePageDetails&integrationMode=true.
        String finalURL = dcServerURL + "/" + url + "&integrationMode=true";
        finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(finalURL, sessionID);
        return finalURL;
    }

    /**
     * Text form of the service-enabled flag, true or false, for callers that need a string.
     */
    public String getDCPluginOption() throws Exception {
        String isDCPluginMode = IntegrationUtil.getInstance().isServiceEnabled("UEM Products") ? "true" : "false";
        return isDCPluginMode;
    }

    /**
     * Sends the workstation's remote-control prompt setting to the server. It runs only when the
     * API key validates, the server is reachable and the builds are compatible, in that order,
     * since && stops at the first false. The reply counts as saved when any ServerStatus element
     * has status success. Failures of any kind are logged and not returned.
     */
    public void updateRdsPromptSettingsToDC(HttpServletRequest request, HttpServletResponse response, boolean isPrompt, String wsIdStr) {
        try {
            if (validateAPIKey(request, response) && getDCIntegrationParams(request, response)) {
                if (UEMMetaDataUtil.isUEMCompatible()) {
                    String appApiKey = getDCApiKey();
                    // The query is built here rather than through addRequestParameter, and the API
                    // key is sent as the Authorization header by createSDPURLConnection.
                    String servletUrl = SERVLET_URL + "?action=updateRdsPromptSettings";
                    StringBuffer url = new StringBuffer(servletUrl);
                    url.append("&isPromptEnabled=");
                    if (isPrompt) {
                        url.append("true");
                    } else {
                        url.append("false");
                    }
                    Long wsId = new Long(wsIdStr);
                    url.append("&wsDomainName=");
                    String domainName = AssetUtil.getInstance().getDomainNameForWSid(wsId);
                    url.append(domainName);
                    url.append("&computerName=");
                    String computerName = AssetUtil.getInstance().getWorkstationName(wsId);
                    url.append(computerName);
                    logger.log(Level.INFO, " updateRdsPromptSettingsToDC DCCCC url : ");
                    String contentType = "text/xml; charset=\"UTF-8\"";
                    URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(url.toString(), contentType, true, true, true, appApiKey);
                    Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
                    Element root = doc.getDocumentElement();
                    NodeList list = root.getElementsByTagName("ServerStatus");
                    boolean dcConfigSaved=false;
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        String status =node.getAttributes().getNamedItem("status").getNodeValue();
                        if(status.equals("success")){
                            dcConfigSaved=true;
                        }
                    }
                    if(!dcConfigSaved){
                        logger.log(Level.INFO,  "Unknown error while trying to save SDP details in DC");
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO,  "Exception while trying to save SDP details in DC "+ex.getMessage());
        }
    }

    /**
     * A null license type is ignored, so an absent edition never overwrites the stored value.
     */
    public void updateDCLicenseToGlobalConfig(String licenseType ) {
        try {
            if (licenseType != null){
                logger.log(Level.INFO,  "Update DClicense type in Global config..DClicenseType-> "+licenseType);
                ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_LICENSE", licenseType);
            }
        } catch (Exception e) {
            logger.log(Level.INFO,  "Exception while trying to update DC license "+e);
        }
    }

    /**
     * Reads from the cached GlobalConfig data object rather than querying the database; returns an
     * empty string when no row exists or the lookup fails.
     */
    public String getDCLicense() {
        String license="";
        try {
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DESKTOPCENTRAL", QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DC_LICENSE", QueryConstants.EQUAL));
            Row row = globalConfigDO.getRow("GlobalConfig", crit);
            if(row!=null){
                 license= row.get("PARAMVALUE").toString();
            }

        } catch (Exception ex) {
           ex.printStackTrace();
        }
        return license;

    }

    /**
     * Asks the server whether the stored API key is valid. Only the text false, in any letter
     * case, counts as invalid and adds a message naming the integrated product. Any other reply,
     * including null, is treated as valid. An exception sets isAPIvalid to null and returns false,
     * as does an integration that is not registered.
     */
    public boolean validateAPIKey(HttpServletRequest request, HttpServletResponse response) {
        boolean isIntegrationCompatble = false;
        try {
            SDResourceBundle bnd = new SDResourceBundle(request);
            boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
            request.setAttribute("isDCIntegrated", isDCIntegrated);
            if (isDCIntegrated) {
                String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey();
                request.setAttribute("isAPIvalid", isAPIValid );
                if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false") ){
                    isIntegrationCompatble = false;
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.admin.DCServerSettingsAction.success.save") + ". " + bnd.getString("sdp.admin.dcconfig.connection.apivalid", new Object[]{ DCBundlingUtil.getInstance().getIntegProdName() }));
                }else{
                    isIntegrationCompatble = true;
                }
            }
        }catch (Exception ex) {
            logger.log(Level.INFO, "Exception while trying validating API Key "+ex);
            request.setAttribute("isAPIvalid", null);
        }
        return isIntegrationCompatble;
    }

    /**
     * The string is handed to DocumentBuilder.parse(String), which reads it as a URI to fetch, not
     * as XML text. Blank input gives an empty document, and null input ends in the catch and
     * returns null.
     */
    public Document createDocument(String op) {
        Document doc = null;
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setValidating(false);
            DocumentBuilder builder = VulnerabilityUtil.getInstance().applyXXEFix(dbfactory);
            builder.getDOMImplementation();
            if(op.trim().isEmpty()){
                doc = builder.newDocument();
            }else{
                doc = builder.parse(op);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "createDocument() Exception : ", ex);
        }
        return doc;
    }
    /**
     * Short form that takes the base URL from the integration settings; returns null when the
     * integration is not registered, before any connection is attempted.
     */
    public URLConnection createSDPURLConnection(String url, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost, String apiKey) throws Exception {
        if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
            return createSDPURLConnection(null, null, null, url, contentType, doInput, doOutput, isItForDataPost, apiKey);
        } else {
            return null;
        }
    }
    /**
     * Opens a connection to the integrated server. When protocol, host and port are all given, the
     * base is built from them; otherwise it comes from the configured application URL, and https
     * in either case selects the HTTPS path. The relative url is joined to the base, and HTTPS
     * connections get filtered cipher suites and the keystore-backed socket factory. Unless
     * isItForDataPost is set, the status is read at once: 404 becomes FileNotFoundException and
     * 401 an exception. Returns null for a null url or an empty base.
     */
    public URLConnection createSDPURLConnection(String protocol, String host, String port, String url, String contentType, boolean doInput, boolean doOutput, boolean isItForDataPost, String apiKey) throws Exception {
        boolean isHttps = false;
        StringBuilder base = null;
        if (protocol != null && host != null && port != null) {
            // rejects a non-numeric port
            Long.parseLong(port);
            base = new StringBuilder();
            if ("https".equalsIgnoreCase(protocol)) {
                isHttps = true;
                base.append("https");
            } else {
                base.append("http");
            }
            base.append("://");
            base.append(com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeURLCharacters(host));
            base.append(":");
            base.append(port);
        } else {
            String baseString = getDCAppURL();
            if (baseString != null && baseString.startsWith("https")) {
                isHttps = true;
            }
            base = new StringBuilder(baseString);

        }

        if (url != null && base.length() > 0) {
            if (!url.startsWith("/")) {
                base.append("/");
            }
            String baseTemp = base.toString();
            if (!url.contains(baseTemp)) {
                base.append(url);
                url = base.toString();

            }
            logger.log(Level.INFO,  "DC connection ::");
            URL conn_url = new URL(url);
            if (isHttps) {

                // NO_PROXY makes the connection go straight to the server, ignoring any JVM proxy
                // settings.
                HttpsURLConnection uc = (HttpsURLConnection) conn_url.openConnection(Proxy.NO_PROXY);
                SSLSocketFactory sf = uc.getSSLSocketFactory();
                List<String> enabledCiphers = new ArrayList();
                String supportedChiper[] = sf.getSupportedCipherSuites();
                String[] exludedCipherSuites = {"_DHE_","_DH_"}; //NO I18N

                // keep only the cipher suites that are not Diffie-Hellman based
                for (int i = 0; i < supportedChiper.length; i++) {
                    String cipher = supportedChiper[i];
                    boolean exclude = false;
                    if (exludedCipherSuites != null) {
                        for (int j = 0; j < exludedCipherSuites.length && !exclude; j++) {
                            // Substring test: TLS_DHE_RSA_WITH_AES_128_CBC_SHA contains _DHE_ and
                            // is dropped, while TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 has a C
                            // before DHE and is kept.
                            exclude = cipher.contains(exludedCipherSuites[j]);
                        }
                    }
                    if (!exclude) {
                        enabledCiphers.add(cipher);
                    }

                }
                Arrays.toString(exludedCipherSuites);
                String cArray[] = new String[enabledCiphers.size()];
                enabledCiphers.toArray(cArray);
                sf = new SecureSocketFactory(sf, cArray);
                uc.setSSLSocketFactory(sf);
                // Loads or builds the keystore for the server's host and port and installs a
                // socket factory backed by it; on first use this opens a separate TLS socket to
                // capture the certificate.
                this.setSSLFactoryforConnection(uc);
                uc.setHostnameVerifier(new HostnameVerifier() {

                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }

                });
                if (contentType != null) {
                    uc.setRequestProperty("Content-Type", contentType);
                }   //NOE
                uc.setDoOutput(doOutput);
                uc.setDoInput(doInput);
                uc.addRequestProperty("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                if (apiKey != null) {
                    uc.addRequestProperty("Authorization", apiKey);
                }
                // getResponseCode sends the request at once, so this check is skipped for posts
                // whose body the caller still has to write.
                if (!isItForDataPost) {
                    if (uc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new FileNotFoundException();
                    } else if (uc.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw new Exception("Authorization failure");
                    }
                }
                return uc;
            } else {
                // Plain HTTP path with the same headers and status checks, except that a 401
                // raises DCAPIException with code -1 instead of a plain Exception.
                HttpURLConnection uc = (HttpURLConnection) conn_url.openConnection(Proxy.NO_PROXY);
                if (contentType != null) {
                    uc.setRequestProperty("Content-Type", contentType);
                }   //NOE
                uc.setDoOutput(doOutput);
                uc.setDoInput(doInput);
                uc.addRequestProperty("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                if (apiKey != null) {
                    uc.addRequestProperty("Authorization", apiKey);
                }
                if (!isItForDataPost) {
                    if (uc.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new FileNotFoundException();
                    } else if (uc.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        throw new DCAPIException("Authorization failure", -1L);
                    }
                }
                return uc;
            }
        } else {
            return null;
        }
    }

    /**
     * Appends one encoded parameter and a trailing ampersand, adding ? only if the url has none
     * yet. For example, /x with a set to "b c" gives /x?a=b+c&, and a second call with d=e gives
     * /x?a=b+c&d=e&. Null names, null values and the text null leave the url unchanged.
     */
    public String addRequestParameter(String url, String paramName, String paramValue) throws Exception {
        StringBuffer buffer = new StringBuffer(url);
        if (paramName != null && paramValue != null && !paramValue.equals("null")) {
            if(url.indexOf("?") < 0){
                buffer = buffer.append("?");
            }
            buffer.append(paramName).append("=").append(URLEncoder.encode(paramValue, "UTF-8")).append("&");
        }
        return buffer.toString();
    }
    // Makes the keystore from the certificate the server presents on the first connection; later
    // connections keep it, so a server that presents another certificate is not trusted
    public void handleKeystoreFile(String host, int port, String keyStoreFilePath, char[] keyStorePassPhrase, String certificateAlias) throws Exception {
        OutputStream out = null;
        try {
            File file = new File(keyStoreFilePath);
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType()); //NO I18N
            // A missing or empty file is recreated and the keystore starts with no entries.
            if (!file.exists() || file.length() == 0) {
                FileAccessAPI.getInstance().createNewFile(keyStoreFilePath);
                keyStore.load(null, keyStorePassPhrase);
            } else {
                try (FileInputStream keyStoreIn = new FileInputStream(keyStoreFilePath)) {
                    keyStore.load(keyStoreIn, keyStorePassPhrase);
                }
            }
        SSLContext context = SSLContext.getInstance("TLS"); //NO I18N
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        // The wrapper lets the chain the server presented be read back after the handshake through
        // getCertificateChain.
        SDPTrustManager tm = new SDPTrustManager(defaultTrustManager);
        context.init(null, new TrustManager[]{tm}, null);
        SSLSocketFactory factory = context.getSocketFactory();
        logger.log(Level.INFO, "Opening connection to {0}:{1}...",new Object[] {host, port});
        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
        // Sets a 30-second read timeout, so an unresponsive server cannot hold the handshake open
        // indefinitely.
        socket.setSoTimeout(30000);
        try {
            logger.log(Level.INFO, "Starting SSL handshake...");
            socket.startHandshake();
            socket.close();
            logger.log(Level.INFO, "No errors, certificate is already trusted");
        } catch (SSLException sslException) {
            logger.log(Level.WARNING, "Exception in Handshake - "+sslException.getMessage());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Handshake {0}",ex);
        } finally {
            socket.close();
        }

        // An existing alias ends the method without writing, so the file is rewritten only when
        // the alias is new.
        if (keyStore.containsAlias(certificateAlias)) {
            return;
        }
        X509Certificate[] chain = tm.getCertificateChain();
        // Only the first certificate of the chain, the one for the server itself, is stored; its
        // issuers are not.
        X509Certificate cert = chain[0];
        keyStore.setCertificateEntry(certificateAlias, cert);
        // The whole keystore is written back with the same passphrase, replacing the previous
        // contents of the file.
        out = new FileOutputStream(keyStoreFilePath);
        keyStore.store(out, keyStorePassPhrase);
        keyStore.aliases();
        logger.log(Level.INFO, "Added certificate to keystore using alias {0}", certificateAlias);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while creating keystore file {0}", ex.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Takes host and port from the UI override when one is active. Otherwise it uses the
     * integration configuration, falling back to the connection URL; URL.getPort gives -1 when the
     * URL has no explicit port.
     */
    public HttpsURLConnection setSSLFactoryforConnection(HttpsURLConnection ucl) throws Exception {

        String keyStorePath = DC_KEYSTORE_PATH;
        char[] keystorePassphrase = DC_KEYSTORE_PASSPHRASE;
        int dcPort;
        String host;
        if (DCBundlingUtil.isDCConfigurationValueOverriddenForUI()) {
            host=  DCBundlingUtil.getOverridenDCConfigurationForUIOperation("SERVER");
            dcPort = Integer.parseInt(DCBundlingUtil.getOverridenDCConfigurationForUIOperation("PORT"));
        } else {
            JSONObject dcAppJSON = null;
            try {
                dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dcAppJSON.has("server")) {
                host = dcAppJSON.getString("server");
            } else {
                host = ucl.getURL().getHost();
            }
            if (dcAppJSON.has("port")) {
                dcPort = dcAppJSON.getInt("port");
            } else {
                dcPort = ucl.getURL().getPort();
            }
        }
        SSLSocketFactory sdpSSLSocketFactory;
        // A class-level lock keeps concurrent connections from writing and reading the keystore
        // file at the same time.
        synchronized (DCCommonUtil.class) {
            handleKeystoreFile(host, dcPort, DCCommonUtil.DC_KEYSTORE_PATH, DCCommonUtil.DC_KEYSTORE_PASSPHRASE, "uemproducts");
            sdpSSLSocketFactory = getSSLSocketFactory(keyStorePath, keystorePassphrase);
        }
        ucl.setSSLSocketFactory(sdpSSLSocketFactory);
        return ucl;
    }

    /**
     * Builds a TLS factory whose key and trust material both come from the keystore file; returns
     * null when the file cannot be loaded or the context cannot be set up.
     */
    public SSLSocketFactory getSSLSocketFactory(String keyStoreFilePath, char[] keyStorePassPhrase) {
        SSLSocketFactory sdpSSLSocketFactory = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream keyStoreIn = new FileInputStream(keyStoreFilePath)) {
                keyStore.load(keyStoreIn, keyStorePassPhrase);
            }
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePassPhrase);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            TrustManager tm[] = tmf.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tm, null);
            sdpSSLSocketFactory = sslContext.getSocketFactory();
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in initating SSL socket factory");
            ex.printStackTrace();
        }
        return sdpSSLSocketFactory;
    }
    /**
     * Base URL of the integrated server as stored in the integration settings;
     * createSDPURLConnection joins relative paths to it.
     */
    public String getDCAppURL() throws Exception {
       return IntegrationUtil.getInstance().getMEAppURL("UEM Products");
    }
    public String getDCApiKey() throws Exception {
        return getDCApiKey(false);
    }
    /**
     * Returns the stored access token when present, otherwise the configured apiKey, or null when
     * the integration is not registered. For products other than the two excluded names, the first
     * call without isSyncTech syncs the administrator to the server and checks that user's roles.
     * isAdminSynched is set when the roles include all of Integ_Asset, Integ_Full and Integ_RMC,
     * or when the key's user is not named admin. Once the flag is set, the sync is not tried
     * again.
     */
    public String getDCApiKey(boolean isSyncTech) throws Exception {
        if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) { //No I18N
            JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationService("UEM Products");   //No I18N
            // Only the first action's request configuration is read for the auth details.
            JSONObject actions = serviceDetails.getJSONArray("actions").getJSONObject(0); //NO I18N
            JSONObject authdetails = actions.getJSONObject("request_configs").getJSONObject("auth_details"); //NO I18N
            String apiKey =  authdetails.has("accesstoken") ?  authdetails.getString("accesstoken") : serviceDetails.getJSONObject("configuration").getString("apiKey");  //NO I18N
            String uemIntegProdName = UEMMetaDataUtil.getProductName();
            if(!"Endpoint Central".equals(uemIntegProdName) && !"Endpoint Central(formerly Desktop Central)".equals(uemIntegProdName)){ //NO I18N
                // isSyncTech lets a caller fetch the key without triggering this sync.
                if(!DCAPIChannel.isAdminSynched && !isSyncTech){
                    Long userID = ServiceDeskUtil.getInstance().getUserID("administrator");
                    if(userID != null){
                        DCBundlingUtil.getInstance().syncTechToDC(userID);
                        JSONObject userMeta = DCAPIChannel.getInstance().getUserMeta(apiKey);
                        if(userMeta != null && userMeta.has("name")){
                            String userName = userMeta.getString("name");
                            if(userMeta.has("allRoles")){
                                JSONArray allRoles = userMeta.getJSONArray("allRoles");
                                boolean hasAssetRole = false, hasFullRole = false, hasRMC = false;
                                int length = allRoles.length();
                                for(int i = 0; i < length; i++){
                                    String role = allRoles.getString(i);
                                    if("Integ_Asset".equals(role)){
                                        hasAssetRole = true;
                                    }else if("Integ_Full".equals(role)){
                                        hasFullRole = true;
                                    }else if("Integ_RMC".equals(role)){
                                        hasRMC = true;
                                    }
                                    if(hasAssetRole && hasFullRole && hasRMC){
                                        DCAPIChannel.isAdminSynched = true;
                                    }
                                }
                            }
                            // A key that belongs to a user other than admin also stops further
                            // sync attempts, even when roles are missing.
                            if(!"admin".equals(userName) && !DCAPIChannel.isAdminSynched){
                                DCAPIChannel.isAdminSynched = true;
                                logger.log(Level.INFO, "Not trying to sync integ user to UEM.");
                            }
                        }
                    }
                }
            }
            return apiKey;
        }
        return null;
    }

    /**
     * Always reports success without contacting the server; a subclass chosen by getInstance can
     * override it.
     */
    public boolean deleteMappingDetailsToDC(Long accID, Long siteId) {
        boolean status = true;
        return status;
    }
}
