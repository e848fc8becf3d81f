// Stand-in for the outside two-factor authentication service: keeps user enrolments (login, domain, mail, factor) in the table TFAEnrollment.
package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import org.json.JSONObject;

public class SDTFAUtil {
    private static final SDTFAUtil INSTANCE = new SDTFAUtil();

    public static SDTFAUtil getInstance() { return INSTANCE; }

    /** enrollUser: enrols (or re-enrols) the login with the mail authenticator; userUpdate: renames the login/domain; userDelete: removes the user's enrolment. */
    public void handleME1FWUserEnrollmentDetails(String action, JSONObject args) throws Exception {
        String login = args.optString("loginName", null), domain = domainName(args.opt("domainName"));
        if ("enrollUser".equals(action)) {
            DataAccess.delete(loginCriteria(login, domain));
            DataObject d = DataAccess.constructDataObject();
            Row row = new Row("TFAEnrollment");
            row.set("USERID", args.opt("delUserID"));
            row.set("LOGINNAME", login);
            row.set("DOMAINNAME", domain);
            row.set("EMAILID", args.optString("email_id", null));
            row.set("FACTOR", "TFA_MAIL_AUTHENTICATOR");
            d.addRow(row);
            DataAccess.add(d);
        } else if ("userUpdate".equals(action) && args.has("oldLoginName")) {
            UpdateQueryImpl uq = new UpdateQueryImpl("TFAEnrollment");
            uq.setUpdateColumn("LOGINNAME", login);
            uq.setUpdateColumn("DOMAINNAME", domain);
            uq.setCriteria(loginCriteria(args.optString("oldLoginName", null), domainName(args.opt("oldDomainName"))));
            DataAccess.update(uq);
        } else if ("userDelete".equals(action)) {
            DataAccess.delete(args.has("delUserID") ? new Criteria(Column.getColumn("TFAEnrollment", "USERID"), args.opt("delUserID"), QueryConstants.EQUAL) : loginCriteria(login, domain));
        }
    }

    private static String domainName(Object domain) {
        if (domain instanceof JSONObject) return ((JSONObject) domain).optString("name", "-");
        return domain instanceof String ? (String) domain : "-";
    }

    private static Criteria loginCriteria(String login, String domain) {
        return new Criteria(Column.getColumn("TFAEnrollment", "LOGINNAME"), login, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("TFAEnrollment", "DOMAINNAME"), domain, QueryConstants.EQUAL, false));
    }
}
