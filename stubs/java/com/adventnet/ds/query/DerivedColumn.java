// Stand-in for the outside persistence library: a sub-select used as an IN / NOT IN criteria value.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String alias, SelectQuery subQuery) {
        super(null, alias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() { return subQuery; }

    @Override public boolean equals(Object o) { return o == this; }

    @Override public int hashCode() { return System.identityHashCode(this); }

    @Override public String toString() { return "(" + subQuery + ")"; }
}
