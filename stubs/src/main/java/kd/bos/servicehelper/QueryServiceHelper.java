package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host's query service: flat rows. A selected reference holds its id, a selected path
 * such as "gairepo.id" is read under that name, and a selected entry field gives one row per entry row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> values : rows(entityName, selectFields, filters, orderBys)) {
            DynamicObject row = new DynamicObject(rowType);
            row.getDataStorage().putAll(values);
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Orm.select(entityName, "id", filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rows(entityName, "id", filters, orderBys)) {
            if (limit >= 0 && ids.size() >= limit) {
                break;
            }
            ids.add(row.get("id"));
        }
        return ids;
    }

    /**
     * algoKey is ignored here, and the data set is built at once from the in-memory rows; in the
     * host it labels the query for its algo engine.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(rows(entityName, selectFields, filters, orderBys));
    }

    private static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        String[] fields = selectFields.split(",");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : Orm.select(entityName, null, filters)) {
            String entry = null;
            for (String field : fields) {
                String head = field.trim().split("\\.")[0];
                if (field.contains(".") && object.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? null : object.getDynamicObjectCollection(entry);
            int count = entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size();
            for (int i = 0; i < count; i++) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String field : fields) {
                    String name = field.trim();
                    Object value;
                    if (entry != null && name.startsWith(entry + ".")) {
                        value = entryRows.isEmpty() ? null : first(Orm.values(entryRows.get(i), name.substring(entry.length() + 1)));
                    } else {
                        value = first(Orm.values(object, name));
                    }
                    row.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            for (int i = orderBys.split(",").length - 1; i >= 0; i--) {
                String[] order = orderBys.split(",")[i].trim().split("\\s+");
                Comparator<Map<String, Object>> comparator = Comparator.comparing(r -> sortKey(r.get(order[0])));
                rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
            }
        }
        return rows;
    }

    private static Object first(List<Object> values) {
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof Orm.Ref ? Orm.resolve((Orm.Ref) value).getPkValue() : value;
    }

    private static String sortKey(Object value) {
        String key = Orm.key(value);
        if (key == null) {
            return "";
        }
        return key.matches("-?\\d+(\\.\\d+)?") ? String.format("%030.6f", Double.parseDouble(key) + 1e20) : key;
    }
}
