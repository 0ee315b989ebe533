package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Orm;

/**
 * Stand-in for the host's data entity: map-backed. {@code get("a.b")} walks references, a getter on a
 * missing value gives null/0, an entry collection is created on first use, and a stored reference is
 * read from the store when it is first used.
 */
public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values as the store keeps them (host side). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    /**
     * Any name that is not stored and has no dot gives null in this stub, and set stores any name;
     * the host's entity throws when the name is not a property its type defines.
     */
    public Object get(String name) {
        if (values.containsKey(name) || !name.contains(".")) {
            Object value = values.get(name);
            if (value instanceof Orm.Ref) {
                value = Orm.resolve((Orm.Ref) value);
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        Object head = get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            DynamicProperty property = type.getProperty(name);
            DynamicObjectType rowType = property != null && property.getItemType() != null
                    ? property.getItemType() : new DynamicObjectType(name);
            value = new DynamicObjectCollection(rowType, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
