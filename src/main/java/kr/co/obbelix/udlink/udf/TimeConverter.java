/*
 * TimeConverter fills a DiscSession from a second count relative to 1970 and a separate sub-second
 * value. It splits seconds into a time of day, then walks whole years until the remaining days fit
 * one year. Month and day come from cumulative-day tables, and the sub-second value is cut into
 * three byte fields.
 */
package kr.co.obbelix.udlink.udf;

public class TimeConverter {

    private static int secondsPerHour = 60 * 60;
    private static int secondsPerDay = secondsPerHour * 24;
    /**
     * Entry i is the number of days before month i + 1. The final 365 or 366 bounds the month
     * search.
     */
    private static final short daysBeforeMonthCommon[] = {
            0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365
    };
    private static final short daysBeforeMonthLeap[] = {
            0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366
    };

    /**
     * This counts leap years from year 1 through val using floor division, so differences between
     * two calls give the leap days in a span.
     */
    private int countLeapDays(int val) {
        return floorDivide(val, 4) - floorDivide(val, 100) + floorDivide(val, 400);
    }

    /**
     * The result rounds toward negative infinity. For example, floorDivide(-1, 4) gives -1 where
     * plain division gives 0.
     */
    private int floorDivide(int a, int b) {
        return a / b - (a % b < 0 ? 1 : 0);
    }

    private boolean isLeapYear(int year) {
        return (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0));
    }

    /**
     * The hour argument is used as whole seconds. For 31 * 86400 + 3661, days is 31 and the time
     * is 01:01:01. In 1970, month search stops at index 1 because 31 is not below 31, giving
     * February 1.
     */
    public DiscSession decodeTimestamp(DiscSession ts, int hour, long minute) {
        ts.typeAndTimezone = 0x1000;
        int time = hour + 0;
        int days = time / secondsPerDay;
        int remSeconds = time % secondsPerDay;
        ts.hour = (byte)(remSeconds / secondsPerHour);
        remSeconds %= secondsPerHour;
        ts.minute = (byte)(remSeconds / 60);
        ts.second = (byte)(remSeconds % 60);

        // Move the year until the remaining day count falls inside it
        int tempY = 1970;
        // For days 400 starting in 1970, the year advances by 1 and tc is 365 + 0 leap days, which
        // leaves 35 days in 1971. The loop then exits.
        while (true) {
            if (0 <= days && days < (isLeapYear(tempY) ? 366 : 365)) {
                break;
            } else {
                // tc is the number of days in the whole years skipped: 365 per year plus the leap
                // days between the old and new year.
                int tc = 365 * (tempY + days / 365 - (days % 365 < 0 ? 1 : 0) - tempY) +
                        (countLeapDays(tempY + days / 365 - (days % 365 < 0 ? 1 : 0) - 1)
                        - countLeapDays(tempY - 1));
                tempY += days / 365 - (days % 365 < 0 ? 1 : 0);
                days -= tc;
            }
        }
        ts.year = (char) tempY;

        short[] daysBeforeMonth = isLeapYear(tempY) ? daysBeforeMonthLeap : daysBeforeMonthCommon;
        // The search walks down from December to the last month whose start is not after days.
        int i = 12 - 1;
        while (days < daysBeforeMonth[i]) {
            i--;
        }
        days -= daysBeforeMonth[i];
        ts.month = (byte)(i + 1);
        ts.day = (byte)(days + 1);

        // For minute 123456 this gives 12, then (123456 - 120000) / 100 = 34, then 56. Results
        // above 127 wrap when cast to byte.
        ts.centiseconds = (byte)(minute / 10000);
        ts.hundredsOfMicroseconds = (byte)((minute - ts.centiseconds * 10000) / 100);
        ts.microseconds = (byte)(minute - ts.centiseconds * 10000 - ts.hundredsOfMicroseconds * 100);
        return ts;
    }

}
