/*
 * Computes period boundaries for a given instant: the start of its year, the start of its month,
 * and the last millisecond of its month. Each method copies the date into a Calendar in the
 * default time zone and overwrites fields, so the time-of-day parts always end at a fixed value.
 */
package kd.fi.fgptas.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * 获取某个时间，所在年的开始时间
     * @return java.util.Date
     */
    public static Date getBeginDateTimeOfThisYear(Date dt){
        Calendar cale = Calendar.getInstance();
        cale.setTime(dt);
        cale.set(Calendar.DAY_OF_YEAR, 1);
        cale.set(Calendar.HOUR_OF_DAY, 0);
        cale.set(Calendar.MINUTE, 0);
        cale.set(Calendar.SECOND, 0);
        cale.set(Calendar.MILLISECOND, 0);
        return cale.getTime();
    }

    /**
     * 获取某个时间，所在月的开始时间
     * @return java.util.Date
     */
    public static Date getBeginDateTimeOfThisMonth(Date dt){
        Calendar cale = Calendar.getInstance();
        cale.setTime(dt);
        cale.set(Calendar.DAY_OF_MONTH, 1);
        cale.set(Calendar.HOUR_OF_DAY, 0);
        cale.set(Calendar.MINUTE, 0);
        cale.set(Calendar.SECOND, 0);
        cale.set(Calendar.MILLISECOND, 0);
        return cale.getTime();
    }

    /**
     * 获取某个时间，所在月的结束时间(即下个月的开始时间减一秒)
     * @return java.util.Date
     */
    public static Date getEndDateTimeOfThisMonth(Date dt){
        Calendar cale = Calendar.getInstance();
        cale.setTime(dt);
        cale.add(Calendar.MONTH, 1);
        // Day 0 rolls back to the last day of the previous month, which is the original month
        // after the add. For example, Jan 31 plus one month becomes Feb 28 or 29, and day 0 then
        // gives Jan 31.
        cale.set(Calendar.DAY_OF_MONTH, 0);
        cale.set(Calendar.HOUR_OF_DAY, 23);
        cale.set(Calendar.MINUTE, 59);
        cale.set(Calendar.SECOND, 59);
        // The result is 23:59:59.999, so it covers every instant of the month's last second.
        cale.set(Calendar.MILLISECOND, 999);
        return cale.getTime();
    }
}
