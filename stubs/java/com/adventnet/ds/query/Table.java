// Stand-in for the outside persistence library: a table (name and optional alias) used as a query base.
package com.adventnet.ds.query;

public class Table {
    private final String name;
    private final String alias;

    public Table(String name) { this(name, null); }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias == null ? name : alias;
    }

    public static Table getTable(String name) { return new Table(name); }

    public String getTableName() { return name; }

    public String getTableAlias() { return alias; }

    @Override public String toString() { return alias.equals(name) ? name : name + " " + alias; }
}
