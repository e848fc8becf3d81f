// Stand-in for the outside persistence library: a SELECT built from a base table, joins, columns,
// criteria, sort, group by and range. Lists returned are live.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    Table getBaseTable();
    void addJoin(Join join);
    List<Join> getJoins();
    void addSelectColumn(Column column);
    void addSelectColumn(Column column, int index);
    void addSelectColumns(List<Column> columns);
    List<Column> getSelectColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addSortColumn(SortColumn sortColumn);
    void addSortColumns(List<SortColumn> sortColumns);
    List<SortColumn> getSortColumns();
    void setRange(Range range);
    Range getRange();
    void setGroupByClause(GroupByClause groupBy);
    GroupByClause getGroupByClause();
    void addGroupByColumns(List<Column> columns);
    List<Column> getGroupByColumns();
    /** Real table name for an alias used in this query; throws IllegalArgumentException when unknown. */
    String getTableNameForTableAlias(String alias);
}
