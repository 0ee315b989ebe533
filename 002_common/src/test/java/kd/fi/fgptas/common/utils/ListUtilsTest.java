/*
 * Checks ListUtils.splitList: chunks keep their order and the last may be shorter. An exact
 * multiple adds no empty chunk, and null gives an empty list.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ListUtilsTest {

    @Test
    void splitsIntoChunks() {
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Collections.singletonList(5)),
                ListUtils.splitList(Arrays.asList(1, 2, 3, 4, 5), 2));
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4)), ListUtils.splitList(Arrays.asList(1, 2, 3, 4), 2));
        assertEquals(Collections.emptyList(), ListUtils.splitList(null, 2));
    }
}
