/*
 * Splits a list into consecutive chunks of num elements, with the last chunk holding the
 * remainder.
 */
package kd.fi.fgptas.common.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    public static <T> List<List<T>> splitList(List<T> list, int num) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        int size = list.size();
        // This is a ceiling division, so num must be positive. For example, size 10 and num 3 give
        // count 4, with chunks [0,3), [3,6), [6,9) and [9,10).
        int count = (size / num) + (size % num > 0 ? 1 : 0);
        List<List<T>> resList = new ArrayList<>(count);
        int i;
        for (i = 0; i < count - 1; i++) {
            List<T> subList = list.subList(i * num, (i + 1) * num);
            resList.add(subList);
        }
        resList.add(list.subList(i * num, size));
        return resList;
    }
}
