package kd.bos.orm.util;

import java.lang.reflect.Field;

/**
 * Stand-in for the host's reflection helper.
 */
public class ReflectionUtils {
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
