package com.calvodex.sdpod.v3api.rule;

/**
 * A dispatcher of a rule's action.
 */
public interface ActionDispatcher {
}
