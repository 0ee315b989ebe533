package kd.bos.host;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in host: entity types described by the tenant data. A field is its display name, or an object
 * {"name": display name, "ref": entity} for a reference, or {"name": display name, "entry": {fields}}
 * for an entry. The project ships its own entities on the classpath in the same form; any other entity
 * is schemaless.
 */
public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static void reset() {
        TYPES.clear();
        FORMS.clear();
    }

    /** The controls of a form of another app, as the tenant data describes them. */
    public static JSONObject form(String number) {
        return FORMS.get(number);
    }

    public static void defineForm(String number, JSONObject controls) {
        FORMS.put(number, controls);
    }

    /** An entity the tenant data describes, else one the project ships as "entities/&lt;name&gt;.json", else schemaless. */
    public static MainEntityType entity(String name) {
        return TYPES.computeIfAbsent(name, n -> {
            JSONObject fields = Forms.resource("entities/" + n + ".json");
            return fields == null ? new MainEntityType(n) : type(n, fields);
        });
    }

    public static void define(String name, JSONObject fields) {
        TYPES.put(name, type(name, fields));
    }

    /** A type described by its fields, not registered as an entity (e.g. a form's model). */
    public static MainEntityType type(String name, JSONObject fields) {
        MainEntityType type = new MainEntityType(name);
        register(type, fields);
        return type;
    }

    private static void register(DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            if (field.getValue() instanceof JSONObject) {
                JSONObject def = (JSONObject) field.getValue();
                EntityType itemType = null;
                if (def.containsKey("entry")) {
                    itemType = new EntityType(field.getKey());
                    register(itemType, def.getJSONObject("entry"));
                }
                type.registerProperty(new DynamicProperty(field.getKey(), def.getString("name"), def.getString("ref"), itemType));
            } else {
                type.registerProperty(new DynamicProperty(field.getKey(), String.valueOf(field.getValue()), null, null));
            }
        }
    }

    /** The object as tenant data: a reference by its id, an entry as an array of rows. */
    public static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> field : object.getDataStorage().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Orm.Ref) {
                value = ((Orm.Ref) value).id;
            }
            json.put(field.getKey(), value);
        }
        return json;
    }

    /** A tenant object: whole numbers are longs (as the platform's ids), references become {@link Orm.Ref}, arrays of objects become entries. */
    public static DynamicObject newObject(DynamicObjectType type, JSONObject data) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : data.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            Object value = field.getValue() instanceof Integer ? Long.valueOf((Integer) field.getValue()) : field.getValue();
            if (value != null && property != null && property.getRefEntity() != null) {
                value = new Orm.Ref(property.getRefEntity(), value);
            } else if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) value) {
                    rows.add(newObject(rows.getDynamicObjectType(), (JSONObject) row));
                }
                continue;
            }
            object.set(field.getKey(), value);
        }
        return object;
    }
}
