package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API: POST adds, PUT updates, GET gets or lists, DELETE deletes.
 */
public enum EntityOperation {
    ADD, UPDATE, GET, DELETE;

    /** The metadata's name of the operation's roles (get_list for a GET without id). */
    public String getRoleKey(boolean withId) {
        return this == GET && !withId ? "get_list" : name().toLowerCase();
    }
}
