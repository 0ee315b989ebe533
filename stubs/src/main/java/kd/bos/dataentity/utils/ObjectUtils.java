package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Stand-in for the host's object helper.
 */
public class ObjectUtils {
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        return obj.toString().isEmpty();
    }
}
