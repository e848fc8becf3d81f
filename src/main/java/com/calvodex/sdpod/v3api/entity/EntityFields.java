/*
 * Static lookups over an entity's live field map in declaration order. Each search returns the
 * first matching field, or null when none matches.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Field lookups over the entity metadata.
 */
public class EntityFields {

    public static List<Field> getFields(Entity entity) {
        // Returns a copy, so changing the list does not touch the entity.
        return new ArrayList<Field>(entity.fieldMap().values());
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        // Returns the live map itself: changes here change the entity's fields.
        return entity.fieldMap();
    }

    public static Field getIdentifierField(Entity entity) {
        for (Field field : entity.fieldMap().values()) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        return null;
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : entity.fieldMap().values()) {
            if (field.isUDFHolder()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** The field of parent through which child entities are reached, or null. */
    public static Field getRelationshipField(Entity parent, Entity child) {
        for (Field field : parent.fieldMap().values()) {
            // Compares by referenced name, so no entity needs to be loaded. If the parent has two
            // fields referring to the child, the first one is returned.
            if (child.getName().equals(field.getRefEntityName())) {
                return field;
            }
        }
        return null;
    }

    public static Field getFieldByName(Entity entity, String name) {
        return entity.fieldMap().get(name);
    }
}
