package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Transaction;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ImageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Software, installations, licences, licence agreements and suites, read and changed in the database.
 * A site id of -1 (or null, or 0) means all sites (the user's, when restricted), -2 means the
 * workstations and licences in no site.
 */
public class SoftwareUtil {

    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());
    private static SoftwareUtil softwareUtil = null;
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** An installation is rarely used when its last use is older than this. */
    private static final long RARELY_USED = 90 * DAY;
    private static final String INSTALLS = " FROM SoftwareInfo si JOIN SoftwareList sl ON sl.SOFTWAREID = si.SOFTWAREID LEFT JOIN ResourceLocation rl ON rl.RESOURCEID = si.WORKSTATIONID WHERE 1 = 1";

    public SoftwareUtil() {
    }

    public static synchronized SoftwareUtil getInstance() {
        if (softwareUtil == null) {
            softwareUtil = new SoftwareUtil();
        }
        return softwareUtil;
    }

    /**
     * Runs a select with the given parameters on the thread's connection; answers its rows.
     */
    public static List<Object[]> query(String sql, Object... params) throws Exception {
        Connection con = DataAccess.getConnection();
        List<Object[]> rows = new ArrayList<Object[]>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Runs an insert, update or delete with the given parameters; answers the number of rows changed.
     */
    public static int execute(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = DataAccess.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * Runs the work in the thread's transaction, or in a new one that a failure rolls back.
     */
    public static <T> T inTransaction(Callable<T> work) throws Exception {
        Transaction transaction = ResourcesUtil.getInstance().getUserTransaction();
        boolean own = transaction.getStatus() != Transaction.STATUS_ACTIVE;
        if (own) {
            transaction.begin();
        }
        try {
            T result = work.call();
            if (own) {
                transaction.commit();
            }
            return result;
        } catch (Exception e) {
            if (own) {
                ServiceDeskUtil.rollback("Rolling back the software change: " + e.getMessage());
            }
            throw e;
        }
    }

    private static long count(String sql, Object... params) throws Exception {
        Object value = query(sql, params).get(0)[0];
        return value == null ? 0 : ((Number) value).longValue();
    }

    /**
     * The condition on the site column for the site id; all sites are, for a user of restricted access,
     * the user's sites (and no site with the role "Resources not in any site").
     */
    private static String siteCondition(String column, Long siteId, List<Object> params) throws Exception {
        if (siteId != null && siteId > 0) {
            params.add(siteId);
            return " AND " + column + " = ?";
        }
        if (siteId != null && siteId == -2) {
            return " AND " + column + " IS NULL";
        }
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            return "";
        }
        params.add(ServiceDeskUtil.getInstance().getUserId());
        return " AND (" + column + " IN (SELECT SITEID FROM UserSiteMapping WHERE USERID = ?)" + (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") ? " OR " + column + " IS NULL)" : ")");
    }

    private static String manufacturerCondition(Long manufacturerId, List<Object> params) {
        if (manufacturerId != null && manufacturerId > 0) {
            params.add(manufacturerId);
            return " AND sl.SWMANUFACTURERID = ?";
        }
        return "";
    }

    /** Marks the software's compliance as to be calculated again. */
    public static void complianceChanged(Object softwareId) throws Exception {
        execute("UPDATE SoftwareList SET COMPLIANCETYPEID = NULL WHERE SOFTWAREID = ?", softwareId);
    }

    /**
     * 1 compliant (as many licences as installations, or unlimited), 2 under-licensed, 3 over-licensed.
     */
    static long complianceType(long installations, long licenses) {
        if (licenses < 0 || installations == licenses) {
            return 1L;
        }
        return installations > licenses ? 2L : 3L;
    }

    /**
     * Installations and licences of the software per site (-2 for no site): {installations, licences},
     * licences -1 when one is unlimited. A company-wide licence (of no site) counts in the site where it
     * is used, its unused part under -2.
     */
    Map<Long, long[]> getComplianceBySite(Long softwareId) throws Exception {
        Map<Long, long[]> sites = new TreeMap<Long, long[]>();
        for (Object[] row : query("SELECT rl.SITEID, COUNT(*)" + INSTALLS + " AND si.SOFTWAREID = ? GROUP BY rl.SITEID", softwareId)) {
            sites.put(row[0] == null ? -2L : ((Number) row[0]).longValue(), new long[] { ((Number) row[1]).longValue(), 0 });
        }
        for (Object[] row : query("SELECT SITEID, SUM(LICENSECOUNT), MAX(CASE WHEN ISUNLIMITED THEN 1 ELSE 0 END) FROM SoftwareLicense WHERE SOFTWAREID = ? GROUP BY SITEID", softwareId)) {
            long[] counts = sites.computeIfAbsent(row[0] == null ? -2L : ((Number) row[0]).longValue(), k -> new long[2]);
            counts[1] = ((Number) row[2]).intValue() == 1 ? -1 : ((Number) row[1]).longValue();
        }
        for (Object[] row : query("SELECT rl.SITEID, COUNT(*), MAX(CASE WHEN l.ISUNLIMITED THEN 1 ELSE 0 END) FROM SoftwareInfo si JOIN SoftwareLicense l ON l.LICENSEID = si.LICENSEID"
                + " JOIN ResourceLocation rl ON rl.RESOURCEID = si.WORKSTATIONID WHERE l.SOFTWAREID = ? AND l.SITEID IS NULL AND rl.SITEID IS NOT NULL GROUP BY rl.SITEID", softwareId)) {
            long[] site = sites.computeIfAbsent(((Number) row[0]).longValue(), k -> new long[2]);
            long used = ((Number) row[2]).intValue() == 1 ? -1 : ((Number) row[1]).longValue();
            long[] companyWide = sites.get(-2L);
            if (companyWide[1] >= 0) {
                used = Math.min(used, companyWide[1]);
                companyWide[1] -= used;
            }
            site[1] = (site[1] < 0 || used < 0) ? -1 : site[1] + used;
        }
        if (sites.containsKey(-2L) && sites.get(-2L)[0] == 0 && sites.get(-2L)[1] == 0) {
            sites.remove(-2L);
        }
        return sites;
    }

    /**
     * The compliance of the software over all sites, computed from its installations and licences.
     */
    public Long getOverallComplianceTypeId(Long softwareId) throws Exception {
        long[] total = getComplianceTotal(softwareId, false);
        return total == null ? complianceType(0, 0) : complianceType(total[0], total[1]);
    }

    /** {installations, licences} of the software summed over all sites or the sites the user may see, null when it is in none. */
    private long[] getComplianceTotal(Long softwareId, boolean userSitesOnly) throws Exception {
        long[] total = null;
        for (Map.Entry<Long, long[]> entry : getComplianceBySite(softwareId).entrySet()) {
            long[] c = entry.getValue();
            if (!userSitesOnly || isUserCanAccessSite(entry.getKey())) {
                total = total == null ? c.clone() : new long[] { total[0] + c[0], (total[1] < 0 || c[1] < 0) ? -1 : total[1] + c[1] };
            }
        }
        return total;
    }

    public boolean isUserCanAccessSite(Long siteId) throws Exception {
        if (siteId == null || siteId == -1 || siteId == 0) {
            return true;
        }
        if (siteId == -2) {
            return !ServiceDeskUtil.getInstance().isRestrictedAccess() || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
        }
        return getUserSites().containsKey(siteId);
    }

    /**
     * The sites the user may see (all sites unless the access is restricted to the user's own), by name.
     */
    public Map getUserSites() throws Exception {
        List<Object[]> rows;
        String sql = "SELECT s.SITEID, o.NAME FROM SiteDefinition s LEFT JOIN SDOrganization o ON o.ORG_ID = s.SITEID";
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            rows = query(sql + " JOIN UserSiteMapping u ON u.SITEID = s.SITEID WHERE u.USERID = ? ORDER BY o.NAME", ServiceDeskUtil.getInstance().getUserId());
        } else {
            rows = query(sql + " ORDER BY o.NAME");
        }
        Map<Long, String> sites = new LinkedHashMap<Long, String>();
        for (Object[] row : rows) {
            sites.put(((Number) row[0]).longValue(), (String) row[1]);
        }
        return sites;
    }

    /**
     * Site id -1: the number of sites (that the user may see) in each compliance (keys 1L, 2L, 3L);
     * a site: its compliance mapped to 1.
     */
    public HashMap getSiteBasedCompliance(Long softwareId, Long siteId) throws Exception {
        HashMap<Long, Integer> result = new HashMap<Long, Integer>();
        if (siteId == null || siteId == -1) {
            result.put(1L, 0);
            result.put(2L, 0);
            result.put(3L, 0);
        }
        for (Map.Entry<Long, long[]> entry : getComplianceBySite(softwareId).entrySet()) {
            if ((siteId == null || siteId == -1 || siteId.equals(entry.getKey())) && isUserCanAccessSite(entry.getKey())) {
                result.merge(complianceType(entry.getValue()[0], entry.getValue()[1]), 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * One entry a site (name, installations, licences, compliance) whose compliance id is the filter
     * (all when null, "all" or "-1").
     */
    public Object getSiteBasedCompliance(Long softwareId, String siteFilter) throws Exception {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Map sites = getUserSites();
        for (Map.Entry<Long, long[]> entry : getComplianceBySite(softwareId).entrySet()) {
            long type = complianceType(entry.getValue()[0], entry.getValue()[1]);
            if (!isUserCanAccessSite(entry.getKey()) || (siteFilter != null && !"all".equals(siteFilter) && !"-1".equals(siteFilter) && !String.valueOf(type).equals(siteFilter))) {
                continue;
            }
            HashMap<String, Object> site = new HashMap<String, Object>();
            site.put("siteId", entry.getKey());
            site.put("siteName", entry.getKey() == -2 ? "-" : sites.get(entry.getKey()));
            site.put("installations", entry.getValue()[0]);
            site.put("licenses", entry.getValue()[1] < 0 ? "Unlimited" : entry.getValue()[1]);
            site.put("complianceTypeId", type);
            list.add(site);
        }
        return list;
    }

    /**
     * A table of how many managed software are compliant, under- and over-licensed (in the site of the
     * request's parameter site, else over all sites, or over the user's sites when access is restricted).
     */
    public String getGraph(HttpServletRequest request) throws Exception {
        Long siteId = request.getParameter("site") == null ? -1L : Long.valueOf(request.getParameter("site"));
        long[] counts = new long[4];
        for (Object[] row : query("SELECT sl.SOFTWAREID FROM SoftwareList sl JOIN SoftwareType st ON st.SWTYPEID = sl.SWTYPEID WHERE st.ISMANAGED = TRUE")) {
            Long softwareId = ((Number) row[0]).longValue();
            if (siteId == -1 && !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                counts[new com.adventnet.servicedesk.software.repository.SoftwareRepository().getSoftwareComplianceTypeId(softwareId).intValue()]++;
            } else {
                long[] site = siteId == -1 ? getComplianceTotal(softwareId, true) : getComplianceBySite(softwareId).get(siteId);
                if (site != null) {
                    counts[(int) complianceType(site[0], site[1])]++;
                }
            }
        }
        SDResourceBundle bundle = new SDResourceBundle(request);
        String[] keys = { null, "sdp.asset.software.compliant", "sdp.asset.software.underlicensed", "sdp.asset.software.overlicensed" };
        StringBuilder html = new StringBuilder("<table>");
        for (int i = 1; i < 4; i++) {
            html.append("<tr><td>").append(bundle.getString(keys[i])).append("</td><td>").append(counts[i]).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    /**
     * The licences of the manufacturer's software in the site not yet allocated to an installation
     * (unlimited licences left out).
     */
    public Long getUnusedLicenseInformationByMfg(Long manufacturerId, Long siteId) throws Exception {
        List<Object> params = new ArrayList<Object>();
        String sql = "SELECT SUM(CASE WHEN l.LICENSECOUNT > a.USED THEN l.LICENSECOUNT - a.USED ELSE 0 END) FROM SoftwareLicense l JOIN SoftwareList sl ON sl.SOFTWAREID = l.SOFTWAREID"
                + " JOIN (SELECT l2.LICENSEID, COUNT(si.SOFTWAREINFOID) USED FROM SoftwareLicense l2 LEFT JOIN SoftwareInfo si ON si.LICENSEID = l2.LICENSEID GROUP BY l2.LICENSEID) a ON a.LICENSEID = l.LICENSEID"
                + " WHERE l.ISUNLIMITED = FALSE" + manufacturerCondition(manufacturerId, params) + siteCondition("l.SITEID", siteId, params);
        return count(sql, params.toArray());
    }

    /**
     * The number of the manufacturer's licence agreements expired, expiring within 7 and within 30 days.
     */
    public Hashtable getLicenseAgreementExpiryInformation(Long manufacturerId) throws Exception {
        List<Object> params = new ArrayList<Object>();
        String condition = "";
        if (manufacturerId != null && manufacturerId > 0) {
            condition = " AND SWMANUFACTURERID = ?";
            params.add(manufacturerId);
        }
        return expiry("SELECT EXPIRYDATE FROM LicenseAgreement WHERE EXPIRYDATE IS NOT NULL" + condition, params.toArray());
    }

    private Hashtable expiry(String sql, Object[] params) throws Exception {
        long now = System.currentTimeMillis();
        int expired = 0;
        int in7 = 0;
        int in30 = 0;
        for (Object[] row : query(sql, params)) {
            long expiry = ((Number) row[0]).longValue();
            if (expiry < now) {
                expired++;
            } else if (expiry < now + 7 * DAY) {
                in7++;
            } else if (expiry < now + 30 * DAY) {
                in30++;
            }
        }
        Hashtable<String, Integer> hash = new Hashtable<String, Integer>();
        hash.put("expired", expired);
        hash.put("expirein7", in7);
        hash.put("expirein30", in30);
        return hash;
    }

    /**
     * The licence agreements of the software expired, expiring within 7 and within 30 days.
     */
    public Object getLicenseAgreementExpiryBySoftware(Long softwareId) throws Exception {
        return expiry("SELECT a.EXPIRYDATE FROM LicenseAgreement a JOIN LicenseAgreementSoftware s ON s.AGREEMENTID = a.AGREEMENTID WHERE a.EXPIRYDATE IS NOT NULL AND s.SOFTWAREID = ?", new Object[] { softwareId });
    }

    /**
     * The licensed installations of the manufacturer's software in the site not used for 90 days.
     */
    public Long getRarelyUsedLicenseCount(Long manufacturerId, Long siteId) throws Exception {
        List<Object> params = new ArrayList<Object>();
        params.add(System.currentTimeMillis() - RARELY_USED);
        String sql = "SELECT COUNT(*)" + INSTALLS + " AND si.LICENSEID IS NOT NULL AND (SELECT MAX(m.LASTUSEDTIME) FROM SWMeteringData m WHERE m.SOFTWAREINFOID = si.SOFTWAREINFOID) < ?";
        return count(sql + manufacturerCondition(manufacturerId, params) + siteCondition("rl.SITEID", siteId, params), params.toArray());
    }

    /**
     * The software's details and counts in the site: name, manufacturer, category, type, description,
     * cost, installations, licensed and unlicensed installations, purchased licences, compliance (in a
     * site, counting the company-wide licences used there).
     */
    public Properties getSoftwareCount(Long softwareId, Long siteId) throws Exception {
        Properties prop = new Properties();
        List<Object[]> rows = query("SELECT sl.SOFTWARENAME, m.NAME, c.NAME, t.NAME, sl.DESCRIPTION, sl.COST FROM SoftwareList sl LEFT JOIN SoftwareManufacturer m ON m.SWMANUFACTURERID = sl.SWMANUFACTURERID"
                + " LEFT JOIN SoftwareCategory c ON c.SWCATEGORYID = sl.SWCATEGORYID LEFT JOIN SoftwareType t ON t.SWTYPEID = sl.SWTYPEID WHERE sl.SOFTWAREID = ?", softwareId);
        if (rows.isEmpty()) {
            return prop;
        }
        String[] keys = { "SOFTWARENAME", "MANUFACTURER", "CATEGORY", "TYPE", "DESCRIPTION", "COST" };
        for (int i = 0; i < keys.length; i++) {
            if (rows.get(0)[i] != null) {
                prop.setProperty(keys[i], rows.get(0)[i].toString());
            }
        }
        List<Object> params = new ArrayList<Object>();
        params.add(softwareId);
        String scope = siteCondition("rl.SITEID", siteId, params);
        long installations = count("SELECT COUNT(*)" + INSTALLS + " AND si.SOFTWAREID = ?" + scope, params.toArray());
        long licensed = count("SELECT COUNT(*)" + INSTALLS + " AND si.SOFTWAREID = ? AND si.LICENSEID IS NOT NULL" + scope, params.toArray());
        LicenseDetails purchased = licenses(softwareId, siteId, "-1");
        prop.setProperty("INSTALLATIONS", String.valueOf(installations));
        prop.setProperty("LICENSED", String.valueOf(licensed));
        prop.setProperty("UNLICENSED", String.valueOf(installations - licensed));
        prop.setProperty("PURCHASED", purchased.licenseCount);
        long[] site = siteId != null && (siteId > 0 || siteId == -2) ? getComplianceBySite(softwareId).get(siteId) : null;
        prop.setProperty("COMPLIANCETYPEID", String.valueOf(site != null ? complianceType(site[0], site[1]) : complianceType(installations, purchased.isUnlimitedPurchased ? -1 : Long.parseLong(purchased.licenseCount))));
        return prop;
    }

    /**
     * The installations of the software in the site: their number, and the workstation names of the
     * licensed and of the unlicensed ones.
     */
    public HashMap getSoftwareInstallationDetails(Long softwareId, Long siteId) throws Exception {
        List<Object> params = new ArrayList<Object>();
        params.add(softwareId);
        String sql = "SELECT r.RESOURCENAME, si.LICENSEID" + INSTALLS.replace(" WHERE", " LEFT JOIN Resources r ON r.RESOURCEID = si.WORKSTATIONID WHERE") + " AND si.SOFTWAREID = ?";
        ArrayList<String> licensed = new ArrayList<String>();
        ArrayList<String> unlicensed = new ArrayList<String>();
        for (Object[] row : query(sql + siteCondition("rl.SITEID", siteId, params) + " ORDER BY r.RESOURCENAME", params.toArray())) {
            (row[1] == null ? unlicensed : licensed).add((String) row[0]);
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("totalInstallations", licensed.size() + unlicensed.size());
        data.put("licensed", licensed);
        data.put("unlicensed", unlicensed);
        return data;
    }

    /**
     * The users and departments that own the workstations with the software in the site.
     */
    public HashMap getSoftwareUserDetails(Long softwareId, Long siteId) throws Exception {
        List<Object> params = new ArrayList<Object>();
        params.add(softwareId);
        String from = INSTALLS.replace(" WHERE", " JOIN ResourceOwner o ON o.RESOURCEID = si.WORKSTATIONID LEFT JOIN AaaUser u ON u.USER_ID = o.USERID LEFT JOIN DepartmentDefinition d ON d.DEPTID = o.DEPTID WHERE") + " AND si.SOFTWAREID = ?";
        from += siteCondition("rl.SITEID", siteId, params);
        ArrayList<String> users = new ArrayList<String>();
        for (Object[] row : query("SELECT DISTINCT u.FIRST_NAME" + from + " AND u.FIRST_NAME IS NOT NULL ORDER BY u.FIRST_NAME", params.toArray())) {
            users.add((String) row[0]);
        }
        ArrayList<String> departments = new ArrayList<String>();
        for (Object[] row : query("SELECT DISTINCT d.DEPTNAME" + from + " AND d.DEPTNAME IS NOT NULL ORDER BY d.DEPTNAME", params.toArray())) {
            departments.add((String) row[0]);
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("totalUsers", users.size());
        data.put("user", users);
        data.put("department", departments);
        return data;
    }

    /** The licences of the software ("-1"), of its upgraded-from software ("-3") or of one type, in the site. */
    private LicenseDetails licenses(Long softwareId, Long siteId, String kind) throws Exception {
        List<Object> params = new ArrayList<Object>();
        String sql = "SELECT SUM(l.LICENSECOUNT), MAX(CASE WHEN l.ISUNLIMITED THEN 1 ELSE 0 END) FROM SoftwareLicense l WHERE ";
        if ("-3".equals(kind)) {
            sql += "l.SOFTWAREID IN (SELECT UPGRADEDFROMID FROM SoftwareUpgrade WHERE SOFTWAREID = ?)";
            params.add(softwareId);
        } else {
            sql += "l.SOFTWAREID = ?";
            params.add(softwareId);
            if (!kind.startsWith("-")) {
                sql += " AND l.LICENSETYPEID = ?";
                params.add(Long.valueOf(kind));
            }
        }
        sql += "-4".equals(kind) ? " AND l.SITEID IS NULL" : siteCondition("l.SITEID", siteId, params);
        Object[] row = query(sql, params.toArray()).get(0);
        LicenseDetails details = new LicenseDetails();
        details.licenseTypeId = kind;
        details.isUnlimitedPurchased = row[1] != null && ((Number) row[1]).intValue() == 1;
        details.licenseCount = details.isUnlimitedPurchased ? "Unlimited" : String.valueOf(row[0] == null ? 0 : ((Number) row[0]).longValue());
        return details;
    }

    /**
     * The licences of the software in the site by kind: "-1" all, "-3" those of the software it is
     * upgraded from, "-4" company-wide (in no site), and one entry a licence type the software has.
     */
    public Map getLicensesByType(Long softwareId, Long siteId) throws Exception {
        Map<String, LicenseDetails> map = new LinkedHashMap<String, LicenseDetails>();
        for (String kind : new String[] { "-1", "-3", "-4" }) {
            map.put(kind, licenses(softwareId, siteId, kind));
        }
        for (Object[] row : query("SELECT DISTINCT l.LICENSETYPEID, t.NAME FROM SoftwareLicense l JOIN SoftwareLicenseType t ON t.LICENSETYPEID = l.LICENSETYPEID WHERE l.SOFTWAREID = ? ORDER BY l.LICENSETYPEID", softwareId)) {
            LicenseDetails details = licenses(softwareId, siteId, row[0].toString());
            details.licenseName = (String) row[1];
            map.put(details.licenseTypeId, details);
        }
        return map;
    }

    /**
     * The licences counted for the software in the site: its own (directLicenseDetails, name -> count)
     * and those of the software it is upgraded from (upgradeLicenseDetails; upgradedFromSoftwares name -> id).
     */
    public HashMap getSoftwareLicensesDetails(Long softwareId, Long siteId) throws Exception {
        HashMap<String, Object> data = new HashMap<String, Object>();
        String name = getSoftwareName(softwareId);
        if (name == null) {
            return data;
        }
        HashMap<String, String> direct = new HashMap<String, String>();
        direct.put(name, licenses(softwareId, siteId, "-1").licenseCount);
        HashMap<String, String> upgrade = new HashMap<String, String>();
        HashMap<String, Long> upgradedFrom = new HashMap<String, Long>();
        for (Object[] row : query("SELECT sl.SOFTWAREID, sl.SOFTWARENAME FROM SoftwareUpgrade u JOIN SoftwareList sl ON sl.SOFTWAREID = u.UPGRADEDFROMID WHERE u.SOFTWAREID = ?", softwareId)) {
            Long id = ((Number) row[0]).longValue();
            upgrade.put((String) row[1], licenses(id, siteId, "-1").licenseCount);
            upgradedFrom.put((String) row[1], id);
        }
        data.put("directLicenseDetails", direct);
        data.put("upgradeLicenseDetails", upgrade);
        data.put("upgradedFromSoftwares", upgradedFrom);
        return data;
    }

    private String getSoftwareName(Long softwareId) throws Exception {
        List<Object[]> rows = query("SELECT SOFTWARENAME FROM SoftwareList WHERE SOFTWAREID = ?", softwareId);
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /**
     * How the software's licences in the site are allocated: to its own installations
     * (allocateBaseSoftwareCount), to other software's (otherSWLicenseAllocated name -> count,
     * allocatedToOtherSoftwares), and totalAllocated.
     */
    public HashMap getAllocatdDetails(Long softwareId, Long siteId) throws Exception {
        List<Object> params = new ArrayList<Object>();
        params.add(softwareId);
        String sql = "SELECT s.SOFTWARENAME, s.SOFTWAREID, COUNT(*) FROM SoftwareInfo si JOIN SoftwareLicense l ON l.LICENSEID = si.LICENSEID JOIN SoftwareList s ON s.SOFTWAREID = si.SOFTWAREID WHERE l.SOFTWAREID = ?"
                + siteCondition("l.SITEID", siteId, params) + " GROUP BY s.SOFTWARENAME, s.SOFTWAREID";
        HashMap<String, Long> other = new HashMap<String, Long>();
        long base = 0;
        long others = 0;
        for (Object[] row : query(sql, params.toArray())) {
            long n = ((Number) row[2]).longValue();
            if (softwareId.equals(((Number) row[1]).longValue())) {
                base = n;
            } else {
                other.put((String) row[0], n);
                others += n;
            }
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("otherSWLicenseAllocated", other);
        data.put("allocatedToOtherSoftwares", others);
        data.put("allocateBaseSoftwareCount", base);
        data.put("totalAllocated", base + others);
        data.put("baseSoftwareName", getSoftwareName(softwareId));
        return data;
    }

    /**
     * The SoftwareList rows of the software that the software is upgraded from.
     */
    public DataObject getUpgradedFromSoftwares(Long softwareId) throws Exception {
        List<Object[]> rows = query("SELECT UPGRADEDFROMID FROM SoftwareUpgrade WHERE SOFTWAREID = ?", softwareId);
        if (rows.isEmpty()) {
            return ResourcesUtil.getInstance().constructDataObject();
        }
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Number) rows.get(i)[0]).longValue();
        }
        return ResourcesUtil.getInstance().get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), ids, QueryConstants.IN));
    }

    /**
     * The SoftwareList rows of the manufacturer's managed software, suites included or not, sorted by
     * name or not.
     */
    public DataObject getAllManagedSoftwaresAsDObject(Long manufacturerId, Boolean includeSuites, Boolean sortByName) throws Exception {
        List<Object[]> rows = query("SELECT SWTYPEID FROM SoftwareType WHERE ISMANAGED = TRUE");
        Long[] types = new Long[rows.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = ((Number) rows.get(i)[0]).longValue();
        }
        Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SWTYPEID"), types, QueryConstants.IN);
        if (manufacturerId != null && manufacturerId > 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), manufacturerId, QueryConstants.EQUAL));
        }
        if (!Boolean.TRUE.equals(includeSuites)) {
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "ISSUITE"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
        query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
        query.setCriteria(criteria);
        if (Boolean.TRUE.equals(sortByName)) {
            query.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
        }
        return ResourcesUtil.getInstance().get(query);
    }

    /**
     * The number of software of each software type: of the manufacturer (all when -1), installed in the
     * site (all software when the site is -1 and the user's access is not restricted).
     */
    public ArrayList<SoftwareTypeDetails> getSoftwareCountByType(Long manufacturerId, Long siteId) throws Exception {
        List<Object> params = new ArrayList<Object>();
        String sql;
        if ((siteId == null || siteId == -1) && !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            sql = "SELECT sl.SWTYPEID, COUNT(*) FROM SoftwareList sl WHERE 1 = 1" + manufacturerCondition(manufacturerId, params);
        } else {
            sql = "SELECT sl.SWTYPEID, COUNT(DISTINCT sl.SOFTWAREID)" + INSTALLS + manufacturerCondition(manufacturerId, params) + siteCondition("rl.SITEID", siteId, params);
        }
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        for (Object[] row : query(sql + " GROUP BY sl.SWTYPEID", params.toArray())) {
            if (row[0] != null) {
                counts.put(((Number) row[0]).longValue(), ((Number) row[1]).intValue());
            }
        }
        ArrayList<SoftwareTypeDetails> list = new ArrayList<SoftwareTypeDetails>();
        for (Object[] row : query("SELECT SWTYPEID, NAME FROM SoftwareType ORDER BY SWTYPEID")) {
            SoftwareTypeDetails details = new SoftwareTypeDetails();
            details.softwareTypeId = ((Number) row[0]).longValue();
            details.softwareType = (String) row[1];
            details.count = counts.getOrDefault(details.softwareTypeId, 0);
            list.add(details);
        }
        return list;
    }

    /**
     * The software's editable fields (SOFTWAREID, SOFTWARENAME, CITYPEID, SWMANUFACTURERID,
     * SWCATEGORYID, SWTYPEID, DESCRIPTION, COST), null for an unknown software.
     */
    public Object getSoftwareDetailsForEdit(Long softwareId) throws Exception {
        String[] columns = { "SOFTWAREID", "SOFTWARENAME", "CITYPEID", "SWMANUFACTURERID", "SWCATEGORYID", "SWTYPEID", "DESCRIPTION", "COST" };
        List<Object[]> rows = query("SELECT " + String.join(", ", columns) + " FROM SoftwareList WHERE SOFTWAREID = ?", softwareId);
        if (rows.isEmpty()) {
            return null;
        }
        HashMap<String, Object> details = new HashMap<String, Object>();
        for (int i = 0; i < columns.length; i++) {
            details.put(columns[i], rows.get(0)[i]);
        }
        return details;
    }

    /**
     * Two software can be reconciled (the second merged into the first) when both exist, differ, have
     * the same manufacturer and neither is a suite.
     */
    public boolean validationSoftwaresReconcile(Long parentId, Long childId) throws Exception {
        if (parentId == null || childId == null || parentId.equals(childId)) {
            return false;
        }
        return count("SELECT COUNT(*) FROM SoftwareList p JOIN SoftwareList c ON c.SWMANUFACTURERID = p.SWMANUFACTURERID WHERE p.SOFTWAREID = ? AND c.SOFTWAREID = ? AND p.ISSUITE = FALSE AND c.ISSUITE = FALSE", parentId, childId) == 1;
    }

    /**
     * Saves the suite's scan rule and marks the suite installed on the workstations (when none are
     * given: on the workstations of the site that the rule finds).
     */
    public void updateSuiteScanSettings(Long siteId, Long suiteId, Long ruleId, Long[] workstationIds) throws Exception {
        inTransaction(() -> {
            execute("MERGE INTO SuiteScanRule (SUITEID, RULEID) KEY (SUITEID) VALUES (?, ?)", suiteId, ruleId);
            if (workstationIds != null && workstationIds.length > 0) {
                updateAsSuiteInstallation(suiteId, workstationIds);
            } else {
                executeSuiteAutomaticDiscovery(suiteId, siteId);
            }
            return null;
        });
    }

    /**
     * Adds an installation of the suite on each workstation and marks the installations of the suite's
     * software there as parts of it.
     */
    public void updateAsSuiteInstallation(Long suiteId, Long[] workstationIds) throws Exception {
        inTransaction(() -> {
            for (Long workstationId : workstationIds) {
                if (query("SELECT 1 FROM Resources WHERE RESOURCEID = ?", workstationId).isEmpty()) {
                    throw new Exception("No workstation with the id " + workstationId);
                }
                if (query("SELECT 1 FROM SoftwareInfo WHERE SOFTWAREID = ? AND WORKSTATIONID = ?", suiteId, workstationId).isEmpty()) {
                    execute("INSERT INTO SoftwareInfo (SOFTWAREID, WORKSTATIONID) VALUES (?, ?)", suiteId, workstationId);
                }
                execute("UPDATE SoftwareInfo SET SUITEID = ? WHERE WORKSTATIONID = ? AND SOFTWAREID IN (SELECT SOFTWAREID FROM SuiteSoftware WHERE SUITEID = ?)", suiteId, workstationId, suiteId);
            }
            complianceChanged(suiteId);
            return null;
        });
    }

    public void deleteFromSuite(Long suiteId, Long softwareId) throws Exception {
        inTransaction(() -> {
            if (execute("DELETE FROM SuiteSoftware WHERE SUITEID = ? AND SOFTWAREID = ?", suiteId, softwareId) == 0) {
                throw new Exception("The software " + softwareId + " is not in the suite " + suiteId);
            }
            execute("UPDATE SoftwareInfo SET SUITEID = NULL WHERE SOFTWAREID = ? AND SUITEID = ?", softwareId, suiteId);
            return null;
        });
    }

    public void updateSoftwareManufacturer(Long softwareId, Long manufacturerId) throws Exception {
        if (query("SELECT 1 FROM SoftwareManufacturer WHERE SWMANUFACTURERID = ?", manufacturerId).isEmpty()) {
            throw new Exception("No software manufacturer with the id " + manufacturerId);
        }
        execute("UPDATE SoftwareList SET SWMANUFACTURERID = ? WHERE SOFTWAREID = ?", manufacturerId, softwareId);
    }

    /**
     * Marks the suite installed on the workstations of the site that have all the suite's software
     * (scan rule 1) or any of it (rule 2).
     */
    public void executeSuiteAutomaticDiscovery(Long suiteId, Long siteId) throws Exception {
        long rule = ((Number) com.adventnet.servicedesk.common.util.CommonAssetUtil.getInstance().getSuiteScanRuleValue(suiteId)).longValue();
        long members = count("SELECT COUNT(*) FROM SuiteSoftware WHERE SUITEID = ?", suiteId);
        List<Object> params = new ArrayList<Object>();
        params.add(suiteId);
        String sql = "SELECT si.WORKSTATIONID, COUNT(DISTINCT si.SOFTWAREID)" + INSTALLS + " AND si.SOFTWAREID IN (SELECT SOFTWAREID FROM SuiteSoftware WHERE SUITEID = ?)";
        List<Long> found = new ArrayList<Long>();
        for (Object[] row : query(sql + siteCondition("rl.SITEID", siteId, params) + " GROUP BY si.WORKSTATIONID", params.toArray())) {
            if (rule == 2 || ((Number) row[1]).longValue() == members) {
                found.add(((Number) row[0]).longValue());
            }
        }
        if (!found.isEmpty()) {
            updateAsSuiteInstallation(suiteId, found.toArray(new Long[0]));
        }
    }

    /**
     * Moves the named images uploaded into <server home>/images/temp to the software's image directory.
     */
    public void handleSoftwareInlineImages(String[] images, Long softwareId) throws Exception {
        File dir = ImageUtil.getInstance().getImageDirectory(ImageUtil.UploadEntity.software_software_image, softwareId);
        File temp = new File(System.getProperty("server.home", System.getProperty("user.dir")), "images" + File.separator + "temp");
        for (String image : images) {
            File file = new File(temp, new File(image).getName());
            if (file.isFile()) {
                dir.mkdirs();
                Files.move(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Saves the given (non-null) fields of the software; answers "success" or "failed : <reason>".
     */
    public String updateSoftwareDetails(Long softwareId, Long ciTypeId, Long manufacturerId, Long categoryId, Long typeId, String description, Double cost, String[] images) throws Exception {
        if (getSoftwareName(softwareId) == null) {
            return "failed : No software with the id " + softwareId;
        }
        String[][] references = { { "CITYPEID", "CIType", "TYPEID" }, { "SWMANUFACTURERID", "SoftwareManufacturer", "SWMANUFACTURERID" }, { "SWCATEGORYID", "SoftwareCategory", "SWCATEGORYID" }, { "SWTYPEID", "SoftwareType", "SWTYPEID" } };
        Long[] ids = { ciTypeId, manufacturerId, categoryId, typeId };
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != null && query("SELECT 1 FROM " + references[i][1] + " WHERE " + references[i][2] + " = ?", ids[i]).isEmpty()) {
                return "failed : No " + references[i][1] + " with the id " + ids[i];
            }
        }
        if (cost != null && cost < 0) {
            return "failed : The cost cannot be negative";
        }
        execute("UPDATE SoftwareList SET CITYPEID = COALESCE(?, CITYPEID), SWMANUFACTURERID = COALESCE(?, SWMANUFACTURERID), SWCATEGORYID = COALESCE(?, SWCATEGORYID), SWTYPEID = COALESCE(?, SWTYPEID),"
                + " DESCRIPTION = COALESCE(?, DESCRIPTION), COST = COALESCE(?, COST) WHERE SOFTWAREID = ?", ciTypeId, manufacturerId, categoryId, typeId, description, cost, softwareId);
        return "success";
    }

    /**
     * Deletes the software with their installations, licences and suite memberships.
     */
    public void deleteSoftwares(ArrayList softwareIds) throws Exception {
        for (Object softwareId : softwareIds) {
            execute("DELETE FROM SoftwareList WHERE SOFTWAREID = ?", softwareId);
        }
    }

    /**
     * Merges the child software into the parent: its installations (unless the parent is installed on
     * the same workstation), licences and licence agreements move to the parent, then it is deleted.
     */
    public boolean softwaresReconcile(Long parentId, Long childId) throws Exception {
        if (!validationSoftwaresReconcile(parentId, childId)) {
            return false;
        }
        return inTransaction(() -> {
            execute("DELETE FROM SoftwareInfo WHERE SOFTWAREID = ? AND WORKSTATIONID IN (SELECT WORKSTATIONID FROM SoftwareInfo WHERE SOFTWAREID = ?)", childId, parentId);
            execute("UPDATE SoftwareInfo SET SOFTWAREID = ? WHERE SOFTWAREID = ?", parentId, childId);
            execute("UPDATE SoftwareLicense SET SOFTWAREID = ? WHERE SOFTWAREID = ?", parentId, childId);
            execute("MERGE INTO LicenseAgreementSoftware (AGREEMENTID, SOFTWAREID) KEY (AGREEMENTID, SOFTWAREID) SELECT AGREEMENTID, ? FROM LicenseAgreementSoftware WHERE SOFTWAREID = ?", parentId, childId);
            execute("DELETE FROM SoftwareList WHERE SOFTWAREID = ?", childId);
            complianceChanged(parentId);
            return true;
        });
    }
}
