/*
 * Loads every entity definition from the classpath resource once, on the first lookup by name or
 * plural, into two static maps. Other metadata is read straight from each definition's JSON.
 * Fields are built in a second pass, where a definition can take another entity's field list
 * through fields_from and then add or replace fields with its own. The handler, transformer and
 * listeners are built by reflection on first use and cached on the entity. Handler and transformer
 * classes need a constructor taking the Entity; bean and listener classes need a no-argument one.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Metadata of one v3 API entity, read from the resource v3-entities.json: name, plural, tables,
 * handler, transformer, bean class, operations with their roles, listeners and fields. The handler,
 * transformer and listeners are made once per entity.
 */
public class Entity {

    /**
     * Both maps are filled by load, and byName stays null until loading succeeds. byName is
     * assigned last, so once it is non-null both maps are complete.
     */
    private static Map<String, Entity> byName;
    private static Map<String, Entity> byPlural;

    private final String name;
    private final JSONObject def;
    private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
    private APIHandler handler;
    private DefaultEntityTransformer transformer;
    private List<EntityListener> listeners;

    private Entity(String name, JSONObject def) {
        this.name = name;
        this.def = def;
    }

    private static synchronized void load() {
        // Every lookup calls load, so after the first success this early return is the usual path.
        if (byName != null) {
            return;
        }
        // Any failure, such as a missing resource or bad JSON, ends in IllegalStateException and
        // leaves the maps null, so the next lookup tries again.
        try (InputStream in = Entity.class.getResourceAsStream("/v3-entities.json")) {
            JSONObject all = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            Map<String, Entity> names = new LinkedHashMap<String, Entity>();
            Map<String, Entity> plurals = new LinkedHashMap<String, Entity>();
            for (String key : all.keySet()) {
                Entity entity = new Entity(key, all.getJSONObject(key));
                names.put(key, entity);
                // If two entities have the same plural, byPlural keeps only the later one.
                plurals.put(entity.getPluralName(), entity);
            }
            for (Entity entity : names.values()) {
                JSONObject def = entity.def;
                // fields_from takes only the other entity's own fields array, not that entity's
                // fields_from. A named entity that is missing throws and fails the whole load.
                if (def.has("fields_from")) {
                    addFields(entity, all.getJSONObject(def.getString("fields_from")).getJSONArray("fields"));
                }
                // Own fields come after the inherited ones. One with the same name replaces the
                // inherited field but keeps its position, because the map is a LinkedHashMap.
                addFields(entity, def.optJSONArray("fields"));
            }
            byPlural = plurals;
            byName = names;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the entity metadata v3-entities.json", e);
        }
    }

    private static void addFields(Entity entity, JSONArray defs) {
        for (int i = 0; defs != null && i < defs.length(); i++) {
            // Each definition is copied so every Field owns its JSON. Entities that share a list
            // through fields_from do not share definitions, and changes to one field's definition
            // stay local.
            JSONObject fieldDef = new JSONObject(defs.getJSONObject(i).toString());
            entity.fields.put(fieldDef.getString("name"), new Field(entity, fieldDef));
        }
    }

    public static Entity getByName(String name) {
        load();
        return name == null ? null : byName.get(name);
    }

    public static Entity getByPluralName(String plural) {
        load();
        return byPlural.get(plural);
    }

    /**
     * Package-private and live: callers in this package, such as EntityFields, see and can change
     * the entity's fields directly.
     */
    Map<String, Field> fieldMap() {
        return fields;
    }

    public String getName() {
        return name;
    }

    public String getPluralName() {
        // For example, an entity named "change" with no plural declared gives "changes".
        return def.optString("plural", name + "s");
    }

    public String getGroup() {
        return def.optString("group", null);
    }

    public String getEntityGroup() {
        // Falls back to group, and to null when neither is declared.
        return def.optString("entity_group", getGroup());
    }

    public String getParentEntityName() {
        return def.optString("parent", null);
    }

    /** The name field of the entity (partial data, allowed values), "name" unless declared. */
    public String getNameFieldName() {
        return def.optString("name_field", "name");
    }

