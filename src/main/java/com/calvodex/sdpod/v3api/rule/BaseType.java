package com.calvodex.sdpod.v3api.rule;

/**
 * A value a VariableHolder answers for a variable.
 */
public class BaseType {

    private final Object value;

    public BaseType(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
