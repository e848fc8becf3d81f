// Stand-in for the outside persistence library: printable SQL of a query and raw execution of a SELECT.
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import java.util.List;

public final class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private RelationalAPI() { }

    public static RelationalAPI getInstance() { return INSTANCE; }

    /** The SQL text with its values written in (for logs); the query's description when it cannot be built. */
    public String getSelectSQL(SelectQuery query) {
        try {
            return DataAccess.selectSql(query).inline();
        } catch (DataAccessException | RuntimeException e) {
            return "/* " + e.getMessage() + " */ " + query;
        }
    }

    public Object getModifiedQuery(SelectQueryImpl query) { return getSelectSQL(query); }

    /** The selected column values of every result row. */
    public List<Object[]> executeQuery(SelectQuery query) throws DataAccessException { return DataAccess.executeQuery(query); }
}
