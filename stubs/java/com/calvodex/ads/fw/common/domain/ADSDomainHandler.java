// Stand-in for the outside AD-sync framework: the domains it syncs (table ADSDomain).
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class ADSDomainHandler {

    /** The domain's ADSDomain row as JSON (DOMAIN_ID, DOMAIN_NAME, SERVER_URL, USER_NAME, PASSWORD, BASE_DN, SYNC_USERS). */
    public static JSONObject getDomainDetails(String domainName) throws Exception {
        Row row = DataAccess.get("ADSDomain", new Criteria(Column.getColumn("ADSDomain", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)).getFirstRow("ADSDomain");
        JSONObject domain = new JSONObject();
        if (row != null) {
            for (Object column : row.getColumns()) {
                domain.put((String) column, row.get((String) column));
            }
        }
        return domain;
    }
}
