package com.calvodex.sdpod.v3api.entity;

/**
 * Value kinds of entity fields.
 */
public enum FieldType {
    STRING, LONG, INTEGER, BOOLEAN, DOUBLE, DATETIME
}
