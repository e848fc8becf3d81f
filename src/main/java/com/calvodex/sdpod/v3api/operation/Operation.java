package com.calvodex.sdpod.v3api.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * An operation of an entity as the metadata declares it, with the roles allowed to run it.
 */
public class Operation {

    private final String name;
    private final List<String> roles = new ArrayList<String>();

    public Operation(String name, JSONArray roles) {
        this.name = name;
        for (int i = 0; roles != null && i < roles.length(); i++) {
            this.roles.add(roles.getString(i));
        }
    }

    public String getName() {
        return name;
    }

    /** The roles allowed (empty: anyone signed in). */
    public Collection<String> getRoles() {
        return roles;
    }
}
