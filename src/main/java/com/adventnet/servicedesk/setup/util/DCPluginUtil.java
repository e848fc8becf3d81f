/*
 * Sends the outgoing mail server settings from a mail form to the integrated endpoint management
 * server's plugin servlet and reads its XML reply. updateMailServerSettings proceeds only when
 * isMEAppIntegrated and isServiceEnabled both report true for the integration. It posts to the URL
 * built by getDCPluginServletURL using addRequestParameter, and parses the reply with
 * createDocument. Other helpers repeat the integration check, look up a login's domain name and
 * expose the integrated server's protocol, host and port.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCPluginUtil {
	private static DCPluginUtil dcPluginUtil = null;
	private static Logger logger = Logger
			.getLogger(DCPluginUtil.class.getName());

	protected DCPluginUtil() {

	}

	/**
	 * The single instance is created on the first call and reused afterwards.
	 */
	public static DCPluginUtil getInstance() {
		if (dcPluginUtil == null) {
			dcPluginUtil = new DCPluginUtil();
		}
		return dcPluginUtil;
	}

	public void updateMailServerSettings(HttpServletRequest request,
			EMailDefForm emailForm) {
		boolean status = false;
		PostMethod method = null;
		try {
			// Returns quietly without posting anything when the integration is missing or its
			// service is disabled.
			boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
			if (!isDCIntegrated) {
				return;
			}
			String isShowDCMenu = IntegrationUtil.getInstance().isServiceEnabled("UEM Products") ? "true" : "false";
			if (isShowDCMenu != null
					&& isShowDCMenu.equalsIgnoreCase("true")) {

			} else {
				return;
			}
			String servletUrl = getDCPluginServletURL();
			// The true argument makes the connection manager close each connection after use, so
			// no connection is kept between calls.
			HttpClient httpClient = new HttpClient(new SimpleHttpConnectionManager(true));
			// For non-MSP licences the current session id is appended to the servlet URL as a
			// ticket; MSP licences post to the plain URL.
			if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
				String sessoinID = request.getSession().getId();
				servletUrl = SDPAuthenticationUtil.getInstance()
						.appendTicketToPluginURL(servletUrl, sessoinID);
			}
			method = new PostMethod(servletUrl);

			HttpClientParams params = new HttpClientParams();
			params.setContentCharset("UTF-8");
			httpClient.setParams(params);
			// Redirects are not followed, so a redirecting reply is parsed as it stands.
			method.setFollowRedirects(false);
			addRequestParameter(method, "action", "updateMailSettings");
			String serverName = emailForm.getOutgoingHost();
			String port = emailForm.getOutgoingPort();
			String userName = emailForm.getSmtpUserName();
			String password = emailForm.getSmtpPassword();
			String needAuthentication = emailForm.getRequireAuthentication();
			String senderName = emailForm.getSenderName();
			String senderAddress = emailForm.getFromEmail();
			String isTLSEnabled = emailForm.getOutgoingTlsEnabled();
			String emailType = emailForm.getOutgoingEmailType();

			addRequestParameter(method, "smtpHost", serverName);
			addRequestParameter(method, "smtpPort", port);
			addRequestParameter(method, "senderName", senderName);
			addRequestParameter(method, "senderAddress", senderAddress);
			addRequestParameter(method, "tlsEnabled", isTLSEnabled);

			// Credentials are sent only when the flag is exactly "true", which is case-sensitive;
			// any other value sends needAuthentication=false and no user name or password.
			if ("true".equals(needAuthentication)) {
				addRequestParameter(method, "smtpUserName", userName);
				addRequestParameter(method, "smtpPassword", password);
				addRequestParameter(method, "needAuthentication", "true");
			} else {
				addRequestParameter(method, "needAuthentication", "false");
			}

			// smtpsEnabled is false only for the type "smtp" in any case; null or any other type
			// sends true.
			if (emailType != null && emailType.equalsIgnoreCase("smtp")) {
				addRequestParameter(method, "smtpsEnabled", "false");
			} else {
				addRequestParameter(method, "smtpsEnabled", "true");
			}

			httpClient.executeMethod(method);
			// A reply that cannot be parsed yields a null document, so the status loop is skipped
			// without an error.
			Document doc = createDocument(method.getResponseBodyAsStream());
			if (doc != null) {
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("MailerStatus");
				// status becomes true if any MailerStatus element has status="running".
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					Node statusNode = map.getNamedItem("status");
					String statusValue = statusNode.getNodeValue();
					if (statusValue != null && statusValue.equals("running")) {
						status = true;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "updateMailServerSettings() Exception : ", e);
		} finally {
			// method is still null when the early returns happen, so only a created request
			// releases its connection.
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	public void addRequestParameter(PostMethod method, String paramName,
			String paramValue) throws Exception {
		// Null names or values and the literal string "null" are skipped, so a missing form field
		// is left out of the post rather than sent as text.
		if (paramName != null && paramValue != null
				&& !paramValue.equals("null")) {
			method.addParameter(paramName, paramValue);
		}
	}

	public Document createDocument(InputStream ic) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			dbfactory.setValidating(false);
			// The builder comes from VulnerabilityUtil.applyXXEFix applied to the factory, not
			// from the factory directly.
			DocumentBuilder builder = VulnerabilityUtil.getInstance()
					.applyXXEFix(dbfactory);
			builder.getDOMImplementation();
			// A null stream produces an empty document rather than null; null is returned only
			// when building or parsing throws.
			if (ic == null) {
				doc = builder.newDocument();
			} else {
				doc = builder.parse(ic);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "createDocument() Exception : ", ex);
		}
		return doc;
	}

	public String getDCPluginServletURL() {
		String serverName = "";
		
		try {
			// If this lookup throws, serverName stays empty and the returned URL is just
			// "/servlets/DCPluginServelet".
			serverName = DCCommonUtil.getInstance().getDCAppURL();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String servletUrl = serverName + "/servlets/DCPluginServelet";
		return servletUrl;
	}

	/**
	 * True only when the integration exists and its service is enabled, the same pair of checks
	 * that gate updateMailServerSettings.
	 */
	public boolean isDCSeverAndPluginEnabled() throws Exception {
		boolean isModeEnabled = false;
		boolean isDCIntegrated =  IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
		String isDCPluginMode = IntegrationUtil.getInstance().isServiceEnabled("UEM Products") ? "true" : "false";
		if (isDCIntegrated && isDCPluginMode.equalsIgnoreCase("true")) {
			isModeEnabled = true;
		}
		return isModeEnabled;
	}

	public String getLoginUserDomainName(Long loginID) {
		ArrayList aaaloginarrList = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(
					Table.getTable("AaaLogin"));
			Criteria crit = new Criteria(
					Column.getColumn("AaaLogin", "LOGIN_ID"), loginID,
					QueryConstants.EQUAL);
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			DataObject userNameDO = DataAccessUtil.getInstance().get(sq);
			// Returns DOMAINNAME from the first matching AaaLogin row; no match or a query error
			// gives null.
			if (userNameDO.size("AaaLogin") > 0) {
				Row aaaloginRow = userNameDO.getRow("AaaLogin");
				return (String) aaaloginRow.get("DOMAINNAME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
    public Properties getDCProductDetails() {
        Properties prodProps = new Properties();
        try {
        	// Keys protocol, hostName and port come from the JSON fields protocol, server and
        	// port. If a lookup throws, the properties already set are kept and the rest are left
        	// unset.
        	JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
        	prodProps.put("protocol", dcAppJSON.get("protocol").toString());
        	prodProps.put("hostName", dcAppJSON.get("server").toString());
        	prodProps.put("port", dcAppJSON.get("port").toString());
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return prodProps;
    }

}
