/*
 * Static helpers that convert between date strings, Date objects and epoch milliseconds, using a
 * SimpleDateFormat pattern supplied by the caller. Each call builds a new formatter. Parse
 * failures are printed and then turned into null, 0 or the current time, depending on the method.
 */
package io.agora.openlive.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTools {


    //将字符串时间格式转化为long时间格式
    public static long stringToLong(String strTime, String formatType)
            {
        Date date = stringToDate(strTime, formatType); // String类型转成date类型
        // A string that cannot be parsed gives 0 rather than an exception.
        if (date == null) {
            return 0;
        } else {
            return dateToLong(date); // date类型转成long类型
        }
    }

    /**
     * @Description 将字符串格式转化为日期格式
     */
    public static Date stringToDate(String strTime, String formatType) {
        // The formatter uses the device's default time zone and locale and is lenient, so
        // out-of-range fields roll over.
        SimpleDateFormat formatter = new SimpleDateFormat(formatType);
        Date date = null;
        try {
            date = formatter.parse(strTime);
        } catch (ParseException e) {
            e.printStackTrace();

        }
        return date;
    }

    /**
     * @Description 将日期时间格式转化为时间戳格式
     */
    public static long dateToLong(Date date) {
        return date.getTime();
    }

    /**
     * @Description 将 UTC 字符串时间格式转化为时间戳格式
     */
    public static long utcStringToLong(String strTime) {
        // Turns the shape yyyy-MM-ddTHH:mm:ssZ into yyyy-MM-dd HH:mm:ss. A null input throws
        // NullPointerException here.
        strTime = strTime.replace("T", " ");
        strTime = strTime.replace("Z", "");
        // A string that is empty after stripping gives 0.
        if (strTime.equalsIgnoreCase("") || strTime.isEmpty()) {
            return 0;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(strTime).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                // Unlike stringToLong, an unparsable string gives the current time, not 0.
                return System.currentTimeMillis();
            }

        }

    }

    public static String longToString(long currentTime, String formatType)
    {
        Date date = null;
        try {
            date = longToDate(currentTime, formatType);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateToString(date, formatType);
    }

    /**
     * @throws ParseException
     * @Description 将long类型的时间格式转化为Date类型时间格式
     */
    public static Date longToDate(long currentTime, String formatType)
            throws ParseException {
        // Formatting and then parsing again drops any precision the pattern lacks; with "HH:mm",
        // seconds and milliseconds become zero.
        Date dateOld = new Date(currentTime); // 根据long类型的毫秒数生命一个date类型的时间
        String sDateTime = dateToString(dateOld, formatType); // 把date类型的时间转换为string
        return stringToDate(sDateTime, formatType); // 把String类型转换为Date类型
    }

    /**
     * @Description 将Date类型转化为string类型
     */
    public static String dateToString(Date data, String formatType) {
        return new SimpleDateFormat(formatType).format(data);
    }


}
