package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's query filter: property, compare operator and value, with filters joined by
 * "and" / "or". The store evaluates it ({@link kd.bos.host.Orm#test}).
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined filters: {"and" | "or", QFilter}. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String serialized) {
        return fromJson(JSON.parseObject(serialized));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        JSONArray nested = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject item = new JSONObject(true);
            item.put("op", nest[0]);
            item.put("filter", ((QFilter) nest[1]).toJson());
            nested.add(item);
        }
        json.put("nests", nested);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray nested = json.getJSONArray("nests");
        for (int i = 0; nested != null && i < nested.size(); i++) {
            JSONObject item = nested.getJSONObject(i);
            filter.nests.add(new Object[]{item.getString("op"), fromJson(item.getJSONObject("filter"))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0].toString().toUpperCase()).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
