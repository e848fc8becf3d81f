// Stand-in for the outside persistence library: an ORDER BY entry.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) { this.column = column; this.ascending = ascending; }

    public Column getColumn() { return column; }

    public boolean isAscending() { return ascending; }

    public String getTableAlias() { return column.getTableAlias(); }

    @Override public String toString() { return column + (ascending ? " ASC" : " DESC"); }
}
