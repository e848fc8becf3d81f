/*
 * Holds the fields that every action detail shares, with fluent setters. Each setter checks the
 * read-only flag first and returns the detail typed as its own subclass, so a chain of calls keeps
 * the subclass methods available. toJSONObject reflects over the instance fields of the runtime
 * class and then of each superclass. It converts classes, enums, nested details, conditions,
 * collections and maps into JSON form. ExternalActionDetail's JSON reader reads those same field
 * names back.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.ActionType;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The common part of action details, with self-typed setters. A read-only detail refuses
 * changes. toJSONObject writes every field under its Java name (classes by name, enums by name),
 * so that a detail can be rebuilt from it.
 */
public abstract class AbstractActionDetail<T extends AbstractActionDetail<T>> implements ActionDetail {

    protected Long id;
    protected String name;
    protected String actionEntityName;
    protected boolean readOnly;
    /**
     * Actions are pre-DB by default. markAsPostDBAction flips this flag and isPreDBAction reports
     * it.
     */
    protected boolean isPreDBAction = true;
    protected String module;
    protected Class actionDispatcherClass;
    protected ActionType actionType;
    protected Class actionFactoryClass;
    protected boolean isPartialActionData;

    protected AbstractActionDetail(String baseEntityName, ActionType actionType, Class actionDispatcherClass) {
        this.module = baseEntityName;
        this.actionType = actionType;
        this.actionDispatcherClass = actionDispatcherClass;
    }

    /**
     * This unchecked cast is correct only when a subclass passes itself as T, as
     * ExternalActionDetail does.
     */
    private T self() {
        return (T) this;
    }

    public T setId(Long id) {
        checkAndThrowReadOnlyError();
        this.id = id;
        return self();
    }

    public T setName(String name) {
        checkAndThrowReadOnlyError();
        this.name = name;
        return self();
    }

    public T setActionEntityName(String actionEntityName) {
        checkAndThrowReadOnlyError();
        this.actionEntityName = actionEntityName;
        return self();
    }

    public T setIsPartialActionData(boolean isPartialActionData) {
        checkAndThrowReadOnlyError();
        this.isPartialActionData = isPartialActionData;
        return self();
    }

    public T setActionFactoryClass(Class actionFactoryClass) {
        checkAndThrowReadOnlyError();
        this.actionFactoryClass = actionFactoryClass;
        return self();
    }

    public T setActionType(ActionType actionType) {
        checkAndThrowReadOnlyError();
        this.actionType = actionType;
        return self();
    }

    /** A post-DB action runs after the write. */
    public T markAsPostDBAction(boolean postDB) {
        checkAndThrowReadOnlyError();
        this.isPreDBAction = !postDB;
        return self();
    }

    /**
     * Unlike the setters, this does not check the flag, so a read-only detail can be made writable
     * again.
     */
    public T markAsReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return self();
    }

    public void checkAndThrowReadOnlyError() {
        if (readOnly) {
            // Thrown with no cause and not marked to be thrown.
            throw new WorkFlowException("The action detail is read only: " + name);
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getActionEntityName() {
        return actionEntityName;
    }

    public Class getActionFactoryClass() {
        return actionFactoryClass;
    }

    public Class getActionDispatcherClass() {
        return actionDispatcherClass;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public boolean isPartialActionData() {
        return isPartialActionData;
    }

    public boolean isPreDBAction() {
        return isPreDBAction;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        // Walks from the runtime class up to, but not including, Object, so subclass fields are
        // visited first.
        for (Class type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                try {
                    // Static fields are left out. The has check means a subclass field hides a
                    // superclass field of the same name.
                    if (!Modifier.isStatic(field.getModifiers()) && !json.has(field.getName())) {
                        field.setAccessible(true);
                        Object value = toJSONValue(field.get(this));
                        // Null fields are left out instead of being written as JSON null. False
                        // booleans are still written.
                        if (value != null) {
                            json.put(field.getName(), value);
                        }
                    }
                } catch (IllegalAccessException e) {
                    // Wrapped as not to be thrown, carrying the reflection message.
                    throw new WorkFlowException(e, false, e.getMessage());
                }
            }
        }
        return json;
    }

    /**
     * Example: for an ExternalActionDetail, actionType becomes the enum name and
     * actionDispatcherClass the fully qualified class name. returnOperationDetail passes through
     * unchanged, because a JSONObject is neither a Collection nor a Map. Strings, numbers and
     * booleans pass through as they are.
     */
    private static Object toJSONValue(Object value) {
        if (value instanceof Class) {
            return ((Class) value).getName();
        } else if (value instanceof Enum) {
            return ((Enum) value).name();
        } else if (value instanceof ActionDetail) {
            return ((ActionDetail) value).toJSONObject();
        } else if (value instanceof WorkFlowCondition) {
            return ((WorkFlowCondition) value).toJSONObject();
        } else if (value instanceof Collection) {
            // Elements are converted one by one, so a list of details becomes an array of their
            // JSON objects.
            JSONArray array = new JSONArray();
            for (Object element : (Collection) value) {
                array.put(toJSONValue(element));
            }
            return array;
        } else if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Object entry : ((Map) value).entrySet()) {
                // Keys become strings through String.valueOf, so a null key becomes the text null.
                json.put(String.valueOf(((Map.Entry) entry).getKey()), toJSONValue(((Map.Entry) entry).getValue()));
            }
            return json;
        }
        return value;
    }

    public String toString() {
        return toJSONObject().toString();
    }
}
