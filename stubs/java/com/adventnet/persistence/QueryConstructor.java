// Stand-in for the outside persistence library: builds a SELECT of all columns over a list of tables, joining
// each table to an earlier one through their foreign key (from the H2 metadata).
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.List;

public final class QueryConstructor {
    private QueryConstructor() { }

    public static SelectQuery get(List<String> tables, Criteria criteria) {
        boolean[] left = new boolean[tables.size()];
        return get(tables, left, criteria);
    }

    /** isLeftJoin[i] chooses a left (true) or inner join for tables[i]; throws when a table has no relation. */
    public static SelectQuery get(List<String> tables, boolean[] isLeftJoin, Criteria criteria) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tables.get(0)));
        sq.addSelectColumn(Column.getColumn(tables.get(0), "*"));
        for (int i = 1; i < tables.size(); i++) {
            String t = tables.get(i);
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                List<String[]> rel = TableMeta.relation(tables.get(j), t);
                if (rel.isEmpty()) continue;
                String[] bc = new String[rel.size()], rc = new String[rel.size()];
                for (int k = 0; k < rel.size(); k++) { bc[k] = rel.get(k)[0]; rc[k] = rel.get(k)[1]; }
                join = new Join(tables.get(j), t, bc, rc, isLeftJoin != null && i < isLeftJoin.length && isLeftJoin[i] ? Join.LEFT_JOIN : Join.INNER_JOIN);
            }
            if (join == null) throw new IllegalArgumentException("No foreign key relates " + t + " to " + tables.subList(0, i));
            sq.addJoin(join);
            sq.addSelectColumn(Column.getColumn(t, "*"));
        }
        sq.setCriteria(criteria);
        return sq;
    }
}
