package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

/**
 * Runs built queries and answers their values.
 */
public class DButilities {

    private static DButilities instance;

    public static synchronized DButilities getInstance() {
        if (instance == null) {
            instance = new DButilities();
        }
        return instance;
    }

    /** The rows of the query, one Object[] of the select columns' values per row (the flag does not change the answer here). */
    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean flag) throws Exception {
        return RelationalAPI.getInstance().executeQuery(query);
    }

    /** The number in the given (1-based) column of the query's first row, 0 without rows. */
    public Long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception {
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery(query);
        return rows.isEmpty() || rows.get(0)[column - 1] == null ? 0L : ((Number) rows.get(0)[column - 1]).longValue();
    }
}

