// Stand-in for the outside persistence library: the database gateway over H2. Owns the JDBC connection
// (system property db.url, default jdbc:h2:file:<server.home>/db/servicedesk; runs /schema.sql on an empty
// database), turns SelectQuery/UpdateQuery/Criteria into SQL, maps results to DataObjects, writes DataObjects
// (placeholders for generated keys are drawn from per-column sequences, which identity columns share) and keeps thread-bound transactions.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataAccess {
    private static final Object LOCK = new Object();
    private static final ThreadLocal<Connection> TX = new ThreadLocal<>();
    private static final ThreadLocal<Set<String>> TX_TABLES = ThreadLocal.withInitial(HashSet::new);
    private static final Set<String> SEQUENCES = new HashSet<>();
    private static Connection shared;
    private static volatile boolean initialized;

    private DataAccess() { }

    // ---------------------------------------------------------------- connections

    static String url() {
        String url = System.getProperty("db.url");
        if (url != null && !url.isEmpty()) return url;
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return "jdbc:h2:file:" + home.replace('\\', '/') + "/db/servicedesk";
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(url(), System.getProperty("db.user", "sa"), System.getProperty("db.password", ""));
    }

    /** A new connection of its own (caller closes it); runs the schema on first use. */
    static Connection newConnection() throws SQLException {
        init();
        return open();
    }

    private static void init() throws SQLException {
        if (initialized) return;
        synchronized (DataAccess.class) {
            if (initialized) return;
            try (Connection c = open(); Statement st = c.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
                rs.next();
                if (rs.getInt(1) == 0) runSchema(st);
                shareKeySequences(st);
            }
            initialized = true;
        }
    }

    /** Hands each identity column's numbering to the key sequence placeholders draw from: plain INSERTs and add() share one counter. */
    private static void shareKeySequences(Statement st) throws SQLException {
        List<String[]> columns = new ArrayList<>();
        try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND IS_IDENTITY = 'YES'")) {
            while (rs.next()) columns.add(new String[] {rs.getString(1), rs.getString(2)});
        }
        for (String[] c : columns) {
            String seq = ensureSequence(c[0], c[1]);
            st.execute("ALTER TABLE " + q(c[0]) + " ALTER COLUMN " + q(c[1]) + " DROP IDENTITY");
            st.execute("ALTER TABLE " + q(c[0]) + " ALTER COLUMN " + q(c[1]) + " SET DEFAULT NEXT VALUE FOR " + seq);
        }
    }

    private static void runSchema(Statement st) throws SQLException {
        InputStream in = DataAccess.class.getResourceAsStream("/schema.sql");
        if (in == null && Thread.currentThread().getContextClassLoader() != null)
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("schema.sql");
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder stmt = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                line = stripComment(line);
                stmt.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    String sql = stmt.toString().trim();
                    sql = sql.substring(0, sql.length() - 1).trim();
                    if (!sql.isEmpty()) {
                        try { st.execute(sql); } catch (SQLException e) { throw new SQLException("schema.sql failed at: " + sql, e); }
                    }
                    stmt.setLength(0);
                }
            }
            if (!stmt.toString().trim().isEmpty()) st.execute(stmt.toString().trim());
        } catch (java.io.IOException e) {
            throw new SQLException("Cannot read schema.sql", e);
        }
        TableMeta.clearCache();
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\'') quoted = !quoted;
            else if (!quoted && ch == '-' && i + 1 < line.length() && line.charAt(i + 1) == '-') return line.substring(0, i);
        }
        return line;
    }

    /** The transaction's connection on this thread, else the shared (auto-commit) connection. Do not close it. */
    public static Connection getConnection() throws DataAccessException {
        Connection tx = TX.get();
        if (tx != null) return tx;
        synchronized (LOCK) {
            try {
                if (shared == null || shared.isClosed()) shared = newConnection();
                return shared;
            } catch (SQLException e) {
                throw new DataAccessException("Cannot connect to " + url(), e);
            }
        }
    }

    /** Forgets the cached table metadata (after tables are created or altered). */
    public static void clearMetaCache() { TableMeta.clearCache(); }

    public static Transaction getTransaction() { return Transaction.INSTANCE; }

    interface Work<T> { T run(Connection c) throws SQLException, DataAccessException; }

    /** Runs work on the transaction's connection, or atomically (own commit) on the shared connection. */
    private static <T> T run(boolean write, Work<T> work) throws DataAccessException {
        Connection tx = TX.get();
        if (tx != null) {
            try { return work.run(tx); } catch (SQLException e) { throw new DataAccessException(e.getMessage(), e); }
        }
        synchronized (LOCK) {
            Connection c = getConnection();
            try {
                if (!write) return work.run(c);
                c.setAutoCommit(false);
                T r = work.run(c);
                c.commit();
                return r;
            } catch (SQLException | DataAccessException | RuntimeException e) {
                try { if (write) c.rollback(); } catch (SQLException ignored) { }
                if (e instanceof DataAccessException) throw (DataAccessException) e;
                throw new DataAccessException(e.getMessage(), e);
            } finally {
                try { if (write) c.setAutoCommit(true); } catch (SQLException ignored) { }
            }
        }
    }

    // ---------------------------------------------------------------- transactions (used by Transaction)

    static void begin() throws DataAccessException {
        if (TX.get() != null) throw new DataAccessException("A transaction is already active on this thread");
        try {
            Connection c = newConnection();
            c.setAutoCommit(false);
            TX.set(c);
            TX_TABLES.get().clear();
        } catch (SQLException e) {
            throw new DataAccessException("Cannot begin transaction", e);
        }
    }

    static void end(boolean commit) throws DataAccessException {
        Connection c = TX.get();
        if (c == null) {
            if (commit) throw new DataAccessException("No active transaction on this thread");
            return;
        }
        TX.remove();
        try {
            if (commit) c.commit(); else c.rollback();
        } catch (SQLException e) {
            try { c.rollback(); } catch (SQLException ignored) { }
            throw new DataAccessException("Transaction " + (commit ? "commit" : "rollback") + " failed", e);
        } finally {
            try { c.close(); } catch (SQLException ignored) { }
            for (String t : TX_TABLES.get()) CacheManager.tableChanged(t);
            TX_TABLES.get().clear();
        }
    }

    static boolean inTransaction() { return TX.get() != null; }

    private static void changed(String realTable, boolean cascade) {
        Set<String> done = new HashSet<>();
        changed(realTable, cascade, done);
        if (TX.get() != null) TX_TABLES.get().addAll(done);
    }

    private static void changed(String table, boolean cascade, Set<String> done) {
        if (!done.add(table.toUpperCase())) return;
        CacheManager.tableChanged(table);
        TableMeta m = cascade ? TableMeta.get(table) : null;
        if (m != null) for (String child : m.children) changed(child, true, done);
    }

    // ---------------------------------------------------------------- SQL building

    /** SQL text plus its parameters. */
    public static final class Sql {
        public final StringBuilder text = new StringBuilder();
        public final List<Object> params = new ArrayList<>();

        Sql add(String s) { text.append(s); return this; }

        Sql param(Object v) { text.append('?'); params.add(v); return this; }

        /** The SQL with the parameters written in as literals (for logging). */
        public String inline() {
            StringBuilder sb = new StringBuilder();
            int p = 0;
            boolean quoted = false;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '"') quoted = !quoted;
                if (ch == '?' && !quoted && p < params.size()) {
                    Object v = params.get(p++);
                    sb.append(v == null ? "NULL" : v instanceof Number || v instanceof Boolean ? v.toString() : "'" + v.toString().replace("'", "''") + "'");
                } else sb.append(ch);
            }
            return sb.toString();
        }

        @Override public String toString() { return inline(); }
    }

    /** One column of a SELECT list: alias as written, real table, column (upper case), function. */
    static final class Selected {
        final String alias, table, column, function;
        Selected(String alias, String table, String column, String function) {
            this.alias = alias; this.table = table; this.column = column; this.function = function;
        }
        int type() {
            if (function != null) return Types.BIGINT;
            TableMeta m = TableMeta.get(table);
            return m == null ? Types.OTHER : m.type(column);
        }
    }

    static String q(String identifier) { return '"' + identifier.toUpperCase() + '"'; }

    /** Maps upper-case alias → {alias as written, real table}. */
    private static Map<String, String[]> aliases(SelectQuery sq) {
        Map<String, String[]> m = new LinkedHashMap<>();
        Table b = sq.getBaseTable();
        m.put(b.getTableAlias().toUpperCase(), new String[]{b.getTableAlias(), b.getTableName()});
        for (Join j : sq.getJoins()) {
            m.putIfAbsent(j.getBaseTableAlias().toUpperCase(), new String[]{j.getBaseTableAlias(), j.getBaseTableName()});
            m.putIfAbsent(j.getReferencedTableAlias().toUpperCase(), new String[]{j.getReferencedTableAlias(), j.getReferencedTableName()});
        }
        return m;
    }

    interface Resolver { String[] resolve(String alias); }

    /** Builds the SELECT for a query; fills 'out' with the selected columns. */
    public static Sql selectSql(SelectQuery sq) throws DataAccessException { return buildSelect(sq, new ArrayList<>()); }

    static Sql buildSelect(SelectQuery sq, List<Selected> out) throws DataAccessException {
        Map<String, String[]> am = aliases(sq);
        String base = sq.getBaseTable().getTableAlias();
        Resolver res = a -> {
            String[] r = am.get((a == null ? base : a).toUpperCase());
            return r != null ? r : new String[]{a, a};
        };
        Sql s = new Sql().add("SELECT ");
        boolean first = true;
        for (Column c : sq.getSelectColumns()) {
            String[] at = res.resolve(c.getTableAlias());
            if (!am.containsKey(at[0].toUpperCase())) throw new DataAccessException("Column " + c + " names no table of the query");
            List<String> cols = new ArrayList<>();
            if ("*".equals(c.getColumnName()) && c.getFunction() == null) {
                TableMeta m = TableMeta.get(at[1]);
                if (m == null) throw new DataAccessException("Unknown table " + at[1]);
                cols.addAll(m.columns);
            } else cols.add(c.getColumnName().toUpperCase());
            for (String col : cols) {
                if (!first) s.add(", ");
                first = false;
                String expr = "*".equals(col) ? "*" : q(at[0]) + "." + q(col);
                s.add(c.getFunction() == null ? expr : c.getFunction() + "(" + expr + ")");
                out.add(new Selected(at[0], at[1], col, c.getFunction()));
            }
        }
        if (first) throw new DataAccessException("Query selects no column: " + sq);
        Table bt = sq.getBaseTable();
        s.add(" FROM ").add(q(bt.getTableName()));
        if (!bt.getTableAlias().equalsIgnoreCase(bt.getTableName())) s.add(" ").add(q(bt.getTableAlias()));
        for (Join j : sq.getJoins()) {
            s.add(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").add(q(j.getReferencedTableName()));
            if (!j.getReferencedTableAlias().equalsIgnoreCase(j.getReferencedTableName())) s.add(" ").add(q(j.getReferencedTableAlias()));
            String[] bc = j.getBaseTableColumns(), rc = j.getReferencedTableColumns();
            for (int i = 0; i < bc.length; i++)
                s.add(i == 0 ? " ON " : " AND ").add(q(j.getBaseTableAlias())).add(".").add(q(bc[i])).add(" = ")
                        .add(q(j.getReferencedTableAlias())).add(".").add(q(rc[i]));
        }
        if (sq.getCriteria() != null) { s.add(" WHERE "); criteria(sq.getCriteria(), s, res); }
        List<Column> gb = sq.getGroupByColumns();
        for (int i = 0; i < gb.size(); i++) s.add(i == 0 ? " GROUP BY " : ", ").add(colExpr(gb.get(i), res));
        List<SortColumn> sc = sq.getSortColumns();
        for (int i = 0; i < sc.size(); i++)
            s.add(i == 0 ? " ORDER BY " : ", ").add(colExpr(sc.get(i).getColumn(), res)).add(sc.get(i).isAscending() ? " ASC" : " DESC");
        Range r = sq.getRange();
        if (r != null) {
            if (r.getStartIndex() > 1) s.add(" OFFSET " + (r.getStartIndex() - 1) + " ROWS");
            if (r.getNumberOfObjects() > 0) s.add(" FETCH FIRST " + r.getNumberOfObjects() + " ROWS ONLY");
        }
        return s;
    }

    private static String colExpr(Column c, Resolver res) {
        String expr = "*".equals(c.getColumnName()) ? "*" : q(res.resolve(c.getTableAlias())[0]) + "." + q(c.getColumnName());
        return c.getFunction() == null ? expr : c.getFunction() + "(" + expr + ")";
    }

    private static int typeOf(Column c, Resolver res) {
        TableMeta m = TableMeta.get(res.resolve(c.getTableAlias())[1]);
        return m == null ? Types.OTHER : m.type(c.getColumnName());
    }

    private static boolean isText(int type) {
        return type == Types.VARCHAR || type == Types.CHAR || type == Types.CLOB || type == Types.LONGVARCHAR || type == Types.NVARCHAR;
    }

    /** Values of an IN / NOT IN criteria: array or collection elements, or the sub-select's values. */
    static List<Object> inValues(Object v) throws DataAccessException {
        if (v instanceof DerivedColumn) {
            List<Object> l = new ArrayList<>();
            for (Object[] r : executeQuery(((DerivedColumn) v).getSubQuery())) l.add(r[0]);
            return l;
        }
        return WritableDataObject.toList(v);
    }

    /** LIKE pattern (with '\' escapes) for comparators 2, 3, 10-13; null for other comparators. */
    static String likePattern(Object value, int cmp) {
        String s = value == null ? "" : String.valueOf(value);
        StringBuilder p = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '%' || ch == '_' || ch == '\\') p.append('\\').append(ch);
            else if (ch == '*' && (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE)) p.append('%');
            else p.append(ch);
        }
        switch (cmp) {
            case QueryConstants.LIKE: case QueryConstants.NOT_LIKE: return p.toString();
            case QueryConstants.STARTS_WITH: return p + "%";
            case QueryConstants.ENDS_WITH: return "%" + p;
            case QueryConstants.CONTAINS: case QueryConstants.NOT_CONTAINS: return "%" + p + "%";
            default: return null;
        }
    }

    private static Object bindValue(Object v, int type) {
        Object c = TableMeta.convert(v, type);
        return c instanceof UniqueValueHolder ? null : c;
    }

    static void criteria(Criteria c, Sql s, Resolver res) throws DataAccessException {
        if (c.getOperator() != null) {
            s.add("(");
            criteria(c.getLeftCriteria(), s, res);
            s.add(" ").add(c.getOperator()).add(" ");
            criteria(c.getRightCriteria(), s, res);
            s.add(")");
            return;
        }
        Column col = c.getColumn();
        int type = typeOf(col, res);
        boolean ci = !c.isCaseSensitive() && isText(type);
        String expr = colExpr(col, res);
        String cexpr = ci ? "LOWER(" + expr + ")" : expr;
        Object v = c.getValue();
        int cmp = c.getComparator();
        if ((cmp == QueryConstants.EQUAL || cmp == QueryConstants.NOT_EQUAL) && v instanceof Column && !(v instanceof DerivedColumn)) {
            s.add(expr).add(cmp == QueryConstants.EQUAL ? " = " : " <> ").add(colExpr((Column) v, res));
            return;
        }
        switch (cmp) {
            case QueryConstants.EQUAL: case QueryConstants.NOT_EQUAL:
                if (v == null) { s.add(expr).add(cmp == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL"); return; }
                s.add(cexpr).add(cmp == QueryConstants.EQUAL ? " = " : " <> ");
                if (ci) s.add("LOWER(").param(bindValue(v, type)).add(")"); else s.param(bindValue(v, type));
                return;
            case QueryConstants.IN: case QueryConstants.NOT_IN: {
                boolean in = cmp == QueryConstants.IN;
                if (v instanceof DerivedColumn) {
                    s.add(expr).add(in ? " IN (" : " NOT IN (");
                    Sql sub = buildSelect(((DerivedColumn) v).getSubQuery(), new ArrayList<>());
                    s.add(sub.text.toString()).add(")");
                    s.params.addAll(sub.params);
                    return;
                }
                List<Object> items = WritableDataObject.toList(v);
                List<Object> vals = new ArrayList<>();
                boolean hasNull = false;
                for (Object i : items) { if (i == null) hasNull = true; else vals.add(bindValue(i, type)); }
                if (items.isEmpty()) { s.add(in ? "1=0" : "1=1"); return; }
                s.add("(");
                if (!vals.isEmpty()) {
                    s.add(cexpr).add(in ? " IN (" : " NOT IN (");
                    for (int i = 0; i < vals.size(); i++) {
                        if (i > 0) s.add(", ");
                        if (ci) s.add("LOWER(").param(vals.get(i)).add(")"); else s.param(vals.get(i));
                    }
                    s.add(")");
                }
                if (hasNull) s.add(vals.isEmpty() ? "" : in ? " OR " : " AND ").add(expr).add(in ? " IS NULL" : " IS NOT NULL");
                s.add(")");
                return;
            }
            default: {
                String pattern = likePattern(v, cmp);
                if (pattern == null) throw new DataAccessException("Unsupported comparator " + cmp + " in " + c);
                boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
                s.add("LOWER(CAST(").add(expr).add(" AS VARCHAR))").add(not ? " NOT LIKE " : " LIKE ")
                        .param(pattern.toLowerCase()).add(" ESCAPE '\\'");
            }
        }
    }

    private static PreparedStatement prepare(Connection c, Sql s) throws SQLException {
        PreparedStatement ps = c.prepareStatement(s.text.toString());
        for (int i = 0; i < s.params.size(); i++) ps.setObject(i + 1, s.params.get(i));
        return ps;
    }

    // ---------------------------------------------------------------- reads

    public static DataObject constructDataObject() { return new WritableDataObject(); }

    /** SELECT * FROM table WHERE criteria (null criteria = all rows). */
    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.setCriteria(criteria);
        return get(sq);
    }

    public static DataObject get(SelectQuery sq) throws DataAccessException {
        List<Selected> cols = new ArrayList<>();
        Sql s = buildSelect(sq, cols);
        WritableDataObject d = new WritableDataObject();
        d.joins.addAll(sq.getJoins());
        boolean joined = !sq.getJoins().isEmpty();
        run(false, c -> {
            Set<List<Object>> seen = new HashSet<>();
            try (PreparedStatement ps = prepare(c, s); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    for (int i = 0; i < cols.size(); i++) {
                        Selected sel = cols.get(i);
                        if (sel.function != null) continue;
                        Row r = rows.computeIfAbsent(sel.alias.toUpperCase(), k -> new Row(sel.alias, sel.table));
                        r.values.put(sel.column, TableMeta.convert(rs.getObject(i + 1), sel.type()));
                    }
                    for (Row r : rows.values()) {
                        if (r.values.values().stream().allMatch(java.util.Objects::isNull)) continue;
                        List<Object> key = WritableDataObject.pkOf(r);
                        if (key == null && joined) { key = new ArrayList<>(r.values.values()); key.add(0, r.getTableName().toUpperCase()); }
                        if (key != null && !seen.add(key)) continue;
                        r.original = new LinkedHashMap<>(r.values);
                        d.put(r, WritableDataObject.LOADED);
                    }
                }
            }
            return null;
        });
        return d;
    }

    /** Values of the selected columns ("*" expanded), one array per result row. */
    public static List<Object[]> executeQuery(SelectQuery sq) throws DataAccessException {
        List<Selected> cols = new ArrayList<>();
        Sql s = buildSelect(sq, cols);
        return run(false, c -> {
            List<Object[]> out = new ArrayList<>();
            try (PreparedStatement ps = prepare(c, s); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] r = new Object[cols.size()];
                    for (int i = 0; i < r.length; i++) r[i] = TableMeta.convert(rs.getObject(i + 1), cols.get(i).type());
                    out.add(r);
                }
            }
            return out;
        });
    }

    // ---------------------------------------------------------------- writes

    /** Inserts the DataObject's new rows; generated keys are filled in place. */
    public static DataObject add(DataObject dobj) throws DataAccessException { return write((WritableDataObject) dobj, false); }

    /** Inserts new rows, updates modified rows and deletes deleted rows (by primary key). */
    public static DataObject update(DataObject dobj) throws DataAccessException { return write((WritableDataObject) dobj, true); }

    /** Gives every placeholder of the DataObject its generated value, without saving. */
    public static DataObject fillGeneratedValues(DataObject dobj) throws DataAccessException {
        WritableDataObject d = (WritableDataObject) dobj;
        run(false, c -> {
            for (Row r : d.allRows())
                for (Object v : r.values.values())
                    if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value == null) fill(c, (UniqueValueHolder) v, null);
            return null;
        });
        swapHolders(d.allRows());
        return d;
    }

    public static int update(UpdateQuery uq) throws DataAccessException {
        TableMeta m = TableMeta.get(uq.getTableName());
        if (m == null) throw new DataAccessException("Unknown table " + uq.getTableName());
        if (uq.getUpdateColumns().isEmpty()) return 0;
        Sql s = new Sql().add("UPDATE ").add(q(m.name)).add(" SET ");
        boolean first = true;
        for (Map.Entry<String, Object> e : uq.getUpdateColumns().entrySet()) {
            if (!first) s.add(", ");
            first = false;
            s.add(q(e.getKey())).add(" = ").param(bindValue(e.getValue(), m.type(e.getKey())));
        }
        if (uq.getCriteria() != null) { s.add(" WHERE "); criteria(uq.getCriteria(), s, a -> new String[]{a == null ? m.name : a, a == null ? m.name : a}); }
        int n = run(true, c -> { try (PreparedStatement ps = prepare(c, s)) { return ps.executeUpdate(); } });
        changed(m.name, false);
        return n;
    }

    /** DELETE FROM the table of the criteria's (first) column WHERE criteria; foreign keys cascade. */
    public static int delete(Criteria criteria) throws DataAccessException {
        String table = criteria.firstColumn().getTableAlias();
        TableMeta m = TableMeta.get(table);
        if (m == null) throw new DataAccessException("Unknown table " + table);
        Sql s = new Sql().add("DELETE FROM ").add(q(m.name)).add(" WHERE ");
        criteria(criteria, s, a -> new String[]{a == null ? m.name : a, a == null ? m.name : a});
        int n = run(true, c -> { try (PreparedStatement ps = prepare(c, s)) { return ps.executeUpdate(); } });
        changed(m.name, true);
        return n;
    }

    private static DataObject write(WritableDataObject d, boolean full) throws DataAccessException {
        List<Row> inserts = new ArrayList<>(), updates = new ArrayList<>();
        for (Row r : d.allRows()) {
            int st = d.state.get(r);
            if (st == WritableDataObject.NEW) inserts.add(r);
            else if (full && (st == WritableDataObject.MODIFIED || !r.values.equals(r.original))) updates.add(r);
        }
        List<Row> deletes = full ? new ArrayList<>(d.deleted) : new ArrayList<>();
        List<Row> ordered = ownersFirst(inserts);
        List<UniqueValueHolder> filled = new ArrayList<>();
        Set<String> touched = new LinkedHashSet<>(), cascaded = new LinkedHashSet<>();
        try {
            run(true, c -> {
                for (int i = deletes.size() - 1; i >= 0; i--) {
                    Row r = deletes.get(i);
                    TableMeta m = meta(r);
                    Sql s = new Sql().add("DELETE FROM ").add(q(m.name)).add(" WHERE ");
                    where(r, m, s);
                    try (PreparedStatement ps = prepare(c, s)) { ps.executeUpdate(); }
                    cascaded.add(m.name);
                }
                for (Row r : ordered) { insert(c, r, filled); touched.add(meta(r).name); }
                for (Row r : updates) {
                    TableMeta m = meta(r);
                    Sql s = new Sql().add("UPDATE ").add(q(m.name)).add(" SET ");
                    boolean first = true;
                    for (Map.Entry<String, Object> e : r.values.entrySet()) {
                        if (!m.hasColumn(e.getKey()) || (r.original != null && WritableDataObject.eq(r.original.get(e.getKey()), e.getValue()) && r.original.containsKey(e.getKey()))) continue;
                        if (!first) s.add(", ");
                        first = false;
                        s.add(q(e.getKey())).add(" = ").param(bindValue(e.getValue(), m.type(e.getKey())));
                    }
                    if (first) continue;
                    s.add(" WHERE ");
                    where(r, m, s);
                    try (PreparedStatement ps = prepare(c, s)) { ps.executeUpdate(); }
                    touched.add(m.name);
                }
                return null;
            });
        } catch (DataAccessException e) {
            for (UniqueValueHolder h : filled) h.value = null;
            throw e;
        }
        swapHolders(d.allRows());
        for (Row r : inserts) d.state.put(r, WritableDataObject.LOADED);
        for (Row r : updates) d.state.put(r, WritableDataObject.LOADED);
        for (Row r : d.allRows()) if (inserts.contains(r) || updates.contains(r)) r.original = new LinkedHashMap<>(r.values);
        d.deleted.clear();
        for (String t : touched) changed(t, false);
        for (String t : cascaded) changed(t, true);
        return d;
    }

    private static TableMeta meta(Row r) throws DataAccessException {
        TableMeta m = r.meta();
        if (m == null) throw new DataAccessException("Unknown table " + r.realTable);
        return m;
    }

    /** WHERE identifying a stored row: its primary key, or all its stored values when the table has none. */
    private static void where(Row r, TableMeta m, Sql s) {
        Map<String, Object> vals = r.original != null ? r.original : r.values;
        List<String> cols = new ArrayList<>(m.pk);
        if (cols.isEmpty() || !vals.keySet().containsAll(cols)) { cols.clear(); for (String k : vals.keySet()) if (m.hasColumn(k)) cols.add(k); }
        for (int i = 0; i < cols.size(); i++) {
            Object v = bindValue(vals.get(cols.get(i)), m.type(cols.get(i)));
            s.add(i == 0 ? "" : " AND ").add(q(cols.get(i)));
            if (v == null) s.add(" IS NULL"); else s.add(" = ").param(v);
        }
    }

    private static void insert(Connection c, Row r, List<UniqueValueHolder> filled) throws SQLException, DataAccessException {
        TableMeta m = meta(r);
        for (String g : m.generated) if (r.values.get(g) == null) r.values.put(g, new UniqueValueHolder(m.name, g, r));
        for (Object v : new ArrayList<>(r.values.values()))
            if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).value == null) fill(c, (UniqueValueHolder) v, filled);
        List<String> cols = new ArrayList<>();
        for (String col : m.columns) if (r.values.get(col) != null) cols.add(col);
        Sql s = new Sql().add("INSERT INTO ").add(q(m.name)).add(" (");
        for (int i = 0; i < cols.size(); i++) s.add(i == 0 ? "" : ", ").add(q(cols.get(i)));
        s.add(") VALUES (");
        for (int i = 0; i < cols.size(); i++) s.add(i == 0 ? "" : ", ").param(bindValue(r.values.get(cols.get(i)), m.type(cols.get(i))));
        s.add(")");
        if (cols.isEmpty()) { s.text.setLength(0); s.add("INSERT INTO ").add(q(m.name)).add(" DEFAULT VALUES"); }
        try (PreparedStatement ps = prepare(c, s)) { ps.executeUpdate(); }
    }

    /** Replaces filled placeholders by their values in the given rows. */
    private static void swapHolders(List<Row> rows) {
        for (Row r : rows)
            for (Map.Entry<String, Object> e : r.values.entrySet())
                if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).value != null)
                    e.setValue(r.get(e.getKey()));
    }

    /** New rows ordered so that a row comes after the rows whose keys (placeholders / FK values) it refers to. */
    private static List<Row> ownersFirst(List<Row> rows) {
        List<Row> out = new ArrayList<>();
        IdentityHashMap<Row, Boolean> seen = new IdentityHashMap<>();
        for (Row r : rows) visit(r, rows, seen, out);
        return out;
    }

    private static void visit(Row r, List<Row> rows, IdentityHashMap<Row, Boolean> seen, List<Row> out) {
        if (seen.put(r, Boolean.TRUE) != null) return;
        TableMeta m = r.meta();
        for (Map.Entry<String, Object> e : r.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof UniqueValueHolder) {
                Row owner = ((UniqueValueHolder) v).owner;
                if (owner != r) for (Row o : rows) if (o == owner) visit(o, rows, seen, out);
            }
        }
        if (m != null) for (String[] fk : m.foreignKeys) {
            Object v = r.values.get(fk[0]);
            if (v == null) continue;
            for (Row p : rows) {
                if (p == r || !fk[1].equalsIgnoreCase(p.realTable)) continue;
                Object pv = p.values.get(fk[2]);
                if (pv == v || (!(v instanceof UniqueValueHolder) && WritableDataObject.same(v, pv, true))) visit(p, rows, seen, out);
            }
        }
        out.add(r);
    }

    /** Gives a placeholder the next value of its column's sequence. */
    private static void fill(Connection c, UniqueValueHolder h, List<UniqueValueHolder> filled) throws SQLException {
        String seq = ensureSequence(h.table, h.column);
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + seq)) {
            rs.next();
            h.value = rs.getLong(1);
        }
        if (filled != null) filled.add(h);
    }

    /** Creates (once per JVM, on its own connection so open transactions are not committed) the key sequence. */
    private static String ensureSequence(String table, String column) throws SQLException {
        String name = q("SDSEQ_" + table + "_" + column);
        synchronized (SEQUENCES) {
            if (SEQUENCES.contains(name)) return name;
            try (Connection c = open(); Statement st = c.createStatement()) {
                long max;
                try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(" + q(column) + "), 0) FROM " + q(table))) { rs.next(); max = rs.getLong(1); }
                st.execute("CREATE SEQUENCE IF NOT EXISTS " + name + " START WITH " + (max + 1));
                long next;
                try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + name)) { rs.next(); next = rs.getLong(1); }
                st.execute("ALTER SEQUENCE " + name + " RESTART WITH " + Math.max(next, max + 1));
            }
            SEQUENCES.add(name);
            return name;
        }
    }
}
