// Stand-in for the outside persistence library: table metadata read from H2 (columns in declared order,
// SQL types, primary key, generated key columns, foreign keys) plus value conversion to column types.
package com.adventnet.persistence;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TableMeta {
    public final String name;                       // upper-case name in the database
    public final List<String> columns = new ArrayList<>();
    public final List<String> pk = new ArrayList<>();
    public final Set<String> generated = new HashSet<>();
    /** {column of this table, referenced table, referenced column} */
    public final List<String[]> foreignKeys = new ArrayList<>();
    /** tables whose foreign keys reference this table */
    public final Set<String> children = new HashSet<>();
    private final Map<String, Integer> types = new HashMap<>();

    private static final Map<String, Optional<TableMeta>> CACHE = new ConcurrentHashMap<>();

    private TableMeta(String name) { this.name = name; }

    /** Metadata of a table (case-insensitive), or null when the database has no such table. */
    public static TableMeta get(String table) {
        if (table == null) return null;
        String key = table.toUpperCase();
        Optional<TableMeta> m = CACHE.get(key);
        if (m == null || m.isEmpty()) {   // misses are re-read: the table may have been created since
            m = Optional.ofNullable(load(key));
            CACHE.put(key, m);
        }
        return m.orElse(null);
    }

    public static void clearCache() { CACHE.clear(); }

    private static TableMeta load(String table) {
        try (Connection c = DataAccess.newConnection()) {
            DatabaseMetaData md = c.getMetaData();
            TableMeta t = new TableMeta(table);
            try (ResultSet rs = md.getColumns(null, "PUBLIC", table, null)) {
                while (rs.next()) {
                    String col = rs.getString("COLUMN_NAME");
                    t.columns.add(col);
                    t.types.put(col, rs.getInt("DATA_TYPE"));
                    String def = rs.getString("COLUMN_DEF");
                    if ("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")) || (def != null && def.contains("SDSEQ_"))) t.generated.add(col);
                }
            }
            if (t.columns.isEmpty()) return null;
            List<Object[]> pks = new ArrayList<>();
            try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table)) {
                while (rs.next()) pks.add(new Object[]{rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME")});
            }
            pks.sort((a, b) -> (Integer) a[0] - (Integer) b[0]);
            for (Object[] p : pks) t.pk.add((String) p[1]);
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", table)) {
                while (rs.next()) t.foreignKeys.add(new String[]{rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")});
            }
            try (ResultSet rs = md.getExportedKeys(null, "PUBLIC", table)) {
                while (rs.next()) t.children.add(rs.getString("FKTABLE_NAME"));
            }
            return t;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read metadata of " + table, e);
        }
    }

    public boolean hasColumn(String col) { return col != null && types.containsKey(col.toUpperCase()); }

    /** java.sql.Types code of the column, Types.OTHER when unknown. */
    public int type(String col) { return col == null ? Types.OTHER : types.getOrDefault(col.toUpperCase(), Types.OTHER); }

    /** Column pairs {colOfA, colOfB} relating tables a and b by a foreign key in either direction, or empty. */
    public static List<String[]> relation(String a, String b) {
        TableMeta ma = get(a), mb = get(b);
        if (ma == null || mb == null) return Collections.emptyList();
        List<String[]> r = new ArrayList<>();
        for (String[] fk : ma.foreignKeys) if (fk[1].equals(mb.name)) r.add(new String[]{fk[0], fk[2]});
        if (r.isEmpty()) for (String[] fk : mb.foreignKeys) if (fk[1].equals(ma.name)) r.add(new String[]{fk[2], fk[0]});
        return r;
    }

    /** Converts a value to the Java type of a column of the given java.sql.Types code (Long for BIGINT, ...). */
    public static Object convert(Object v, int type) {
        if (v instanceof UniqueValueHolder) {
            UniqueValueHolder h = (UniqueValueHolder) v;
            if (h.value == null) return h;
            v = h.value;
        }
        if (v == null) return null;
        try {
            if (v instanceof Clob) { Clob c = (Clob) v; v = c.getSubString(1, (int) c.length()); }
            switch (type) {
                case Types.BIGINT:
                    if (v instanceof Number) return ((Number) v).longValue();
                    if (v instanceof String) return Long.valueOf(((String) v).trim());
                    if (v instanceof Boolean) return (Boolean) v ? 1L : 0L;
                    return v;
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                    if (v instanceof Number) return ((Number) v).intValue();
                    if (v instanceof String) return Integer.valueOf(((String) v).trim());
                    return v;
                case Types.BOOLEAN: case Types.BIT:
                    if (v instanceof Boolean) return v;
                    if (v instanceof Number) return ((Number) v).intValue() != 0;
                    if (v instanceof String) { String s = ((String) v).trim(); return "true".equalsIgnoreCase(s) || "1".equals(s); }
                    return v;
                case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
                    if (v instanceof Number) return ((Number) v).doubleValue();
                    if (v instanceof String) return new BigDecimal(((String) v).trim()).doubleValue();
                    return v;
                case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR: case Types.CLOB: case Types.NVARCHAR: case Types.NCHAR:
                    return v instanceof String ? v : String.valueOf(v);
                case Types.TIMESTAMP:
                    if (v instanceof Timestamp) return v;
                    if (v instanceof java.util.Date) return new Timestamp(((java.util.Date) v).getTime());
                    if (v instanceof Number) return new Timestamp(((Number) v).longValue());
                    if (v instanceof String) return Timestamp.valueOf(((String) v).trim());
                    if (v instanceof java.time.LocalDateTime) return Timestamp.valueOf((java.time.LocalDateTime) v);
                    return v;
                case Types.DATE:
                    if (v instanceof java.sql.Date) return v;
                    if (v instanceof java.util.Date) return new java.sql.Date(((java.util.Date) v).getTime());
                    if (v instanceof Number) return new java.sql.Date(((Number) v).longValue());
                    if (v instanceof String) return java.sql.Date.valueOf(((String) v).trim());
                    return v;
                default:
                    return v;
            }
        } catch (NumberFormatException | SQLException e) {
            return v;   // leave it to the database to reject
        } catch (IllegalArgumentException e) {
            return v;
        }
    }
}
