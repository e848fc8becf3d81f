package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;

import java.util.Arrays;
import java.util.List;

/**
 * Queries built from the table relations of the schema.
 */
public class SDPMetaDataUtil {

    /** The tables left-joined through their relations (first table the base), nothing selected. */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) {
        boolean[] leftJoins = new boolean[tables.size()];
        Arrays.fill(leftJoins, true);
        SelectQuery query = QueryConstructor.get(tables, leftJoins, null);
        query.getSelectColumns().clear();
        return query;
    }
}
