// Stand-in for the outside persistence library: one row of a table (or of a query alias). Values are kept by
// upper-case column name and converted to the column type on write; a new Row holds a UniqueValueHolder
// placeholder in each generated key column. Index access is 1-based in the table's column order.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row implements Cloneable {
    private String tableName;           // name/alias as written by the caller
    String realTable;                   // table in the database
    LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** Column values as last read from / written to the database; null for a row never stored. */
    Map<String, Object> original;

    public Row() { }

    public Row(String tableName) {
        this.tableName = tableName;
        this.realTable = tableName;
        TableMeta m = meta();
        if (m != null) for (String c : m.generated) values.put(c, new UniqueValueHolder(m.name, c, this));
    }

    Row(String alias, String realTable) {
        this.tableName = alias;
        this.realTable = realTable;
    }

    TableMeta meta() { return TableMeta.get(realTable); }

    public String getTableName() { return tableName; }

    public Object get(String column) {
        String c = column.toUpperCase();
        Object v = values.get(c);
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value != null) {
            TableMeta m = meta();
            return m == null ? ((UniqueValueHolder) v).value : TableMeta.convert(v, m.type(c));
        }
        return v;
    }

    public Object get(int index) { return get(columnAt(index)); }

    public void set(String column, Object value) {
        String c = column.toUpperCase();
        TableMeta m = meta();
        if (m != null && !m.hasColumn(c)) throw new IllegalArgumentException("No column " + column + " in table " + realTable);
        values.put(c, m == null ? value : TableMeta.convert(value, m.type(c)));
    }

    public void set(int index, Object value) { set(columnAt(index), value); }

    private String columnAt(int index) {
        List<String> cols = getColumns();
        if (index < 1 || index > cols.size()) throw new IndexOutOfBoundsException("Column index " + index + " of " + tableName);
        return cols.get(index - 1);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String column) { return (Long) TableMeta.convert(get(column), java.sql.Types.BIGINT); }

    public Integer getInt(String column) { return (Integer) TableMeta.convert(get(column), java.sql.Types.INTEGER); }

    public Boolean getBoolean(String column) { return (Boolean) TableMeta.convert(get(column), java.sql.Types.BOOLEAN); }

    /** All column names of the row's table in declared order (the set columns when the table is unknown). */
    public List<String> getColumns() {
        TableMeta m = meta();
        return m != null ? new ArrayList<>(m.columns) : new ArrayList<>(values.keySet());
    }

    public List<String> getPKColumns() {
        TableMeta m = meta();
        return m != null ? new ArrayList<>(m.pk) : Collections.emptyList();
    }

    /** Copy with the same values (placeholders shared) and the same stored state. */
    @Override public Row clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<>(values);
            r.original = original == null ? null : new LinkedHashMap<>(original);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(tableName)).append(':');
        for (Map.Entry<String, Object> e : values.entrySet()) sb.append(' ').append(e.getKey()).append('=').append(get(e.getKey()));
        return sb.toString();
    }
}
