/*
 * Converts loosely typed values to Long, treating null or blank input as 0. It also checks whether
 * a value parses to a nonzero long.
 */
package kd.fi.fgptas.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.util.StringUtils;

public class LongUtil {

    private LongUtil() {
    }

    public static Long toLong(Object obj) {
        if (obj == null) {
            return 0L;
        }
        // Any object is parsed through its toString, so non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        return toLong(obj.toString());
    }

    private static Long toLong(String str) {
        if (StringUtils.isBlank(str)) {
            return 0L;
        }
        return Long.valueOf(str);
    }

    public static List<Long> toLongList(Collection<String> list) {
        List<Long> result = new ArrayList<>();
        if (list == null || list.size() <= 0) {
            return result;
        }
        // Blank entries become 0, and one malformed entry throws and aborts the whole list.
        list.forEach(id -> result.add(toLong(id)));
        return result;
    }

    public static boolean isvalidLong(Object obj) {
        if (Objects.isNull(obj)) {
            return false;
        }
        try {
            // Unlike toLong, zero and unparsable input both count as invalid here instead of being
            // converted or thrown.
            long temp = Long.parseLong(obj.toString());
            return temp != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }


}
