package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows that link entities: the mapping rows of a collection field (field table: the parent column
 * named by the parent entity's metadata, the field column holding the child id).
 */
public class JSONDOConverter {

    /** Ids of refEntity rows linked to entity/entityId through field, without idsToKeep. */
    public static Long[] getRefEntityIdsToDelete(Entity entity, Long entityId, Entity refEntity, Field field, List<Long> idsToKeep) throws Exception {
        String parentColumn = entity.getTableParentColumns().get(field.getTableName());
        List<Long> ids = new ArrayList<Long>();
        if (parentColumn != null) {
            DataObject dobj = DataAccess.get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), parentColumn), entityId, QueryConstants.EQUAL));
            for (Iterator<?> it = dobj.getRows(field.getTableName()); it.hasNext();) {
                Long id = ((Row) it.next()).getLong(field.getColumnName());
                if (id != null && (idsToKeep == null || !idsToKeep.contains(id))) {
                    ids.add(id);
                }
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** Adds to childDO the row linking the new child to the parent of parentNav. */
    public static void addMappingRowInMappingTable(NavigationInfo parentNav, Entity child, DataObject childDO, Object childId) throws Exception {
        Field refField = parentNav.getRefField();
        if (refField == null || refField.getTableName() == null) {
            return;
        }
        String parentColumn = parentNav.getParentEntity().getTableParentColumns().get(refField.getTableName());
        if (parentColumn == null || child.getTableParentColumns().containsKey(refField.getTableName())) {
            return;
        }
        Row row = new Row(refField.getTableName());
        row.set(parentColumn, parentNav.getParentId());
        row.set(refField.getColumnName(), childId);
        childDO.addRow(row);
    }
}
