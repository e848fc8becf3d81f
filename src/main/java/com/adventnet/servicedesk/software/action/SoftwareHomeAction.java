/*
 * Serves the software inventory screens as a Struts action: the software home page, the software
 * detail sub-pages, and many AJAX calls that act on software, licences and suites. execute first
 * requires ITHelpdesk mode and the ViewInventoryWS role, and checks access to any site parameter.
 * It then dispatches on the "operation" (or "action") request parameter through a chain of if
 * blocks. A branch either sets request attributes and returns a named forward, or writes a
 * plain-text, XML or JSON body itself and returns null. An exception escaping the dispatch is
 * rolled back, logged and shown as a failure message on the home page. Private helpers build XML
 * from rows, delete licences, and delete software in a user transaction after recording CI history
 * for the affected workstations.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.core.SoftwareFactory;
import com.adventnet.servicedesk.software.form.SoftwareHomeForm;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.LicenseDetails;
import com.adventnet.servicedesk.software.util.SoftwareTypeDetails;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request data in fields; everything a request needs lives in locals inside execute,
 * because Struts shares one action instance across requests.
 */
public class SoftwareHomeAction extends Action {

	private Logger logger = Logger.getLogger(SoftwareHomeAction.class.getName());

	/**
	 * Returns null whenever the branch has already written the response body, and an ActionForward
	 * when a JSP view should render. A request without ITHelpdesk mode or the ViewInventoryWS role
	 * never reaches any operation.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
		if (MDHSettings.getInstance().isITHelpdesk()) {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
				return mapping.findForward("AuthError");
			}
			// Also the destination the outer catch uses, so any failure in a branch lands on the
			// home page.
			String forward = "showHomePage";
			// Read before the dispatch so the outer catch has a message to log and display; it is
			// the licence add error text whatever the operation was.
			String message = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.asset.software.license.adderror");
			req.setAttribute("tabName", "Software");
			// When neither "operation" nor "action" is sent, operation stays null and the home
			// page branch handles the request.
			String operation = req.getParameter("operation");
			if (operation == null) {
				operation = req.getParameter("action");
			}
			SDResourceBundle bnd = new SDResourceBundle(req);
			// "site" takes precedence over "siteId". This parse runs before the try block, so
			// non-numeric text raises NumberFormatException out of execute rather than reaching
			// the outer handler.
			String siteId1 = req.getParameter("site") == null ? req.getParameter("siteId") : req.getParameter("site");
			if (siteId1 != null) {
				// Applies to every operation, including page forwards; a denied site always gets a
				// plain "failure: " text body, which AJAX callers can read.
				if (!SoftwareUtil.getInstance().isUserCanAccessSite(Long.parseLong(siteId1))) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print("failure: " + bnd.getString("sdp.common.noprivilege"));
					out.close();
					return null;
				}
			}
			ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
			SoftwareHomeForm formObj = (SoftwareHomeForm) form;
			try {
				if (!sdutil.isAssetBuild()) {
					req.setAttribute("leftPanelView", "Software Summary");
				}
				// The returned object is not kept here; later branches call getSDAuthorizationUtil
				// again for each permission check.
				ServiceDeskUtil.getSDAuthorizationUtil();
				// Home page branch. The site comes from the "site" parameter, else from the
				// swlist_siteId cookie, else -1. Example: no parameter and a cookie value "5" give
				// siteId 5, labelled by getSiteName(5).
				if (operation == null || "showhomepage".equals(operation)) {
					req.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.software"));
					Long siteId = null;
					if (req.getParameter("site") != null) {
						siteId = Long.parseLong(req.getParameter("site"));
					}
					if (siteId == null) {
						String tmpId = CommonAssetUtil.getInstance().getCookieValue(req, "swlist_siteId");
						if (tmpId != null) {
							siteId = Long.valueOf(tmpId);
						} else {
							siteId = -1L;
						}
					}
					Map userSites = new SoftwareUtil().getUserSites();
					// The site selector is shown when the user has several sites, or one site plus
					// the "Resources not in any site" role.
					if (userSites.size() > 1 || (userSites.size() == 1 && sdutil.isUserContainsRole("Resources not in any site"))) {
						req.setAttribute("showSiteComponent", Boolean.TRUE);
					}
					// A positive id shows that site's name and -2 shows the no-site label. Every
					// other value, including -1 and 0, shows the all-sites label.
					if (siteId > 0) {
						req.setAttribute("selectedSiteName", sdutil.getSiteName(siteId));
					} else if (siteId == -2) {
						req.setAttribute("selectedSiteName", new SDResourceBundle(req).getString("sdp.admin.technician.addtechnician.nosite"));
					} else {
						req.setAttribute("selectedSiteName", new SDResourceBundle(req).getString("sdp.reports.globalview.allsites"));
					}
					req.setAttribute("organizationName", CommonAssetUtil.getInstance().getOrganizationName());
					return mapping.findForward(forward);
				}
				// Returns an XML <data> document describing the compliance of one software, either
				// overall or per site, depending on access and the chosen site.
				if ("fetchunderlicensedsites".equals(operation)) {
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = -1L;
					if (req.getParameter("siteId") != null) {
						siteId = Long.valueOf(req.getParameter("siteId"));
						// A siteId of 0 is treated the same as -1.
						if (siteId == 0) {
							siteId = -1L;
						}
					}
					// Wraps the counts that are embedded in the violation and overlicense
					// messages, so the client can render them as clickable text.
					String aTagStart = "<a href=\"javascript:void(0)\" class=\"txt-ul\">";
					String aTagEnd = "</a>";
					out.print("<?xml version=\"1.0\" ?>");
					out.print("<data>");
					Map userSites = new SoftwareUtil().getUserSites();
					boolean overallCompliance = true;
					// Restricted access turns off the overall figure. With -1 and exactly one site
					// and no "Resources not in any site" role, siteId narrows to that one site
					// (the loop runs once). With no sites but that role, siteId becomes -2.
					if (sdutil.isRestrictedAccess()) {
						overallCompliance = false;
						if (siteId != null && siteId == -1L) {
							if (userSites != null && userSites.size() == 1 && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
								Iterator it = userSites.keySet().iterator();
								while (it.hasNext()) {
									siteId = (Long) it.next();
								}
							} else if (userSites != null && userSites.size() == 0 && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
								siteId = -2L;
							}
						}
					}
					if (ServiceDeskUtil.isMSPLicense()) {
						String accId = req.getParameter("persistentAccountId");
						// A null account id also differs from "0", so a missing parameter turns
						// the overall figure off under isMSPLicense.
						if (!"0".equals(accId)) {
							overallCompliance = false;
						}
					}
					// The overall figure is used only while it is still enabled, the site is -1,
					// and the user has zero or one site. Compliance type 1 maps to the compliant
					// label, 2 to underlicensed and 3 to overlicensed; null or any other id gives
					// an empty element.
					if (overallCompliance && siteId != null && siteId == -1L && userSites != null && (userSites.size() == 1 || userSites.size() == 0)) {
						Long complianceTypeId = new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
						String complianceType = "";
						if (complianceTypeId != null) {
							if (complianceTypeId == 1L) {
								complianceType = bnd.getString("sdp.asset.software.compliant");
							} else if (complianceTypeId == 2L) {
								complianceType = bnd.getString("sdp.asset.software.underlicensed");
							} else if (complianceTypeId == 3L) {
								complianceType = bnd.getString("sdp.asset.software.overlicensed");
							}
						}
						out.print("<overallCompliance>" + complianceType + "</overallCompliance>");
					} else if (siteId == -1L) {
						// The map is keyed 1L, 2L and 3L, and this branch expects keys 2L and 3L
						// to be present. Example: {1:4, 2:0, 3:2} writes no violation and an
						// overlicense element with "2" as a link. With {1:4, 2:0, 3:0}, admins get
						// the overall type and other users get a compliant element.
						HashMap data = new SoftwareUtil().getSiteBasedCompliance(softwareId, siteId);
						String[] args1 = { aTagStart + data.get(2L) + aTagEnd };
						if (Integer.valueOf(data.get(2L).toString()) > 0) {
							out.print("<violation><![CDATA[" + bnd.getString("ae.software.violation", args1) + "]]></violation>");
						}
						String[] args2 = { aTagStart + data.get(3L) + aTagEnd };
						if (Integer.valueOf(data.get(3L).toString()) > 0) {
							out.print("<overlicense><![CDATA[" + bnd.getString("ae.software.overlicense", args2) + "]]></overlicense>");
						} else {
							if (data.get(1L) != null) {
								if (sdutil.isUserContainsRole("SDAdmin")) {
									Long complianceTypeId = null;
									// For admins under isMSPLicense with an account other than
									// "0", the type is forced to 1 and shows as compliant;
									// otherwise it is read from the repository.
									if (ServiceDeskUtil.isMSPLicense()) {
										String accId = req.getParameter("persistentAccountId");
										if (!"0".equals(accId)) {
											complianceTypeId = new Long(1L);
										} else {
											complianceTypeId = new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
										}
									} else {
										complianceTypeId = new SoftwareRepository().getSoftwareComplianceTypeId(softwareId);
									}
									String complianceType = "";
									if (complianceTypeId != null) {
										if (complianceTypeId == 1L) {
											complianceType = bnd.getString("sdp.asset.software.compliant");
										} else if (complianceTypeId == 2L) {
											complianceType = bnd.getString("sdp.asset.software.underlicensed");
										} else if (complianceTypeId == 3L) {
											complianceType = bnd.getString("sdp.asset.software.overlicensed");
										}
									}
									out.print("<overallCompliance>" + complianceType + "</overallCompliance>");
								} else {
									out.print("<compliant>" + bnd.getString("sdp.asset.software.compliant") + "</compliant>");
								}
							}
						}
					} else if (siteId > 0 || siteId == -2L) {
						// For one site or -2, the first positive count in the order 1, 2, 3
						// decides the label. Example: {1:0, 2:3, 3:1} gives underlicensed.
						// Negative ids other than -1 and -2 produce only an empty <data></data>.
						HashMap data = new SoftwareUtil().getSiteBasedCompliance(softwareId, siteId);
						String complianceType = "";
						if (data.get(1L) != null && Integer.valueOf(data.get(1L).toString()) > 0) {
							complianceType = bnd.getString("sdp.asset.software.compliant");
						} else if (data.get(2L) != null && Integer.valueOf(data.get(2L).toString()) > 0) {
							complianceType = bnd.getString("sdp.asset.software.underlicensed");
						} else if (data.get(3L) != null && Integer.valueOf(data.get(3L).toString()) > 0) {
							complianceType = bnd.getString("sdp.asset.software.overlicensed");
						}
						out.print("<overallCompliance>" + complianceType + "</overallCompliance>");
					}
					out.print("</data>");
					out.close();
					return null;
				}
				// Deletes the licences listed in "alllicenses". Under restricted access every id
				// is checked first, and the first denied one returns the no-privilege text before
				// anything is deleted.
				if ("removeSoftwareLicenses".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "DeleteInventoryWS")) {
						if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							String[] licIds = req.getParameterValues("alllicenses");
							for (String licId : licIds) {
								if (!AssetUtil.getInstance().isUserAllowed(userId, Long.valueOf(licId))) {
									req.setAttribute("technicianAllowed", "false");
									out.print(bnd.getString("sdp.common.noprivilege"));
									out.close();
									return null;
								}
							}
						}
						// Writes "success" or the resolved error message from handleDeleteLicense.
						out.print(handleDeleteLicense(req));
					} else {
						out.print(bnd.getString("sdp.inventory.workstation.scan.err.msg.noaccessgrant"));
					}
					out.close();
					return null;
				}
				// Records installation of one software on the workstations given. With no
				// workstationId parameter, null is passed as the workstation array. Failures from
				// the factory come back as "failed : " plus the exception message.
				if ("addsoftwareinstallation".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwares = { Long.valueOf(req.getParameter("softwareId")) };
					Long[] workstations = null;
					boolean isUserAllowedToViewAsset = true;
					if (req.getParameterValues("workstationId") != null) {
						String[] params = req.getParameterValues("workstationId");
						workstations = new Long[params.length];
						int i = 0;
						for (String param : params) {
							workstations[i++] = Long.valueOf(param);
							if (sdutil.isRestrictedAccess()) {
								// i was already advanced by the post-increment, so i - 1 indexes
								// the workstation just parsed. Checking stops at the first
								// disallowed workstation.
								isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(sdutil.getUserId(), workstations[i - 1]);
								if (isUserAllowedToViewAsset == false) {
									break;
								}
							}
						}
					}
					if (isUserAllowedToViewAsset == false) {
						req.setAttribute("technicianAllowed", "false");
						out.print(bnd.getString("sdp.common.noprivilege"));
						out.close();
						return null;
					}
					try {
						new SoftwareFactory().addSoftwareInstallation(workstations, softwares, sdutil.getUserId());
						out.print("success");
					} catch (Exception exp) {
						out.print("failed : " + exp.getMessage());
					}
					out.close();
					return null;
				}
				// Moves the "alllicenses" licences to the chosen site. This needs
				// CreateInventoryWS, and any siteId sent must pass the site access check.
				if ("allocateLicenseToSite".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();

					if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "CreateInventoryWS")) {
						Map userSites = new SoftwareUtil().getUserSites();
						Long selectedSiteId = -1L;
						if (req.getParameter("siteId") != null) {
							selectedSiteId = Long.valueOf(req.getParameter("siteId"));
							if (!SoftwareUtil.getInstance().isUserCanAccessSite(selectedSiteId)) {
								out.print("failure: " + bnd.getString("sdp.common.noprivilege"));
								out.close();
								return null;
							}
						}
						// Allocation happens only for a site in the user's map other than -1, or
						// for -2. Otherwise neither outcome is printed and the body stays empty.
						if ((userSites != null && userSites.containsKey(selectedSiteId) && selectedSiteId != -1) || selectedSiteId == -2) {
							String site = (String) userSites.get(selectedSiteId);
							// Ids missing from the site map, such as -2, are labelled with the
							// organisation-wide option text built from the organisation name.
							site = site == null ? bnd.getString("sdp.inventory.swdetails.orgselectoption", new String[] { CommonAssetUtil.getInstance().getOrganizationName() }) : site;

							String[] tmpValues = req.getParameterValues("alllicenses");
							List licenseIds = new ArrayList(tmpValues.length);
							Boolean isSiteRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
							Long userId = ServiceDeskUtil.getInstance().getUserId();

							// Every licence is checked before allocateLicenseToSite runs, so a
							// denied licence forwards to AuthError with nothing allocated.
							for (String tmpValue : tmpValues) {
								if (isSiteRestricted) {
									if (!AssetUtil.getInstance().isUserAllowed(userId, Long.valueOf(tmpValue))) {
										return mapping.findForward("AuthError");
									}
								}
								licenseIds.add(Long.valueOf(tmpValue));
							}
							if (CommonAssetUtil.getInstance().allocateLicenseToSite(licenseIds, selectedSiteId, false)) {
								out.print(bnd.getString("sdp.swdetailspage.allocatedtositeinfo", new String[] { site }));
							} else {
								out.print("failed");
							}
						}
					} else {
						out.print(bnd.getString("sdp.inventory.workstation.scan.err.msg.noaccessgrant"));
					}
					out.close();
					return null;
				}
				// The HTML body is produced entirely by SoftwareUtil.getGraph from the request.
				if ("getGraph".equals(operation)) {
					res.setContentType("text/html");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					out.print(new SoftwareUtil().getGraph(req));
					out.close();
					return null;
				}
				if ("fetchlicensecount".equals(operation)) {
					// Both parameters are parsed outside the inner try, so a missing or
					// non-numeric value reaches the outer handler and the home page forward. The
					// body is a single element such as <unused license='12'/>.
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					Long siteId = Long.valueOf(req.getParameter("siteId"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					try {
						Long unusedLicenses = new SoftwareUtil().getUnusedLicenseInformationByMfg(swManufacturer, siteId);
						out.print("<unused license='" + unusedLicenses + "'/>");
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						out.print("failed : " + e.getMessage());
						out.close();
						return null;
					}
				}
				if ("agreementexpiryinfo".equals(operation)) {
					// Writes one element whose three attributes come from the "expired",
					// "expirein7" and "expirein30" entries of the returned table.
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					try {
						Hashtable hash = new SoftwareUtil().getLicenseAgreementExpiryInformation(swManufacturer);
						out.print("<expiry expired='" + hash.get("expired") + "' expirein7='" + hash.get("expirein7") + "' expirein30='" + hash.get("expirein30") + "'/>");
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						out.print("failed : " + e.getMessage());
						out.close();
						return null;
					}
				}
				if ("fetchrarelyusedlicensecount".equals(operation)) {
					// Same shape as fetchlicensecount, reporting the rarely used licence count for
					// the manufacturer and site.
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					Long siteId = Long.valueOf(req.getParameter("siteId"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					try {
						Long rarelyUsedLicenses = new SoftwareUtil().getRarelyUsedLicenseCount(swManufacturer, siteId);
						out.print("<rarelyused license='" + rarelyUsedLicenses + "'/>");
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						out.print("failed : " + e.getMessage());
						out.close();
						return null;
					}
				}

				// The forward name is the operation itself, so the mapping must define a forward
				// with exactly that name.
				if ("showSuiteSoftwares".equals(operation) || "addToSuiteSoftware".equals(operation)) {
					return mapping.findForward(operation);
				}
				if ("showSuiteSettingsPage".equals(operation)) {
					// The page reads the suite's current scan rule from the scanRuleId attribute.
					req.setAttribute("scanRuleId", CommonAssetUtil.getInstance().getSuiteScanRuleValue(Long.valueOf(req.getParameter("softwareId"))));
					return mapping.findForward(operation);
				}
				// Saves the suite scan rule for a site. Under restricted access each workstation
				// must be allowed, and a disposed or expired workstation aborts with the
				// unauthorised message before anything is saved.
				if ("saveSuiteScanSettings".equals(operation)) {
					try {
						res.setContentType("text/plain");
						res.setCharacterEncoding("UTF-8");
						PrintWriter out = res.getWriter();
						Long[] suiteSoftwareId = formObj.getSoftwareId();
						Long suiteRuleId = Long.valueOf(req.getParameter("suiteRuleId"));
						Long siteId = Long.valueOf(req.getParameter("siteId"));
						Long[] workstationIds = formObj.getWsId();
						Boolean isSiteRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
						if (workstationIds != null && isSiteRestricted) {
							Long userId = ServiceDeskUtil.getInstance().getUserId();
							for (Long wsId : workstationIds) {
								if (!AssetUtil.getInstance().isUserAllowed(userId, wsId)) {
									return mapping.findForward("AuthError");
								}
							}
						}
						// A null workstation array skips validation and is passed to
						// updateSuiteScanSettings as null. Only the first software id of the form
						// is used.
						for (Long wsId : workstationIds == null ? new Long[0] : workstationIds) {
							if (AssetUtil.getInstance().isDisposedORExpired(wsId)) {
								throw new Exception(bnd.getString("api.validation.unauthorised"));
							}
						}
						new SoftwareUtil().updateSuiteScanSettings(siteId, suiteSoftwareId[0], suiteRuleId, workstationIds);
						out.print("success");
					} catch (Exception e) {
						e.printStackTrace();
						// Obtained again because the writer from the try block is out of scope
						// here.
						PrintWriter out = res.getWriter();
						out.print("failed : " + e.getMessage());
						out.close();
						return null;
					}
					return null;
				}
				// Marks the given workstations as suite installations of the software. When no
				// workstations or no softwareId are sent, nothing is updated but "success" is
				// still written.
				if ("addSuiteInstallation".equals(operation)) {
					try {
						res.setContentType("text/plain");
						res.setCharacterEncoding("UTF-8");
						PrintWriter out = res.getWriter();
						Long[] wsId = formObj.getWsId();
						if (wsId != null && wsId.length > 0 && req.getParameter("softwareId") != null) {
							if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								for (Long ws : wsId) {
									if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), ws)) {
										return mapping.findForward("AuthError");
									}
								}
							}
							// Runs after the access loop, so a disallowed workstation forwards to
							// AuthError before the disposed or expired check is reached.
							for (Long wsi : wsId) {
								if (AssetUtil.getInstance().isDisposedORExpired(wsi)) {
									throw new Exception(bnd.getString("api.validation.unauthorised"));
								}
							}
							Long softwareId = Long.valueOf(req.getParameter("softwareId"));
							new SoftwareUtil().updateAsSuiteInstallation(softwareId, wsId);
						}
						out.print("success");
					} catch (Exception e) {
						e.printStackTrace();
						PrintWriter out = res.getWriter();
						out.print("failed : " + e.getMessage());
						out.close();
						return null;
					}
					return null;
				}
				// Removes only the first selected software from the suite identified by the form's
				// suiteId.
				if ("deletefromsuite".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] swId = formObj.getSoftwareId();
					Long suiteId = formObj.getSuiteId();
					try {
						new SoftwareUtil().deleteFromSuite(suiteId, swId[0]);
						out.print("success");
					} catch (Exception exp) {
						exp.printStackTrace();
						out.print("failed : " + exp.getMessage());
					}
					out.close();
					return null;
				}
				// Needs ModifyInventoryWS. Each software is updated by a separate call with no
				// surrounding transaction here, so a failure part-way leaves the earlier ones
				// changed.
				if ("updateswmanufacturer".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					try {
						if (sdutil.isUserContainsRole("ModifyInventoryWS")) {
							Long manufacturerId = new Long(req.getParameter("softwareManufacturerId"));
							Long[] softwareIds = formObj.getSoftwareId();
							for (Long softwareId : softwareIds) {
								new SoftwareUtil().updateSoftwareManufacturer(softwareId, manufacturerId);
							}
							out.print(bnd.getString("sdp.admin.setup.productyype.updatemsg"));
						} else {
							out.print("failed : " + bnd.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
						}
					} catch (Exception ex) {
						// The raw exception message is written first, followed by the generic
						// "failed : " save-failure text, both in the same body.
						out.print(ex.getMessage());
						String[] args = new String[] { "'" + bnd.getString("sdp.inventory.detailWS.manufacturer") + "'" };
						out.print("failed : " + bnd.getString("sdp.admin.common.save.failure.defaulterror", args));
					}
					out.close();
					return null;
				}
				// Unlike the manufacturer update, the whole id array goes to the factory in one
				// call.
				if ("changeCategory".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					try {
						if (sdutil.isUserContainsRole("ModifyInventoryWS")) {
							Long swCategoryId = Long.valueOf(req.getParameter("softwareCategoryId"));
							new SoftwareFactory().updateSoftwareCategory(softwareIds, swCategoryId);
							out.print(bnd.getString("sdp.admin.setup.productyype.updatemsg"));
						} else {
							out.print("failed : " + bnd.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
						}
					} catch (Exception exp) {
						exp.printStackTrace();
						String[] args = new String[] { "'" + bnd.getString("sdp.admin.assetmgt.swcategory") + "'" };
						out.print("failed : " + bnd.getString("sdp.admin.common.save.failure.defaulterror", args));
					}
					out.close();
					return null;
				}
				// Needs DeleteInventoryWS; deleteSoftwares does the transactional delete and the
				// follow-up work.
				if ("deleteSoftwares".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					try {
						if (sdutil.isUserContainsRole("DeleteInventoryWS")) {
							deleteSoftwares(softwareIds);
							out.print(bnd.getString("sdp.inventory.softwareAction.deletedMsg"));
						} else {
							out.print(bnd.getString("sdp.api.errormessage.delete.operation.cannotbe.performed"));
						}
					} catch (Exception exp) {
						exp.printStackTrace();
						out.print("Failed : " + bnd.getString("sdp.inventory.softwareAction.deleteExceptionMsg"));
					}
					out.close();
					return null;
				}
				// Checks are made in this order: a running scheduled calculation gives
				// "compliance_running". Next, calculatePendingList with an empty modified list
				// gives "already_calculated". Finally, the calculation runs only when no scan is
				// running or the sdp.calculate.compliance system property is "true"; otherwise the
				// result is "scan_running".
				if ("calculatePendingList".equals(operation) || "runCompliance".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					try {
						if (sdutil.isUserContainsRole("ViewInventoryWS")) {
							if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
								out.print("compliance_running");
							} else if ("calculatePendingList".equals(operation) || "runCompliance".equals(operation)) {
								// runCompliance skips the empty-list test and recalculates even
								// when nothing is pending.
								if (ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().isEmpty() && "calculatePendingList".equals(operation)) {
									out.print("already_calculated");
								} else {
									Map scanDetails = CommonAssetUtil.getInstance().getRunningScanDetails();
									if (scanDetails.isEmpty() || "true".equals(System.getProperty("sdp.calculate.compliance"))) {
										new CalculateCompliance().calculate(softwareIds);
										out.print("success");
									} else {
										out.print("scan_running");
									}
								}
							} else {
								out.print("operation_failed");
							}
						} else {
							out.print("unauthorized");
						}
					} catch (Exception e) {
						e.printStackTrace();
						out.print("failure");
					}
					out.close();
					return null;
				}
				// Moves the selected software to the form's type. The factory's status code
				// decides between the success text and "failed : " with its message.
				if ("changeSWType".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					Long[] softwareIds = formObj.getSoftwareId();
					Long swTypeId = formObj.getSwTypeId();
					try {
						if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")) {
							DataTransferObject result = new SoftwareFactory().updateSoftwareType(swTypeId, softwareIds);
							if (result.statusCode == SoftwareConstants.SUCCESS) {
								out.print(bnd.getString("sdp.inventory.softwareAction.moveSuccessMsg"));
							} else {
								out.print("failed : " + result.message);
							}
						} else {
							out.print(bnd.getString("sdp.robo.messages.accessdenied"));
						}
					} catch (Exception exp) {
						exp.printStackTrace();
						out.print("failed : " + bnd.getString("sdp.inventory.softwareAction.moveFailMsg"));
					}
					out.close();
					return null;
				}
				// Adds software to a suite from the form data. On success, automatic discovery
				// runs for that suite, with siteId 0 or absent treated as -1.
				if ("addtosuite".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					DataTransferObject dtObject = new SoftwareFactory().addToSuiteSoftware(formObj);
					if (dtObject.statusCode == SoftwareConstants.SUCCESS) {
						out.print("success");
						Long siteId = -1L;
						if (req.getParameter("siteId") != null) {
							siteId = Long.valueOf(req.getParameter("siteId"));
							if (siteId == 0) {
								siteId = -1L;
							}
						}
						// "success" is already written at this point, so an exception here reaches
						// the outer handler after the body has started.
						new SoftwareUtil().executeSuiteAutomaticDiscovery(formObj.getSuiteId(), siteId);
					} else {
						out.print("failed : " + dtObject.message);
					}
					out.close();
					return null;
				}
				// Needs ModifyInventoryWS. Each optional field is parsed only when its parameter
				// is sent and stays null otherwise, leaving updateSoftwareDetails to decide how
				// nulls are handled.
				if ("saveSoftwareDetails".equals(operation)) {
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS")) {
						out.print(bnd.getString("sdp.robo.messages.accessdenied"));
						out.close();
						return null;
					}
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long ciTypeId = null;
					Long softwareCategoryId = null;
					Long softwareTypeId = null;
					Long softwareManufacturerId = null;
					String description = null;
					Double cost = null;
					String[] imagesArr = null;
					if (req.getParameter("ciTypeId") != null) {
						ciTypeId = Long.valueOf(req.getParameter("ciTypeId"));
					}
					if (req.getParameter("softwareCategoryId") != null) {
						softwareCategoryId = Long.valueOf(req.getParameter("softwareCategoryId"));
					}
					if (req.getParameter("softwareTypeId") != null) {
						softwareTypeId = Long.valueOf(req.getParameter("softwareTypeId"));
					}
					if (req.getParameter("softwareManufacturerId") != null) {
						softwareManufacturerId = Long.valueOf(req.getParameter("softwareManufacturerId"));
					}
					if (req.getParameter("description") != null) {
						description = req.getParameter("description");
					}
					if (req.getParameter("cost") != null) {
						cost = Double.valueOf(req.getParameter("cost"));
					}
					// Inline images are processed before the details update, and the same array is
					// passed on to it.
					if (req.getParameter("images") != null) {
						imagesArr = req.getParameterValues("images");
						SoftwareUtil.getInstance().handleSoftwareInlineImages(imagesArr, softwareId);
					}
					// The status string returned by updateSoftwareDetails is written to the client
					// as is.
					String status = new SoftwareUtil().updateSoftwareDetails(softwareId, ciTypeId, softwareManufacturerId, softwareCategoryId, softwareTypeId, description, cost, imagesArr);
					out.print(status);
					out.close();
					return null;
				}
				if ("editSoftwareDetails".equals(operation)) {
					// The edit form is filled from getSoftwareDetailsForEdit and told whether the
					// software belongs to a suite family.
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					req.setAttribute("softwareDetails", new SoftwareUtil().getSoftwareDetailsForEdit(softwareId));
					req.setAttribute("isSuiteFamily", CommonAssetUtil.getInstance().isSuiteFamily(softwareId));
					return mapping.findForward(operation);
				}
				if ("showSuiteInstallations".equals(operation)) {
					return mapping.findForward(operation);
				}
				if ("showSoftwareDetails".equals(operation)) {
					// The site access check applies only when selectedSiteId is sent; without it,
					// siteId stays null and is passed on as null.
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if (req.getParameter("selectedSiteId") != null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
						if (!SoftwareUtil.getInstance().isUserCanAccessSite(siteId)) {
							return mapping.findForward("AuthError");
						}
					}
					Properties prop = new SoftwareUtil().getSoftwareCount(softwareId, siteId);
					String description = prop.getProperty("DESCRIPTION");
					if (description != null) {
						prop.setProperty("DESCRIPTION", description);
					}
					AssetUtil.getInstance();
					String ciTypeName = AssetUtil.getSwCIType(softwareId);
					// The page shows "-" when the software has no CI type.
					ciTypeName = ciTypeName == null ? "-" : ciTypeName;
					req.setAttribute("allowModification", ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS"));
					req.setAttribute("ciTypeName", ciTypeName);
					req.setAttribute("softwareId", softwareId);
					req.setAttribute("siteId", siteId);
					req.setAttribute("SW_PROPERTIES", prop);
					req.setAttribute("EXPIRY_DETAILS", new SoftwareUtil().getLicenseAgreementExpiryBySoftware(softwareId));
					return mapping.findForward(operation);
				}
				if ("showInstallationDetails".equals(operation)) {
					// The installation view defaults to the "unlicensed" filter when none is
					// given.
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if (req.getParameter("selectedSiteId") != null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					HashMap data = new SoftwareUtil().getSoftwareInstallationDetails(softwareId, siteId);
					String filterBy = req.getParameter("filterBy");
					if (filterBy == null) {
						filterBy = "unlicensed";
					}
					req.setAttribute("totalInstallations", data.get("totalInstallations"));
					req.setAttribute("licensed", data.get("licensed"));
					req.setAttribute("unlicensed", data.get("unlicensed"));
					req.setAttribute("filterBy", filterBy);
					return mapping.findForward(operation);
				}
				if ("showUserDetails".equals(operation)) {
					// The view gets the total user count plus the user and department data from
					// getSoftwareUserDetails.
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if (req.getParameter("selectedSiteId") != null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					HashMap data = new SoftwareUtil().getSoftwareUserDetails(softwareId, siteId);
					req.setAttribute("totalUsers", data.get("totalUsers"));
					req.setAttribute("user", data.get("user"));
					req.setAttribute("department", data.get("department"));
					return mapping.findForward(operation);
				}
				if ("showHistoryDetails".equals(operation)) {
					// Only forwards to the history view; the site id is parsed but not passed on.
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if (req.getParameter("selectedSiteId") != null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					return mapping.findForward(operation);
				}
				// Builds the licence summary. The total starts from the direct licences and adds
				// each upgrade count; any "Unlimited" makes it -1, which no later entry can undo.
				// Example: base "10" plus an upgrade "5" gives 15. A base of "Unlimited" gives the
				// "Unlimited" attribute.
				if ("showCompleteLicenseDetails".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if (req.getParameter("selectedSiteId") != null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					HashMap licenseDetail = new SoftwareUtil().getSoftwareLicensesDetails(softwareId, siteId);
					if (licenseDetail != null && licenseDetail.size() > 0) {
						String swName = null;
						HashMap baseHash = (HashMap) licenseDetail.get("directLicenseDetails");
						Long totalPurchased = 0L;
						Iterator it = baseHash.keySet().iterator();
						// Each base entry overwrites the name and count attributes and the running
						// total, so with several keys the last one iterated wins.
						while (it.hasNext()) {
							swName = (String) it.next();
							req.setAttribute("baseSoftwareName", swName);
							req.setAttribute("baseSoftwareLicenseCount", baseHash.get(swName));
							if (!baseHash.get(swName).toString().equals("Unlimited")) {
								totalPurchased = Long.valueOf(baseHash.get(swName).toString());
							} else {
								totalPurchased = -1L;
							}
						}
						HashMap upgradeHash = (HashMap) licenseDetail.get("upgradeLicenseDetails");
						Iterator it1 = upgradeHash.keySet().iterator();
						while (it1.hasNext()) {
							swName = (String) it1.next();
							// The >= 0 test keeps -1 in place once it is reached, even when later
							// upgrades have numeric counts.
							if (!upgradeHash.get(swName).toString().equals("Unlimited") && totalPurchased >= 0) {
								totalPurchased = totalPurchased + Long.valueOf(upgradeHash.get(swName).toString());
							} else {
								totalPurchased = -1L;
							}
						}
						if (totalPurchased >= 0) {
							req.setAttribute("totalLicenseCount", totalPurchased);
						} else {
							req.setAttribute("totalLicenseCount", "Unlimited");
						}
						if (upgradeHash.size() > 0) {
							req.setAttribute("upgradedSoftwares", upgradeHash);
							req.setAttribute("upgradedSoftwareDetails", (HashMap) licenseDetail.get("upgradedFromSoftwares"));
						}
						// Allocation data can overwrite baseSoftwareName set above. The fallback
						// below fills it only when neither source set a name.
						HashMap allocatedDetails = new SoftwareUtil().getAllocatdDetails(softwareId, siteId);
						if (allocatedDetails.size() > 0) {
							HashMap otherSWLicenseAllocated = (HashMap) allocatedDetails.get("otherSWLicenseAllocated");
							if (otherSWLicenseAllocated.size() > 0) {
								req.setAttribute("otherSWLicenseAllocated", otherSWLicenseAllocated);
								req.setAttribute("allocatedToOtherSoftwares", allocatedDetails.get("allocatedToOtherSoftwares"));
							}
							req.setAttribute("totalAllocated", allocatedDetails.get("totalAllocated"));
							req.setAttribute("baseSoftwareName", allocatedDetails.get("baseSoftwareName"));
							req.setAttribute("allocateBaseSoftwareCount", allocatedDetails.get("allocateBaseSoftwareCount"));
						}
						if (req.getAttribute("baseSoftwareName") == null) {
							req.setAttribute("baseSoftwareName", CommonAssetUtil.getInstance().getSoftwareName(softwareId));
						}
					}
					return mapping.findForward(operation);
				}
				if ("showsitebasedcompliance".equals(operation)) {
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					// The raw siteFilter string is passed to the String overload of
					// getSiteBasedCompliance.
					req.setAttribute("compliancedetails", new SoftwareUtil().getSiteBasedCompliance(softwareId, req.getParameter("siteFilter")));
					return mapping.findForward(operation);
				}
				if ("showautoallocatepage".equals(operation)) {
					return mapping.findForward(operation);
				}
				if ("showLicenseDetails".equals(operation)) {
					// The map is keyed by licence type id strings. An entry under "-4" with a
					// non-zero count becomes the companyWideLicenses attribute and is removed from
					// the map.
					Long softwareId = Long.valueOf(req.getParameter("softwareId"));
					Long siteId = null;
					if (req.getParameter("selectedSiteId") != null) {
						siteId = Long.valueOf(req.getParameter("selectedSiteId"));
					}
					Map hash = new SoftwareUtil().getLicensesByType(softwareId, siteId);
					LicenseDetails orgLicense = (LicenseDetails) hash.get("-4");
					if (orgLicense != null && !"0".equals(orgLicense.licenseCount)) {
						req.setAttribute("companyWideLicenses", orgLicense);
						// When that entry is unlimited, its count is copied onto the "-1" entry,
						// which is then re-put under its own licenseTypeId. This expects a "-1"
						// entry to exist.
						if (orgLicense.isUnlimitedPurchased) {
							LicenseDetails siteLicense = (LicenseDetails) hash.get("-1");
							siteLicense.licenseCount = orgLicense.licenseCount;
							hash.put(siteLicense.licenseTypeId, siteLicense);
						}
						hash.remove("-4");
					}
					if (hash.size() > 0) {
						// A "-3" entry with a count of "0" is dropped before the map is exposed as
						// licensesByType.
						LicenseDetails obj = (LicenseDetails) hash.get("-3");
						if (obj != null && "0".equals(obj.licenseCount)) {
							hash.remove(obj.licenseTypeId);
						}
						req.setAttribute("licensesByType", hash);
					}
					Map userSites = new SoftwareUtil().getUserSites();
					// Sites are listed only for users with more than one site. The
					// organisation-wide option is added only when access is neither restricted nor
					// under isMSPLicense.
					if (userSites.size() > 1) {
						String[] args = { CommonAssetUtil.getInstance().getOrganizationName() };
						if (!sdutil.isRestrictedAccess() && !ServiceDeskUtil.isMSPLicense()) {
							req.setAttribute("orgSelectOption", args);
						}
						req.setAttribute("usersites", userSites);
					}
					if (req.getParameter("licenseTypeId") != null) {
						req.setAttribute("licenseTypeId", req.getParameter("licenseTypeId"));
					} else {
						// Defaults the licence type filter to "-1" when the request does not name
						// one.
						req.setAttribute("licenseTypeId", "-1");
					}
					if (req.getParameter("upgradedFromFilter") != null) {
						req.setAttribute("upgradedFromFilter", req.getParameter("upgradedFromFilter"));
					}
					DataObject dObject = new SoftwareUtil().getUpgradedFromSoftwares(softwareId);
					// Rows are exposed only when the result contains the SoftwareList table.
					if (dObject.containsTable("SoftwareList")) {
						req.setAttribute("upgradedSoftwares", dObject.getRows("SoftwareList"));
					}
					return mapping.findForward(operation);
				}
				// Returns the manufacturer's managed software as XML built by convertAsXML. Any
				// failure, including a bad swManufacturer, is written as "failed : " plus the
				// message.
				if ("fetchsoftwarelist".equals(operation)) {
					try {
						res.setContentType("text/xml");
						res.setCharacterEncoding("UTF-8");
						Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
						DataObject dObj = new SoftwareUtil().getAllManagedSoftwaresAsDObject(swManufacturer, Boolean.TRUE, Boolean.TRUE);
						PrintWriter out = res.getWriter();
						out.print(convertAsXML(dObj));
						out.close();
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						PrintWriter out = res.getWriter();
						out.print("failed : " + e.getMessage());
						out.close();
						return null;
					}
				}
				// Writes one element per software type plus a Total element with id -1 holding the
				// sum. Example: counts 3 and 4 give a Total of 7. Type names are XML-encoded; an
				// empty list writes no body.
				if ("fetchsoftwarecount".equals(operation)) {
					Long swManufacturer = Long.valueOf(req.getParameter("swManufacturer"));
					Long siteId = Long.valueOf(req.getParameter("siteId"));
					res.setContentType("text/xml");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					try {
						ArrayList<SoftwareTypeDetails> list = new SoftwareUtil().getSoftwareCountByType(swManufacturer, siteId);
						if (list.size() > 0) {
							StringBuffer buffer = new StringBuffer();
							buffer.append("<data>");
							int total = 0;
							String swType = null;
							for (SoftwareTypeDetails std : list) {
								swType = XSSEncoder.getInstance().encodeXML(std.softwareType);
								buffer.append("<softwaretype id='" + std.softwareTypeId + "' type='" + swType + "' count='" + std.count + "'/>");
								total += std.count;
							}
							buffer.append("<softwaretype id='-1' type='Total' count='" + total + "'/>");
							buffer.append("</data>");
							out.print(buffer.toString());
							out.close();
						}
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						out.print("failed : " + e.getMessage());
						out.close();
						return null;
					}
				}
				// Reconcile Related Operations
				if ("validateSoftwareReconcile".equals(operation)) {
					// Needs exactly two selected ids, taken as parent first and child second. The
					// finally block writes the JSON in every case, so an exception message also
					// reaches the client under "message".
					Long[] softwareIds = formObj.getSoftwareId();
					res.setContentType("application/json");
					res.setCharacterEncoding("UTF-8");
					JSONObject response = new JSONObject();
					PrintWriter out = res.getWriter();
					try {
						if (softwareIds != null && softwareIds.length == 2) {
							if (SoftwareUtil.getInstance().validationSoftwaresReconcile(softwareIds[0], softwareIds[1])) {
								String parentSwName = CommonAssetUtil.getInstance().getSoftwareName(softwareIds[0]);
								String childSwName = CommonAssetUtil.getInstance().getSoftwareName(softwareIds[1]);
								JSONArray jArray = new JSONArray();
								jArray.put(new JSONObject().put("id", softwareIds[0]).put("name", parentSwName));
								jArray.put(new JSONObject().put("id", softwareIds[1]).put("name", childSwName));
								response.put("data", jArray);
								response.put("response", "success");
							} else {
								response.put("response", "failure");
								response.put("message", bnd.getString("sdp.software.reconcile.error.message"));
							}
						} else {
							throw new Exception(bnd.getString("sdp.software.reconcile.noselect.error.message"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						response.put("response", "failure");
						response.put("message", e.getMessage());
						return null;
					} finally {
						out.print(response);
						out.close();
					}
					return null;
				}
				if ("softwareReconcile".equals(operation)) {
					// Both ids are parsed before the permission check, so a missing or non-numeric
					// id goes to the outer handler. The merge needs both ModifyInventoryWS and
					// DeleteInventoryWS.
					Long parentSwId = Long.parseLong(req.getParameter("parentId"));
					Long childSwId = Long.parseLong(req.getParameter("childId"));
					res.setContentType("text/plain");
					res.setCharacterEncoding("UTF-8");
					PrintWriter out = res.getWriter();
					if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "ModifyInventoryWS") || !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(req, "DeleteInventoryWS")) {
						out.print(bnd.getString("sdp.robo.messages.accessdenied"));
						out.close();
						return null;
					}
					try {
						if (SoftwareUtil.getInstance().softwaresReconcile(parentSwId, childSwId)) {
							out.print("success");
						} else {
							out.print(bnd.getString("sdp.software.reconcile.error.message"));
						}
						out.close();
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						out.print(e.getMessage());
						out.close();
						return null;
					}
				}
				// An operation not matched by any branch above is answered with the AuthError
				// forward.
				return mapping.findForward("AuthError");
			} catch (Exception e) {
				// Rolls back any open transaction, logs the licence add error text, and queues it
				// as a failure message for the home page. This also happens when a branch had
				// already written part of a body.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new sw License form.");
				logger.log(Level.SEVERE, message, e);
				ServiceDeskUtil.addFailureMessage(req, message, true);
			}
			return mapping.findForward(forward);
		}
		// Reached only when the request is not in ITHelpdesk mode.
		return mapping.findForward("AuthError");

	}

	/**
	 * Converts the software rows of the given data object into XML.
	 * 
	 * @param dObj
	 */
	private String convertAsXML(DataObject dObj) throws Exception {
		// Produces <data> holding one <software id='...'> element per SoftwareList row, with the
		// name XML-encoded inside CDATA. Without that table the result is "<data></data>".
		// Example: id 42 named Foo gives <software id='42'><![CDATA[Foo]]></software>.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<data>");
		if (dObj.containsTable("SoftwareList")) {
			Row row = null;
			String nameTagStart = "<software id='#DATA#'><![CDATA[";
			String nameTagEnd = "]]></software>";
			String idText = "#DATA#";
			Iterator it = dObj.getRows("SoftwareList");
			while (it.hasNext()) {
				row = (Row) it.next();
				// The id is substituted into the template by replaceAll, which treats "#DATA#" as
				// a regular expression; it has no special characters, so it matches literally.
				buffer.append(nameTagStart.replaceAll(idText, row.get("SOFTWAREID").toString()) + XSSEncoder.getInstance().encodeXML(row.getString("SOFTWARENAME")) + nameTagEnd);
			}
		}
		buffer.append("</data>");
		return buffer.toString();
	}

