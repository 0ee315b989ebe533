package kd.bos.form;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's page cache.
 */
public interface IPageCache {
    String getPageId();

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(List<String> keys);

    void saveChanges();
}
