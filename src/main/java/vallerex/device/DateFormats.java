package vallerex.device;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import log.Logger2;

/**
 * SimpleDateFormatをラップ. clientがcheckedを気にしない.
 *
 * @see SimpleDateFormat
 *
 */
public abstract class DateFormats {

    /**
     * 渡された pattern で date を format する.
     * dateがnullの場合はNullPointerException.
     */
    public static String format2(String pattern, Date date) {
        // A new formatter is built per call, so no instance is shared; the default time zone and
        // locale apply.
        return
            new SimpleDateFormat(pattern)
                .format(date);
    }

    /**
     * languageがenなら{@code MMM dd.yyyy hh:mm:ss}, それ以外なら{@code yyyy/MM/dd HH:mm:ss}で format する.
     */
    public static String formatLocalized(Date date) {
        // Only the language is checked, so every English locale takes the first pattern; hh there
        // is the 12-hour field.
        if (Locale.getDefault().getLanguage().equals("en")) {
            return format2("MMM dd.yyyy hh:mm:ss", date);
        } else {
            return format2("yyyy/MM/dd HH:mm:ss", date);
        }
    }

    /**
     * 現在のタイムゾーンを無視して, 「GMTのpatternに従うとこのdateになる」とパースするメソッド.
     * <p>
     * patternがnullならNullPointerException, 不正ならIllegalArgumentExceptionが発生する.
     * dateStringが空文字ならNullを返す.
     *
     * @param dateString GMTのパターン {@code yyyy-MM-dd'T'HH:mm:ss'Z'} 等を適用して解析するdate String.
     */
    public static Date parseGmt(String pattern, String dateString) {
        DateFormat dateFormat =
            new SimpleDateFormat(pattern);
        // Set before parsing, so the text is read as GMT whatever the device zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            Logger2.log(e.getMessage());
            return null;
        }
    }

    /**
     * {@link DateFormats#parseGmt}の逆関数
     */
    public static String formatGmt(String dateFormat, Date date) {
        DateFormat dateFormatHelper
            = new SimpleDateFormat(dateFormat);
        // Same GMT zone as parseGmt, so formatting then parsing with one pattern gives back the
        // instant to the pattern's precision.
        dateFormatHelper.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormatHelper.format(date);
    }

}
// ***************************************************************
//
// End of File
//
// ***************************************************************