	/**
	 * Requires the "alllicenses" parameter. A non-null DTO message is treated as a resource key;
	 * if the lookup fails, the key text is returned as is. Without a message, the native error
	 * text is used, and a SUCCESS status always replaces either with "success".
	 */
	private String handleDeleteLicense(HttpServletRequest req) throws Exception {
		String[] licIds = req.getParameterValues("alllicenses");
		Long[] licenseIds = new Long[licIds.length];
		int i = 0;
		for (String licId : licIds) {
			licenseIds[i++] = Long.valueOf(licId);
		}
		DataTransferObject resObj = CommonAssetUtil.getInstance().deleteLicenses(licenseIds);
		if (resObj.message != null) {
			try {
				resObj.message = ResourcesUtil.getInstance().getResourceBundle(req).getString(resObj.message);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		} else {
			resObj.message = resObj.nativeErrorMessage;
		}
		if (resObj.statusCode == SoftwareConstants.SUCCESS) {
			resObj.message = "success";
		}
		return resObj.message;
	}

	/**
	 * Does nothing for a null or empty array. The SoftwareInfo rows are read before the delete,
	 * because they supply both the CI history entries and the workstations whose scan time must be
	 * updated afterwards.
	 */
	private void deleteSoftwares(Long[] selectedSoftwareIds) throws Exception {
		if (selectedSoftwareIds != null && selectedSoftwareIds.length > 0) {
			ArrayList list = new ArrayList(selectedSoftwareIds.length);
			for (Long swId : selectedSoftwareIds) {
				list.add(swId);
			}
			// 8: IN comparison
			Criteria c = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), list.toArray(), QueryConstants.IN);
			DataObject swInstalledObj = DataAccessUtil.getInstance().get("SoftwareInfo", c);
			// Runs before the transaction begins, so its history entries are not undone by the
			// rollback below.
			handleSoftwareDeleteForCIHis(swInstalledObj);
			try {
				// Only the delete itself runs inside the user transaction; both catch blocks roll
				// it back and rethrow to the caller.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				new SoftwareUtil().deleteSoftwares(list);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (DataAccessException dae) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				dae.printStackTrace();
				throw dae;
			} catch (Exception e) {
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				e.printStackTrace();
				throw e;
			}
			try {
				// Failures to remove the image directories are only printed, because the software
				// rows are already committed.
				ImageUtil.getInstance().removeImageDirectory(selectedSoftwareIds, ImageUtil.UploadEntity.software_software_image);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// One entry per SoftwareInfo row, so a workstation that had two of the deleted titles
			// appears twice in the array.
			int wsIdCount = swInstalledObj.size("SoftwareInfo");
			if (wsIdCount > 0) {
				Long wsIds[] = new Long[wsIdCount];
				Iterator iterator = swInstalledObj.getRows("SoftwareInfo");
				int i = 0;
				Row swInfoRow;
				while (iterator.hasNext()) {
					swInfoRow = (Row) iterator.next();
					wsIds[i++] = (Long) swInfoRow.get("WORKSTATIONID");
				}
				AssetUtil.getInstance().updateLastAgentScanTime(wsIds);
			}
		}
	}

