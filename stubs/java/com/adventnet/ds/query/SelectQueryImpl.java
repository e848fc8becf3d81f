// Stand-in for the outside persistence library: the SelectQuery implementation (a mutable description;
// DataAccess turns it into SQL).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table base;
    private final ArrayList<Join> joins = new ArrayList<>();
    private final ArrayList<Column> selectColumns = new ArrayList<>();
    private final ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private final ArrayList<Column> groupByColumns = new ArrayList<>();
    private GroupByClause groupBy;
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table base) { this.base = base; }

    public Table getBaseTable() { return base; }
    public void addJoin(Join join) { joins.add(join); }
    public List<Join> getJoins() { return joins; }
    public void addSelectColumn(Column column) { selectColumns.add(column); }
    public void addSelectColumn(Column column, int index) { selectColumns.add(index, column); }
    public void addSelectColumns(List<Column> columns) { selectColumns.addAll(columns); }
    public List<Column> getSelectColumns() { return selectColumns; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void addSortColumn(SortColumn sortColumn) { sortColumns.add(sortColumn); }
    public void addSortColumns(List<SortColumn> list) { sortColumns.addAll(list); }
    public List<SortColumn> getSortColumns() { return sortColumns; }
    public void setRange(Range range) { this.range = range; }
    public Range getRange() { return range; }

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
        groupByColumns.clear();
    }

    public GroupByClause getGroupByClause() { return groupBy; }

    public void addGroupByColumns(List<Column> columns) { groupByColumns.addAll(columns); }

    /** GROUP BY columns: those of the GroupByClause (if any) followed by the ones added directly. */
    public List<Column> getGroupByColumns() {
        if (groupBy == null) return groupByColumns;
        List<Column> all = new ArrayList<>(groupBy.getGroupByColumns());
        all.addAll(groupByColumns);
        return all;
    }

    public String getTableNameForTableAlias(String alias) {
        if (alias == null) return base.getTableName();
        if (alias.equalsIgnoreCase(base.getTableAlias())) return base.getTableName();
        for (Join j : joins) {
            if (alias.equalsIgnoreCase(j.getReferencedTableAlias())) return j.getReferencedTableName();
            if (alias.equalsIgnoreCase(j.getBaseTableAlias())) return j.getBaseTableName();
        }
        throw new IllegalArgumentException("Unknown table alias " + alias + " in query on " + base.getTableName());
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("SELECT ").append(selectColumns).append(" FROM ").append(base);
        for (Join j : joins) sb.append(' ').append(j);
        if (criteria != null) sb.append(" WHERE ").append(criteria);
        if (!getGroupByColumns().isEmpty()) sb.append(" GROUP BY ").append(getGroupByColumns());
        if (!sortColumns.isEmpty()) sb.append(" ORDER BY ").append(sortColumns);
        if (range != null) sb.append(' ').append(range);
        return sb.toString();
    }
}
