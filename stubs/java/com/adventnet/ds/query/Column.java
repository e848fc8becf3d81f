// Stand-in for the outside persistence library: a (table alias, column) reference, "*" for all columns,
// optionally wrapped in COUNT. Equality is by alias and name (case-insensitive) and function.
package com.adventnet.ds.query;

import java.util.Objects;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private final String function;

    public Column(String tableAlias, String columnName) { this(tableAlias, columnName, null); }

    protected Column(String tableAlias, String columnName, String function) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.function = function;
    }

    public static Column getColumn(String tableAlias, String columnName) { return new Column(tableAlias, columnName); }

    /** COUNT(column) aggregate. */
    public Column count() { return new Column(tableAlias, columnName, "COUNT"); }

    public String getColumnName() { return columnName; }

    public String getTableAlias() { return tableAlias; }

    /** "COUNT" for an aggregate column, else null. */
    public String getFunction() { return function; }

    private static String up(String s) { return s == null ? null : s.toUpperCase(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Column) || o.getClass() != getClass()) return false;
        Column c = (Column) o;
        return Objects.equals(up(tableAlias), up(c.tableAlias)) && Objects.equals(up(columnName), up(c.columnName))
                && Objects.equals(function, c.function);
    }

    @Override public int hashCode() { return Objects.hash(up(tableAlias), up(columnName), function); }

    @Override public String toString() {
        String s = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        return function == null ? s : function + "(" + s + ")";
    }
}