	/**
	 * Handle software deletion for CI History Addition.
	 * 
	 * @param swInstalledObj
	 * @throws Exception
	 */
	private void handleSoftwareDeleteForCIHis(DataObject swInstalledObj) throws Exception {
		// Does nothing for a null or empty object. Workstation ids are de-duplicated with a
		// LinkedHashSet, which keeps first-seen order, so each workstation gets exactly one
		// history entry.
		if (swInstalledObj != null && !swInstalledObj.isEmpty()) {
			List<Long> list = new ArrayList<Long>();

			Iterator iterator = swInstalledObj.getRows("SoftwareInfo");
			while (iterator.hasNext()) {
				list.add((Long) ((Row) iterator.next()).get("WORKSTATIONID"));
			}
			list = new ArrayList(new LinkedHashSet(list));
			for (Long wsId : list) {
				String softwareNames = null;
				// 0: EQUAL comparison
				Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL);
				// Filters the already loaded rows in memory to those of this workstation, then
				// joins their software names with commas. Example: workstation 7 with titles A and
				// B gives "A,B".
				Iterator itr = swInstalledObj.getRows("SoftwareInfo", cri);
				Row row = null;
				while (itr.hasNext()) {
					row = (Row) itr.next();
					if (softwareNames == null) {
						softwareNames = CommonAssetUtil.getInstance().getSoftwareName((Long) row.get("SOFTWAREID"));
					} else {
						softwareNames += "," + CommonAssetUtil.getInstance().getSoftwareName((Long) row.get("SOFTWAREID"));
					}
				}
				if (softwareNames != null) {
					ArrayList array = new ArrayList();
					array.add(softwareNames);
					// The joined names are passed as a single-element list, and the CI id is
					// looked up from the workstation id.
					CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, CMDBUtil.getInstance().getConfigurationItemID(wsId), "SoftwareInfo", 3, null, array, null);
				}
			}
		}
	}

}
