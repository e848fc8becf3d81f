package com.adventnet.servicedesk.common.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.software.SoftwareConstants;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.dto.DataTransferObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Asset helpers shared by the asset and software pages.
 */
public class CommonAssetUtil {

    private static CommonAssetUtil commonAssetUtil = null;
    /** The scans running now: scan name -> the text saying when it started. */
    private static final Map<String, String> runningScans = new ConcurrentHashMap<String, String>();

    public static synchronized CommonAssetUtil getInstance() {
        if (commonAssetUtil == null) {
            commonAssetUtil = new CommonAssetUtil();
        }
        return commonAssetUtil;
    }

    public String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The organisation's name (GlobalConfig Organization/NAME).
     */
    public String getOrganizationName() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("NAME", "Organization");
    }

    /**
     * The suite's scan rule: 1 a workstation has the suite when it has all the suite's software, 2 when
     * it has any of them.
     */
    public Object getSuiteScanRuleValue(Long suiteId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT RULEID FROM SuiteScanRule WHERE SUITEID = ?", suiteId);
        return rows.isEmpty() ? 1L : ((Number) rows.get(0)[0]).longValue();
    }

    /**
     * True when the software is a suite or belongs to one.
     */
    public Object isSuiteFamily(Long softwareId) throws Exception {
        return !SoftwareUtil.query("SELECT 1 FROM SoftwareList WHERE SOFTWAREID = ? AND ISSUITE = TRUE UNION ALL SELECT 1 FROM SuiteSoftware WHERE SOFTWAREID = ?", softwareId, softwareId).isEmpty();
    }

    public String getSoftwareName(Long softwareId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT SOFTWARENAME FROM SoftwareList WHERE SOFTWAREID = ?", softwareId);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    public Map getRunningScanDetails() {
        return runningScans;
    }

    /**
     * Deletes the licences (their installations become unlicensed); fails when one does not exist.
     */
    public DataTransferObject deleteLicenses(Long[] licenseIds) throws Exception {
        DataTransferObject dto = new DataTransferObject();
        dto.statusCode = SoftwareConstants.FAILURE;
        for (Long licenseId : licenseIds) {
            if (SoftwareUtil.query("SELECT 1 FROM SoftwareLicense WHERE LICENSEID = ?", licenseId).isEmpty()) {
                dto.message = "sdp.software.license.notfound";
                return dto;
            }
        }
        SoftwareUtil.inTransaction(() -> {
            for (Long licenseId : licenseIds) {
                SoftwareUtil.execute("UPDATE SoftwareList SET COMPLIANCETYPEID = NULL WHERE SOFTWAREID = (SELECT SOFTWAREID FROM SoftwareLicense WHERE LICENSEID = ?)", licenseId);
                SoftwareUtil.execute("DELETE FROM SoftwareLicense WHERE LICENSEID = ?", licenseId);
            }
            return null;
        });
        dto.statusCode = SoftwareConstants.SUCCESS;
        return dto;
    }

    /**
     * Moves the licences to the site (-2: to no site, company-wide); their installations become
     * unlicensed until compliance is calculated again (at once when recalculate).
     */
    public boolean allocateLicenseToSite(List licenseIds, Long siteId, boolean recalculate) throws Exception {
        Long site = siteId == -2 ? null : siteId;
        int changed = SoftwareUtil.inTransaction(() -> {
            int n = 0;
            for (Object licenseId : licenseIds) {
                SoftwareUtil.execute("UPDATE SoftwareList SET COMPLIANCETYPEID = NULL WHERE SOFTWAREID = (SELECT SOFTWAREID FROM SoftwareLicense WHERE LICENSEID = ?)", licenseId);
                SoftwareUtil.execute("UPDATE SoftwareInfo SET LICENSEID = NULL WHERE LICENSEID = ?", licenseId);
                n += SoftwareUtil.execute("UPDATE SoftwareLicense SET SITEID = ? WHERE LICENSEID = ?", site, licenseId);
            }
            return n;
        });
        if (recalculate && changed > 0) {
            new com.adventnet.servicedesk.software.util.CalculateCompliance().calculate(null);
        }
        return changed > 0;
    }

    /**
     * Marks a scan as running (name to the time it started).
     */
    public void addRunningScanDetail(String name, String startedOn) {
        runningScans.put(name, startedOn);
    }

    public void removeRunningScanDetail(String name) {
        runningScans.remove(name);
    }

    /**
     * True while a running scan's name starts with the given one (child scans are marked as
     * "ScanWorkstation-&lt;token&gt;-&lt;workstation id&gt;").
     */
    public boolean isOtherChildThreadRunning(String name) {
        return runningScans.keySet().stream().anyMatch(running -> running.startsWith(name));
    }

    /**
     * Adds the product type of the form (name, category id, resource type id); answers its row.
     */
    public DataObject addProductTypeInfo(SetUpCommonForm form) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ComponentType");
        row.set("COMPONENTTYPENAME", form.getName());
        row.set("RESOURCECATEGORYID", Long.valueOf(form.getCategory()));
        row.set("RESOURCETYPEID", Long.valueOf(form.getResourceType()));
        dataObject.addRow(row);
        return ResourcesUtil.getInstance().add(dataObject);
    }

    /** The region of the site (SiteDefinition.REGIONID). */
    public Long getRegionID(Long siteId) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT REGIONID FROM SiteDefinition WHERE SITEID = ?", siteId);
        return rows.isEmpty() || rows.get(0)[0] == null ? null : ((Number) rows.get(0)[0]).longValue();
    }

    /** The cost factor of that name (Purchase Cost, Operational Cost, Disposal Cost). */
    public Long getCostFactorId(String name) throws Exception {
        List<Object[]> rows = SoftwareUtil.query("SELECT RESOURCECOSTFACTORID FROM ResourceCostFactor WHERE NAME = ?", name);
        return rows.isEmpty() ? null : ((Number) rows.get(0)[0]).longValue();
    }
}
