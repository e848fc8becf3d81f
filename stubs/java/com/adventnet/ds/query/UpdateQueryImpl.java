// Stand-in for the outside persistence library: UpdateQuery holder executed by DataAccess.update(UpdateQuery).
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String table;
    private final Map<String, Object> columns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String table) { this.table = table; }

    public String getTableName() { return table; }
    public void setUpdateColumn(String column, Object value) { columns.put(column, value); }
    public Map<String, Object> getUpdateColumns() { return columns; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }

    @Override public String toString() { return "UPDATE " + table + " SET " + columns + (criteria == null ? "" : " WHERE " + criteria); }
}
