package kd.bos.mutex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host's data mutex: locks by group, entity and data id, held by a user. A lock held
 * by another user is refused; the holder gets it again unless the request is strict. A strict release
 * frees only the caller's own lock; one that is not strict drops the lock whoever holds it (the report
 * list's "解除占用").
 */
public class DataMutex {
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public static void reset() {
        LOCKS.clear();
    }

    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        String user = RequestContext.get().getUserId();
        for (Map<String, Object> request : requests) {
            boolean strict = Boolean.parseBoolean(String.valueOf(request.get("isStrict")));
            String holder = LOCKS.putIfAbsent(lockKey(request), user);
            result.put(String.valueOf(request.get("dataObjId")), holder == null || (!strict && holder.equals(user)));
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new HashMap<>();
        String user = RequestContext.get().getUserId();
        for (Map<String, Object> request : requests) {
            boolean strict = Boolean.parseBoolean(String.valueOf(request.get("isStrict")));
            result.put(String.valueOf(request.get("dataObjId")), strict ? LOCKS.remove(lockKey(request), user) : LOCKS.remove(lockKey(request)) != null);
        }
        return result;
    }

    private static String lockKey(Map<String, Object> request) {
        return request.get("groupId") + "|" + request.get("entityKey") + "|" + request.get("dataObjId");
    }
}
