/*
 * Reads the columns of one CustomModule table row by name, casting each value to the type its
 * getter returns, so a custom module's kind, flags, creator and names come straight from that row.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.Row;

/**
 * A custom module: one row of the CustomModule table.
 */
public class SDModuleDetail {

    private final Row row;

    public SDModuleDetail(Row row) {
        this.row = row;
    }

    public CustomModuleConstants.CustomEntityType getCustomEntityType() {
        // Enum valueOf throws when ENTITYTYPE is null or holds any name other than WEB_TAB or
        // CONFIGURATION.
        return CustomModuleConstants.CustomEntityType.valueOf((String) row.get("ENTITYTYPE"));
    }

    public boolean isActive() {
        // Comparing against Boolean.TRUE makes a null or non-Boolean ISACTIVE read as false rather
        // than throw.
        return Boolean.TRUE.equals(row.get("ISACTIVE"));
    }

    public boolean isDraft() {
        return Boolean.TRUE.equals(row.get("ISDRAFT"));
    }

    public Long getCreatedBy() {
        return (Long) row.get("CREATEDBY");
    }

    public Object getModulePermission() {
        return row.get("MODULEPERMISSION");
    }

    public String getName() {
        return (String) row.get("NAME");
    }

    public String getDisplaySingularName() {
        return (String) row.get("DISPLAYSINGULARNAME");
    }

    public String getApiPluralName() {
        return (String) row.get("APIPLURALNAME");
    }
}
