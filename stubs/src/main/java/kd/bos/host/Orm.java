package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in host: the in-memory data store, one table of objects per entity name. Stored objects hold
 * references as {@link Ref} and are never handed out: load returns copies, save merges the values the
 * saved object holds (a partly loaded object writes only what it loaded).
 */
public final class Orm {
    private static final Map<String, Map<String, DynamicObject>> STORE = new LinkedHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();
    private static final List<String> CHANGES = new ArrayList<>();

    /** A stored reference to an object of another entity. */
    public static final class Ref {
        final String entity;
        final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    private Orm() {
    }

    public static synchronized void reset() {
        STORE.clear();
        CHANGES.clear();
        SEQ.set(10_000_000_000L);
    }

    public static long newId() {
        return SEQ.incrementAndGet();
    }

    /** The value that compares equal to another: numbers by value, booleans as "1"/"0", objects by id. */
    public static String key(Object value) {
        if (value instanceof DynamicObject) {
            return key(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Ref) {
            return key(((Ref) value).id);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? null : value.toString();
    }

    public static DynamicObject resolve(Ref ref) {
        DynamicObject found = find(ref.entity, ref.id);
        if (found == null) {
            found = new DynamicObject(Metadata.entity(ref.entity));
            found.set("id", ref.id);
        }
        return found;
    }

    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject stored = table(entity).get(key(id));
        return stored == null ? null : copy(stored, null);
    }

    /** Copies of the objects that pass every filter; selectFields limits the copied head fields. */
    public static synchronized List<DynamicObject> select(String entity, String selectFields, QFilter[] filters) {
        Set<String> heads = null;
        if (selectFields != null && !selectFields.trim().isEmpty()) {
            heads = new LinkedHashSet<>(Collections.singleton("id"));
            for (String field : selectFields.split(",")) {
                heads.add(field.trim().split("\\.")[0]);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            if (test(filters, stored)) {
                result.add(copy(stored, heads));
            }
        }
        return result;
    }

    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        DynamicObject[] saved = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject object = objects[i];
            String entity = object.getDynamicObjectType().getName();
            if (key(object.getPkValue()) == null || "0".equals(key(object.getPkValue()))) {
                object.set("id", newId());
            }
            Map<String, DynamicObject> table = table(entity);
            String id = key(object.getPkValue());
            DynamicObject stored = table.get(id);
            if (stored == null) {
                stored = new DynamicObject(object.getDynamicObjectType());
                table.put(id, stored);
            }
            for (Map.Entry<String, Object> value : object.getDataStorage().entrySet()) {
                stored.getDataStorage().put(value.getKey(), toStored(value.getValue(), true));
            }
            CHANGES.add("save " + entity + " " + id);
            saved[i] = copy(stored, null);
        }
        return saved;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, DynamicObject> entry : table(entity).entrySet()) {
            if (test(filters, entry.getValue())) {
                ids.add(entry.getKey());
            }
        }
        for (String id : ids) {
            table(entity).remove(id);
            CHANGES.add("delete " + entity + " " + id);
        }
        return ids.size();
    }

    /** Store a tenant object as it is (ids given by the data). */
    public static synchronized void put(DynamicObject object) {
        table(object.getDynamicObjectType().getName()).put(key(object.getPkValue()), stored(object, false));
    }

    /** The entities and ids written since the last call. */
    public static synchronized List<String> drainChanges() {
        List<String> changes = new ArrayList<>(CHANGES);
        CHANGES.clear();
        return changes;
    }

    public static boolean test(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter filter, DynamicObject object) {
        boolean result = compare(filter, values(object, filter.getProperty()));
        for (Object[] nest : filter.getNests()) {
            boolean next = test((QFilter) nest[1], object);
            result = "or".equals(nest[0]) ? result || next : result && next;
        }
        return result;
    }

    private static boolean compare(QFilter filter, List<Object> candidates) {
        String cp = filter.getCP().trim().toLowerCase();
        Collection<?> expected = filter.getValue() instanceof Collection ? (Collection<?>) filter.getValue()
                : filter.getValue() instanceof Object[] ? Arrays.asList((Object[]) filter.getValue())
                : Collections.singletonList(filter.getValue());
        Set<String> keys = new LinkedHashSet<>();
        for (Object value : expected) {
            keys.add(key(value));
        }
        for (Object candidate : candidates) {
            String actual = key(candidate);
            boolean match;
            switch (cp) {
                case "=":
                case "in":
                    match = keys.contains(actual);
                    break;
                case "!=":
                case "<>":
                case "not in":
                    match = !keys.contains(actual);
                    break;
                case "like":
                    String pattern = key(filter.getValue());
                    // Only % acts as a wildcard in this stub; an underscore matches only itself,
                    // unlike SQL like, where it stands for any one character.
                    match = actual != null && pattern != null && Pattern.compile(
                            Pattern.quote(pattern).replace("%", "\\E.*\\Q"), Pattern.DOTALL).matcher(actual).matches();
                    break;
                default:
                    // Only =, in, !=, <>, not in and like are evaluated in this stub; other
                    // operators the platform's filters accept, such as > or <, throw here.
                    throw new IllegalArgumentException("unsupported compare operator: " + filter.getCP());
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches: references are walked, an entry gives one value per row. */
    public static List<Object> values(DynamicObject object, String path) {
        List<Object> result = new ArrayList<>();
        if (object.getDataStorage().containsKey(path)) {
            result.add(object.getDataStorage().get(path));
            return result;
        }
        int dot = path.indexOf('.');
        Object head = object.getDataStorage().get(dot < 0 ? path : path.substring(0, dot));
        if (head instanceof Ref && dot >= 0) {
            head = resolve((Ref) head);
        }
        if (dot < 0) {
            result.add(head);
        } else if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                result.addAll(values(row, path.substring(dot + 1)));
            }
        } else if (head instanceof DynamicObject) {
            result.addAll(values((DynamicObject) head, path.substring(dot + 1)));
        } else {
            result.add(null);
        }
        return result;
    }

    private static Map<String, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object toStored(Object value, boolean newRowIds) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            return new Ref(object.getDynamicObjectType().getName(), object.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection stored = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (DynamicObject row : rows) {
                if (newRowIds && key(row.getPkValue()) == null) {
                    row.set("id", newId());
                }
                stored.add(stored(row, newRowIds));
            }
            return stored;
        }
        return value;
    }

    private static DynamicObject stored(DynamicObject object, boolean newRowIds) {
        DynamicObject stored = new DynamicObject(object.getDynamicObjectType());
        for (Map.Entry<String, Object> field : object.getDataStorage().entrySet()) {
            stored.getDataStorage().put(field.getKey(), toStored(field.getValue(), newRowIds));
        }
        return stored;
    }

    private static DynamicObject copy(DynamicObject stored, Set<String> heads) {
        DynamicObject copy = new DynamicObject(stored.getDynamicObjectType());
        for (Map.Entry<String, Object> field : stored.getDataStorage().entrySet()) {
            if (heads != null && !heads.contains(field.getKey())) {
                continue;
            }
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, null));
                }
                value = rows;
            }
            copy.getDataStorage().put(field.getKey(), value);
        }
        return copy;
    }
}
