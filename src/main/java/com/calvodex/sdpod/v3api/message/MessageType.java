package com.calvodex.sdpod.v3api.message;

/**
 * Outcome of a message.
 */
public enum MessageType {
    SUCCESS, FAILED
}
