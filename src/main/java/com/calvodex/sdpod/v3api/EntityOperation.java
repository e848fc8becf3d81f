package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API: POST adds, PUT updates, GET gets or lists, DELETE deletes.
 */
public enum EntityOperation {
    ADD, UPDATE, GET, DELETE
}
