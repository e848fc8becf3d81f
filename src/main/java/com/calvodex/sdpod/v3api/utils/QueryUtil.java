/*
 * Builds one-column joins and column criteria from table and column names, so callers need not
 * assemble Column objects or one-element column arrays themselves.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;

/**
 * Short forms of joins and criteria.
 */
public class QueryUtil {

    public static Join getJoin(String baseTable, String refTable, String baseColumn, String refColumn, int type) {
        // The base column is matched to the referenced column, and type is the join-kind constant
        // passed through unchanged.
        return new Join(baseTable, refTable, new String[] {baseColumn}, new String[] {refColumn}, type);
    }

    public static Criteria getCriteria(String table, String column, Object value, int comparator) {
        return new Criteria(Column.getColumn(table, column), value, comparator);
    }

    public static Criteria getCriteria(String table, String column, Object value) {
        // Without a comparator, the match is by equality.
        return getCriteria(table, column, value, QueryConstants.EQUAL);
    }
}
