package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The tables of user-defined field holders in queries.
 */
public class UDFValueHandler {

    /** Joins the holder's table on the entity id (metadata parent column) and selects its columns. */
    public static void appendTableToQuery(SelectQuery query, Field udfHolder, boolean leftJoin) {
        Field idField = EntityFields.getIdentifierField(udfHolder.getEntity());
        String table = udfHolder.getTableName();
        String column = udfHolder.getEntity().getTableParentColumns().get(table);
        if (table == null || column == null) {
            return;
        }
        query.addJoin(new Join(idField.getTableName(), table, new String[] {idField.getColumnName()}, new String[] {column}, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(table, "*"));
    }

    /** The additional field of that name under a holder field. */
    public static Field getDynamicField(Field udfHolder, String name) throws Exception {
        return ((DefaultEntityHandler) udfHolder.getEntity().getHandlerInstance()).getDynamicFields(udfHolder).get(name);
    }
}
