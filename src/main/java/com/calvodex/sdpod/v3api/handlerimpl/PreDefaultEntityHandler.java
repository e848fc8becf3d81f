package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * Names shared by the entity handlers.
 */
public class PreDefaultEntityHandler {

    /** Operations every entity may offer besides add, update, get and delete. */
    public enum DefaultOperations {
        MOVE_TO_TRASH, METAINFO, ALLOWED_VALUES, UPLOAD
    }
}
