/*
 * Resolves users by mail address, or by login name and domain, and tells which user ids are
 * technicians. getUserIdToUpdate first matches the login with plain SQL through SoftwareUtil.query
 * and falls back to findUserByEmailId. isTechnician puts one id in a list and asks getTechList.
 * getInstance hands out one lazily created shared instance, and the class holds no other state.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Look-ups of users for the user imports.
 */
public class UserAdminUtil {

    private static UserAdminUtil userAdminUtil = null;

    /**
     * The lock makes concurrent first calls share a single instance instead of each creating one.
     */
    public static synchronized UserAdminUtil getInstance() {
        if (userAdminUtil == null) {
            userAdminUtil = new UserAdminUtil();
        }
        return userAdminUtil;
    }

    /** The user with that mail address (AaaContactInfo, case-insensitive), or null. */
    public Long findUserByEmailId(String emailId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL, false));
        // The query sets no sort, so when several contacts share the address, the user answered
        // depends on the order of the result's rows.
        return (Long) ResourcesUtil.getInstance().get(query).getFirstValue("AaaUserContactInfo", "USER_ID");
    }

    /** The ids (as text) of the given users that are technicians (PortalUsers with a PortalTechnicians row). */
    public ArrayList<String> getTechList(ArrayList userIds) throws Exception {
        ArrayList<String> technicians = new ArrayList<String>();
        // An empty list returns at once, so no IN criterion is built from an empty array.
        if (userIds.isEmpty()) {
            return technicians;
        }
        Long[] ids = new Long[userIds.size()];
        for (int i = 0; i < ids.length; i++) {
            // Elements may be of any type whose text is a number, such as Long 5 or String "5";
            // other text makes Long.valueOf throw NumberFormatException, and a null element fails
            // at toString.
            ids[i] = Long.valueOf(userIds.get(i).toString());
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), ids, QueryConstants.IN));
        for (Iterator<?> rows = ResourcesUtil.getInstance().get(query).getRows("PortalUsers"); rows.hasNext();) {
            // Ids are answered as text, such as "5", so callers compare them with strings.
            technicians.add(String.valueOf(((Row) rows.next()).get("USERID")));
        }
        return technicians;
    }

    /**
     * The user of the login name in the domain (no domain: a local login), else the user of the
     * e-mail address; null when there is none.
     */
    public Long getUserIdToUpdate(String email, String loginName, String domain) throws Exception {
        // A null login skips the query. NULLIF and COALESCE turn a domain of null, "-" or "" into
        // the same empty value, so domain "-" matches a row whose DOMAINNAME is null. ORDER BY
        // USER_ID makes the lowest id win when logins differ only in case.
        List<Object[]> rows = loginName == null ? new ArrayList<Object[]>()
                : SoftwareUtil.query("SELECT USER_ID FROM AaaLogin WHERE LOWER(NAME) = LOWER(?) AND COALESCE(NULLIF(DOMAINNAME, '-'), '') = COALESCE(NULLIF(?, '-'), '') ORDER BY USER_ID", loginName, domain);
        // The Number cast accepts whatever numeric type the driver returns for USER_ID. A null or
        // empty email with no login match answers null without a second query.
        return !rows.isEmpty() ? (Long) ((Number) rows.get(0)[0]).longValue() : email == null || email.isEmpty() ? null : findUserByEmailId(email);
    }

    public boolean isTechnician(Long userId) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        // Only whether the list is empty matters, so the text form of the ids is ignored here.
        ids.add(userId);
        return !getTechList(ids).isEmpty();
    }
}
