package com.calvodex.common.util;

public class CustomModuleConstants {

    /**
     * The kind of a custom module: a tab of its own, or a configuration listed in the admin home.
     */
    public enum CustomEntityType {
        WEB_TAB, CONFIGURATION
    }

    /**
     * The kinds of user-defined fields (ColumnAliases.FIELD_TYPE): their API value type and whether
     * they offer a list of values.
     */
    public enum CustomFieldType {
        CHAR("string", false), PICKLIST("string", true), NUMERIC("long", false), DECIMAL("double", false), DATE("datetime", false), BOOLEAN("boolean", false);

        private final String apiType;
        private final boolean selectable;

        CustomFieldType(String apiType, boolean selectable) {
            this.apiType = apiType;
            this.selectable = selectable;
        }

        /** The kind of a FIELD_TYPE value (case-insensitive), CHAR when unknown. */
        public static CustomFieldType getFieldType(String fieldType) {
            for (CustomFieldType type : values()) {
                if (type.name().equalsIgnoreCase(fieldType)) {
                    return type;
                }
            }
            return CHAR;
        }

        public String getApiType() {
            return apiType;
        }

        public boolean isSelectable() {
            return selectable;
        }
    }
}
