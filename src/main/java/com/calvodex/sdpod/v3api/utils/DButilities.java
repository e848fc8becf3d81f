package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

/**
 * Database helpers of the v3 API.
 */
public class DButilities {

    private static DButilities dbUtilities = null;

    public static synchronized DButilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DButilities();
        }
        return dbUtilities;
    }

    /** The number in the given (1-based) column of the query's first row, 0 without rows. */
    public Long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception {
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery(query);
        return rows.isEmpty() || rows.get(0)[column - 1] == null ? 0L : ((Number) rows.get(0)[column - 1]).longValue();
    }
}
