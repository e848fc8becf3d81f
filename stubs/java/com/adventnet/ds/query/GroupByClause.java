// Stand-in for the outside persistence library: a GROUP BY column list (live, mutable).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    private final List<Column> columns;

    public GroupByClause(List<Column> columns) { this.columns = columns == null ? new ArrayList<>() : columns; }

    public List<Column> getGroupByColumns() { return columns; }

    @Override public String toString() { return "GROUP BY " + columns; }
}
