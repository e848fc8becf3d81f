package com.calvodex.sdpod.v3api.rule;

/**
 * A variable of a rule: a field name, or a path of field names joined by dots ("site.name").
 */
public class Variable {

    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
