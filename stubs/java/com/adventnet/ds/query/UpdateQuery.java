// Stand-in for the outside persistence library: "UPDATE table SET col=value... WHERE criteria".
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    String getTableName();
    void setUpdateColumn(String column, Object value);
    Map<String, Object> getUpdateColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
}
