package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's application cache: one in-memory map per app.
 */
public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static void reset() {
        CACHES.clear();
    }

    public static IAppCache get(String appId) {
        Map<String, Object> cache = CACHES.computeIfAbsent(appId, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                cache.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(cache.get(key));
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }
}