    /**
     * Tables the entity's rows live in ("TABLE.COLUMN" in the metadata, in join order), each with
     * the column holding the entity id (null when the table is reached another way).
     */
    public Map<String, String> getTableParentColumns() {
        // For example, ["A.B", "C"] gives {A=B, C=null}. A later entry for the same table replaces
        // the column but keeps the first position, and text after a second dot is ignored.
        Map<String, String> toReturn = new LinkedHashMap<String, String>();
        JSONArray tables = def.optJSONArray("tables");
        for (int i = 0; tables != null && i < tables.length(); i++) {
            String[] parts = tables.getString(i).split("\\.");
            toReturn.put(parts[0], parts.length > 1 ? parts[1] : null);
        }
        return toReturn;
    }

    public Collection<String> getAllTables() {
        // Returns a fresh list on each call, so callers may change it.
        return new ArrayList<String>(getTableParentColumns().keySet());
    }

    public Collection<String> getAllTablesForListView() {
        return list("list_tables");
    }

    public Collection<String> getAllTablesForGetOperation() {
        return list("get_tables");
    }

    private Collection<String> list(String key) {
        JSONArray array = def.optJSONArray(key);
        // Without the key it falls back to every table of "tables". An empty array gives an empty
        // list, not the fallback.
        if (array == null) {
            return getAllTables();
        }
        List<String> toReturn = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            toReturn.add(array.getString(i));
        }
        return toReturn;
    }

    public Field getFieldByName(String fieldName) {
        return fields.get(fieldName);
    }

    /** The roles of an operation (add, update, get, get_list, delete, or a custom one); null when undeclared. */
    public JSONArray getRoles(String operation) {
        JSONObject operations = def.optJSONObject("operations");
        // Null when there are no operations, and also when this operation is absent or its value
        // is not an array.
        return operations == null ? null : operations.optJSONArray(operation);
    }

    public boolean hasOperation(String operation) {
        JSONObject operations = def.optJSONObject("operations");
        // A declared operation counts even when its value is not a role list, so hasOperation can
        // be true while getRoles answers null.
        return operations != null && operations.has(operation);
    }

    public EntityBeanObject getNewBeanObject() {
        try {
            // Makes a new bean on each call, of the class named by "bean". That class must extend
            // EntityBeanObject and have an accessible no-argument constructor; otherwise the call
            // throws IllegalStateException.
            EntityBeanObject bean = (EntityBeanObject) Class.forName(def.optString("bean", EntityBeanObject.class.getName()))
                    .getDeclaredConstructor().newInstance();
            bean.setEntity(this);
            return bean;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make the bean of " + name, e);
        }
    }

    public synchronized APIHandler getHandlerInstance() {
        if (handler == null) {
            // Built on the first call and then shared by all callers. The method is synchronized
            // so two threads never build two handlers.
            handler = (APIHandler) make(def.optString("handler", DefaultEntityHandler.class.getName()));
        }
        return handler;
    }

    public synchronized DefaultEntityTransformer getTransformer() {
        if (transformer == null) {
            transformer = (DefaultEntityTransformer) make(def.optString("transformer", DefaultEntityTransformer.class.getName()));
        }
        return transformer;
    }

    private Object make(String className) {
        try {
            // getConstructor finds only a public constructor taking an Entity.
            return Class.forName(className).getConstructor(Entity.class).newInstance(this);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot make " + className + " for entity " + name, e);
        }
    }

    /** The listeners of the metadata's "listeners" list, run before and after each write. */
    public synchronized List<EntityListener> getListeners() {
        if (listeners == null) {
            List<EntityListener> made = new ArrayList<EntityListener>();
            JSONArray classes = def.optJSONArray("listeners");
            // Makes one instance per listed class. The first class that cannot be made fails the
            // call and nothing is cached, so the next call retries.
            for (int i = 0; classes != null && i < classes.length(); i++) {
                try {
                    made.add((EntityListener) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot make listener " + classes.getString(i), e);
                }
            }
            listeners = made;
        }
        return listeners;
    }

    /** Registers a listener of this entity in addition to those of the metadata. */
    public synchronized void addListener(EntityListener listener) {
        // Goes through getListeners so the metadata listeners exist first. The added listener is
        // appended after them in the cached list.
        getListeners().add(listener);
    }

    public String toString() {
        return name;
    }
}
