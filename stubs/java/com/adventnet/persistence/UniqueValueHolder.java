// Stand-in for the outside persistence library: placeholder for a generated key of a new Row. Rows copy the
// holder by reference; DataAccess.add/update/fillGeneratedValues give it its value, after which Row.get
// returns the Long.
package com.adventnet.persistence;

public final class UniqueValueHolder {
    final String table;   // real table name
    final String column;  // upper-case column
    final Row owner;
    Long value;

    UniqueValueHolder(String table, String column, Row owner) {
        this.table = table;
        this.column = column;
        this.owner = owner;
    }

    public Long getValue() { return value; }

    @Override public String toString() { return value != null ? value.toString() : "UVH@" + table + "." + column + "@" + Integer.toHexString(System.identityHashCode(this)); }
}
