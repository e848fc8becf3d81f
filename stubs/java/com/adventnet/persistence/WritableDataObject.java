// Stand-in for the outside persistence library: the DataObject implementation. Rows are held by reference;
// criteria are evaluated in memory with the same comparator semantics and value coercion as the SQL.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class WritableDataObject implements DataObject {
    static final int LOADED = 0, NEW = 1, MODIFIED = 2;

    LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    IdentityHashMap<Row, Integer> state = new IdentityHashMap<>();
    List<Row> deleted = new ArrayList<>();
    List<Join> joins = new ArrayList<>();

    public WritableDataObject() { }

    private static String key(String table) { return table == null ? "" : table.toUpperCase(); }

    private List<Row> list(String table) { return tables.getOrDefault(key(table), Collections.emptyList()); }

    /** All visible rows in table order. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> l : tables.values()) all.addAll(l);
        return all;
    }

    void put(Row row, int st) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
        state.put(row, st);
    }

    /** Names (as written) of the tables holding rows, in order. */
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> l : tables.values()) if (!l.isEmpty()) names.add(l.get(0).getTableName());
        return names;
    }

    public boolean containsTable(String table) { return !list(table).isEmpty(); }

    public Iterator getRows(String table) { return new ArrayList<>(list(table)).iterator(); }

    public Iterator getRows(String table, Criteria criteria) throws DataAccessException { return getRows(table, criteria, null); }

    public Iterator getRows(String table, Criteria criteria, Join join) throws DataAccessException {
        List<Row> out = new ArrayList<>();
        for (Row r : list(table)) if (criteria == null || matches(criteria, r, join)) out.add(r);
        return out.iterator();
    }

    public Row getRow(String table) { return getFirstRow(table); }

    public Row getRow(String table, Criteria criteria) throws DataAccessException {
        Iterator it = getRows(table, criteria);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public Row getFirstRow(String table) {
        List<Row> l = list(table);
        return l.isEmpty() ? null : l.get(0);
    }

    public Object getFirstValue(String table, String column) {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(column);
    }

    public Object getValue(String table, String column, Criteria criteria) throws DataAccessException {
        Row r = getRow(table, criteria);
        return r == null ? null : r.get(column);
    }

    public int size(String table) {
        List<Row> l = list(table);
        return l.isEmpty() ? -1 : l.size();
    }

    public boolean isEmpty() { return tables.values().stream().allMatch(List::isEmpty); }

    public void addRow(Row row) {
        if (state.containsKey(row)) return;
        deleted.remove(row);
        put(row, NEW);
    }

    public void updateRow(Row row) {
        Integer st = state.get(row);
        if (st == null) throw new IllegalArgumentException("Row is not part of this DataObject: " + row);
        if (st == LOADED) state.put(row, MODIFIED);
    }

    public void deleteRow(Row row) {
        Integer st = state.remove(row);
        if (st == null) return;
        List<Row> l = tables.get(key(row.getTableName()));
        l.removeIf(r -> r == row);
        if (l.isEmpty()) tables.remove(key(row.getTableName()));
        if (st != NEW) deleted.add(row);
    }

    public Row findRow(Row template) {
        for (Row r : list(template.getTableName())) {
            boolean ok = true;
            for (Map.Entry<String, Object> e : template.values.entrySet()) {
                Object tv = template.get(e.getKey());
                if (tv == null || (tv instanceof UniqueValueHolder)) continue;
                if (!same(r.get(e.getKey()), tv, true)) { ok = false; break; }
            }
            if (ok) return r;
        }
        return null;
    }

    /** Primary-key identity of a row, or null when the key is not fully present. */
    static List<Object> pkOf(Row r) {
        TableMeta m = r.meta();
        if (m == null || m.pk.isEmpty()) return null;
        List<Object> k = new ArrayList<>();
        k.add(key(r.getTableName()));
        for (String c : m.pk) {
            Object v = r.values.get(c);
            if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value != null) v = ((UniqueValueHolder) v).value;
            if (v == null) return null;
            k.add(v instanceof Number ? (Object) new BigDecimal(v.toString()).stripTrailingZeros() : v);
        }
        return k;
    }

    public void merge(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        java.util.Set<List<Object>> keys = new java.util.HashSet<>();
        for (Row r : allRows()) { List<Object> k = pkOf(r); if (k != null) keys.add(k); }
        for (Row r : o.allRows()) {
            if (state.containsKey(r)) continue;
            List<Object> k = pkOf(r);
            if (k != null && !keys.add(k)) continue;
            put(r, o.state.get(r));
        }
        for (Row r : o.deleted) if (!deleted.contains(r) && !state.containsKey(r)) deleted.add(r);
        for (Join j : o.joins) if (!joins.contains(j)) joins.add(j);
    }

    public DataObject getDataObject(String table, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.joins.addAll(joins);
        Iterator it = getRows(table, criteria);
        while (it.hasNext()) { Row r = (Row) it.next(); d.put(r, state.get(r)); }
        return d;
    }

    public DataObject getDataObject(List tableNames, Row row) {
        WritableDataObject d = new WritableDataObject();
        d.joins.addAll(joins);
        d.put(row, state.getOrDefault(row, NEW));
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Object t : tableNames) {
                String table = (String) t;
                for (Row cand : list(table)) {
                    if (d.state.containsKey(cand)) continue;
                    for (Row have : d.allRows()) {
                        if (have.getTableName().equalsIgnoreCase(table)) continue;
                        if (related(have, cand, null)) { d.put(cand, state.get(cand)); changed = true; break; }
                    }
                }
            }
        }
        return d;
    }

    @Override public Object clone() {
        WritableDataObject d = new WritableDataObject();
        for (Row r : allRows()) d.put(r.clone(), state.get(r));
        for (Row r : deleted) d.deleted.add(r.clone());
        d.joins.addAll(joins);
        return d;
    }

    public DataObject diff(DataObject other) {
        WritableDataObject o = (WritableDataObject) other, d = new WritableDataObject();
        for (Row r : allRows()) {
            List<Object> k = pkOf(r);
            boolean found = false;
            for (Row x : o.list(r.getTableName())) {
                List<Object> kx = pkOf(x);
                if (k != null && kx != null ? !k.equals(kx) : false) continue;
                if (sameValues(r, x)) { found = true; break; }
            }
            if (!found) d.put(r, state.get(r));
        }
        return d;
    }

    private static boolean sameValues(Row a, Row b) {
        java.util.Set<String> cols = new java.util.HashSet<>(a.values.keySet());
        cols.addAll(b.values.keySet());
        for (String c : cols) if (!same(a.get(c), b.get(c), true)) return false;
        return true;
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("DataObject{");
        for (Row r : allRows()) sb.append("\n  ").append(r).append(stateName(state.get(r)));
        for (Row r : deleted) sb.append("\n  ").append(r).append(" [deleted]");
        return sb.append(tables.isEmpty() ? "}" : "\n}").toString();
    }

    private static String stateName(Integer s) { return s == null || s == LOADED ? "" : s == NEW ? " [new]" : " [modified]"; }

    // ---------------------------------------------------------------- in-memory criteria evaluation

    boolean matches(Criteria c, Row row, Join join) throws DataAccessException {
        if (c.getOperator() != null) {
            boolean l = matches(c.getLeftCriteria(), row, join);
            if ("AND".equals(c.getOperator())) return l && matches(c.getRightCriteria(), row, join);
            return l || matches(c.getRightCriteria(), row, join);
        }
        String alias = c.getColumn().getTableAlias();
        if (alias == null || alias.equalsIgnoreCase(row.getTableName()) || alias.equalsIgnoreCase(row.realTable))
            return matchLeaf(c, row, row, join);
        for (Row other : list(alias)) if (related(row, other, join) && matchLeaf(c, other, row, join)) return true;
        return false;
    }

    private boolean matchLeaf(Criteria c, Row holder, Row base, Join join) throws DataAccessException {
        TableMeta m = holder.meta();
        String col = c.getColumn().getColumnName();
        int type = m == null ? java.sql.Types.OTHER : m.type(col);
        Object v = holder.get(col);
        Object cv = c.getValue();
        if (cv instanceof Column && !(cv instanceof DerivedColumn)) {
            Column oc = (Column) cv;
            Row src = oc.getTableAlias() == null || oc.getTableAlias().equalsIgnoreCase(holder.getTableName()) ? holder : null;
            if (src == null) for (Row o : list(oc.getTableAlias())) if (related(base, o, join) || related(holder, o, join)) { src = o; break; }
            cv = src == null ? null : src.get(oc.getColumnName());
            if (src == null) return false;
        }
        return matchValue(v, cv, c.getComparator(), c.isCaseSensitive(), type);
    }

    /** Whether a column value satisfies comparator/value (SQL semantics: a NULL column only matches null tests). */
    static boolean matchValue(Object v, Object cv, int cmp, boolean caseSensitive, int type) throws DataAccessException {
        switch (cmp) {
            case QueryConstants.EQUAL:
                return cv == null ? v == null : v != null && same(v, TableMeta.convert(cv, type), caseSensitive);
            case QueryConstants.NOT_EQUAL:
                return cv == null ? v != null : v != null && !same(v, TableMeta.convert(cv, type), caseSensitive);
            case QueryConstants.IN: case QueryConstants.NOT_IN: {
                List<Object> items = DataAccess.inValues(cv);
                boolean hit = false, hasNull = false;
                for (Object i : items) {
                    if (i == null) { hasNull = true; if (v == null) hit = true; }
                    else if (v != null && same(v, TableMeta.convert(i, type), caseSensitive)) hit = true;
                }
                if (cmp == QueryConstants.IN) return hit;
                if (items.isEmpty()) return true;
                return v != null && !hit && !hasNull;
            }
            default: {
                String pattern = DataAccess.likePattern(cv, cmp);
                if (pattern == null) throw new DataAccessException("Unsupported comparator " + cmp);
                if (v == null) return false;
                boolean m = likeRegex(pattern).matcher(String.valueOf(v)).matches();
                return (cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS) != m;
            }
        }
    }

    private static Pattern likeRegex(String like) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char ch = like.charAt(i);
            if (ch == '\\' && i + 1 < like.length()) re.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            else if (ch == '%') re.append(".*");
            else if (ch == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    /** Value equality across Long/Integer/String/Boolean forms. */
    static boolean same(Object a, Object b, boolean caseSensitive) {
        if (a instanceof UniqueValueHolder && ((UniqueValueHolder) a).value != null) a = ((UniqueValueHolder) a).value;
        if (b instanceof UniqueValueHolder && ((UniqueValueHolder) b).value != null) b = ((UniqueValueHolder) b).value;
        if (a == null || b == null) return a == b;
        if (a == b || a.equals(b)) return true;
        if (a instanceof UniqueValueHolder || b instanceof UniqueValueHolder) return false;
        if (a instanceof Number && b instanceof Number)
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        String sa = String.valueOf(a), sb = String.valueOf(b);
        if (a instanceof Number || b instanceof Number) {
            try { return new BigDecimal(sa.trim()).compareTo(new BigDecimal(sb.trim())) == 0; } catch (NumberFormatException e) { return false; }
        }
        return caseSensitive ? sa.equals(sb) : sa.equalsIgnoreCase(sb);
    }

    /** Whether two rows of different tables are related by the given join, a join of this DO, or a foreign key. */
    boolean related(Row a, Row b, Join join) {
        List<String[]> pairs = null;
        if (join != null) pairs = joinPairs(join, a, b);
        for (int i = 0; pairs == null && i < joins.size(); i++) pairs = joinPairs(joins.get(i), a, b);
        if (pairs == null) pairs = TableMeta.relation(a.realTable, b.realTable);
        if (pairs.isEmpty()) return false;
        for (String[] p : pairs) {
            Object va = a.values.get(p[0].toUpperCase()), vb = b.values.get(p[1].toUpperCase());
            if (va == null || vb == null) return false;
            if (va != vb && !same(va, vb, true)) return false;
        }
        return true;
    }

    private static List<String[]> joinPairs(Join j, Row a, Row b) {
        String ta = a.getTableName(), tb = b.getTableName();
        String[] bc = j.getBaseTableColumns(), rc = j.getReferencedTableColumns();
        List<String[]> r = new ArrayList<>();
        if (j.getBaseTableAlias().equalsIgnoreCase(ta) && j.getReferencedTableAlias().equalsIgnoreCase(tb))
            for (int i = 0; i < bc.length; i++) r.add(new String[]{bc[i], rc[i]});
        else if (j.getBaseTableAlias().equalsIgnoreCase(tb) && j.getReferencedTableAlias().equalsIgnoreCase(ta))
            for (int i = 0; i < bc.length; i++) r.add(new String[]{rc[i], bc[i]});
        return r.isEmpty() ? null : r;
    }

    static List<Object> toList(Object v) {
        List<Object> l = new ArrayList<>();
        if (v instanceof Collection) l.addAll((Collection<?>) v);
        else if (v != null && v.getClass().isArray()) for (int i = 0; i < Array.getLength(v); i++) l.add(Array.get(v, i));
        else l.add(v);
        return l;
    }

    static boolean eq(Object a, Object b) { return Objects.equals(a, b); }
}
