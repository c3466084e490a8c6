/*
 * Converts between Date and String with a caller-supplied SimpleDateFormat pattern, either in the
 * device's default time zone or pinned to GMT. Each call builds its own formatter, so calls share
 * no formatter state. The parse methods log the ParseException message and return null instead of
 * throwing, so callers must check for null.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import log.Logger2;

/**
 * 日付関連ユーティリティクラス
  */
public class DateUtil {
    /**
     * Date型→文字列
     */
    public static String dateToString(final String format, final Date date){
        String dateString = null;
        // The formatter uses the default time zone, so the same Date can print a different clock
        // time than dateToStringGMT gives for it.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        dateString = formatter.format(date);
        return dateString;
    }
    /**
     * Date型→文字列(GMT指定)
     * @param String format
     * @param Date   date
     */
    public static String dateToStringGMT(final String format, final Date date){
        String dateString = null;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Pinning GMT makes the text independent of the device zone; stringToDateGMT with the same
        // pattern reads it back as the same instant.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateString = formatter.format(date);
        return dateString;
    }
    /**
     * 文字列→Date型
     * @param String    format
     * @param String    dateString
     */
    public static Date stringToDate(final String format, final String dateString){
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        try {
            // A string that does not match the pattern leaves date null; parse(String) reads from
            // the start and ignores trailing text after a match.
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            Logger2.log(e.getMessage());
        }
        return date;
    }
    /**
     * 文字列→Date型(GMT指定)
     * @param String    format
     * @param String    dateString
     */
    public static Date stringToDateGMT(final String format, final String dateString){
        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Text without its own zone field is read as GMT, so the instant differs from stringToDate
        // by the device's offset.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            Logger2.log(e.getMessage());
        }
        return date;
    }
}
