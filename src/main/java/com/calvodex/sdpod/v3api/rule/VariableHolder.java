package com.calvodex.sdpod.v3api.rule;

/**
 * What a Rule reads its variables from.
 */
public interface VariableHolder {

    BaseType getValue(Variable variable) throws Exception;
}
