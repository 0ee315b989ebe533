/*
 * Checks the year and month boundaries computed by DateUtil.
 */
package kd.fi.fgptas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilTest {

    @Test
    void beginsAndEndOfYearAndMonth() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date day = format.parse("2024-02-10 10:20:30.456");
        assertEquals("2024-01-01 00:00:00.000", format.format(DateUtil.getBeginDateTimeOfThisYear(day)));
        assertEquals("2024-02-01 00:00:00.000", format.format(DateUtil.getBeginDateTimeOfThisMonth(day)));
        // February 2024 falls in a leap year, so the month ends on the 29th at 23:59:59.999. The
        // begin values fall at midnight with zero milliseconds.
        assertEquals("2024-02-29 23:59:59.999", format.format(DateUtil.getEndDateTimeOfThisMonth(day)));
    }
}
