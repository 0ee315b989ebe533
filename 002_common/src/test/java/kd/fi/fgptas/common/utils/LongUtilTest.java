/*
 * Checks LongUtil's conversions and its validity test.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class LongUtilTest {

    @Test
    void toLongAndValidity() {
        // An empty string converts to 0 and null converts to 0L. The string "5" counts as valid,
        // while 0, null and the empty string do not.
        assertEquals(Arrays.asList(12L, 0L), LongUtil.toLongList(Arrays.asList("12", "")));
        assertEquals(1908778201568524288L, LongUtil.toLong(1908778201568524288L));
        assertEquals(0L, LongUtil.toLong(null));
        assertTrue(LongUtil.isvalidLong("5"));
        assertFalse(LongUtil.isvalidLong(0L));
        assertFalse(LongUtil.isvalidLong(null));
        assertFalse(LongUtil.isvalidLong(""));
    }
}
