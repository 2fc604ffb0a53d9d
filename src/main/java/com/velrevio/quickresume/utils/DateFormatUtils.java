/*
 * Builds SimpleDateFormat objects whose pattern depends on the app locale and, for patterns with a
 * time, on the device's 12- or 24-hour setting. Each method turns a Locale into its string form
 * and compares it with a fixed list in order. Chinese matches any string containing "zh", and any
 * locale not in the list falls to a month-first pattern. dateTimeFormat, dateOnlyFormat,
 * localizedDateFormat and dateTimeFormatDirect take the locale from SystemUtils.loadLocale, while
 * dateTimeNoSecondsFormat and monthYearFormat use SystemUtils.getSystemLocale. Every call creates
 * a new formatter, which the caller then owns.
 */
package com.velrevio.quickresume.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatUtils {

    /**
     * Date and time with seconds. The locale strings must match exactly, so FRANCE matches only
     * fr_FR, while tr, es, pt and ru match only the bare language string with no region.
     */
    public static SimpleDateFormat dateTimeFormat(Context context) {
        SimpleDateFormat formatter;
        Locale locale = SystemUtils.loadLocale(context);
        String localeStr = SystemUtils.loadLocale(context).toString();
        // The "zh" test matches anywhere in the string, so zh_TW and zh_HK also get the Chinese
        // patterns.
        if (localeStr.equals(Locale.SIMPLIFIED_CHINESE.toString()) || localeStr.indexOf("zh") != -1) {
            if (HourFormatUtils.is24HourFormat(context)) {
                // Built without a locale, so the default locale's formatting rules apply; the
                // pattern itself has only numeric fields.
                formatter = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
            } else {
                // aa is the AM/PM marker spelled in the given locale and placed before the hour;
                // for example 14:05:09 prints as the afternoon marker followed by 02:05:09.
                formatter = new SimpleDateFormat("yyyy年MM月dd日aahh:mm:ss", locale);
            }
        } else if (localeStr.equals(Locale.JAPAN.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("yyyy/MM/dd, aa hh:mm:ss", locale);
            }
        } else if (localeStr.equals(Locale.FRANCE.toString()) || localeStr.equals(new Locale("tr").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                // Reached for fr_FR and for bare tr only; tr_TR and plain fr fall through to the
                // default pattern at the end.
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(Locale.GERMANY.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                // dd.MMM puts a dot straight after the day, with the abbreviated month name
                // following.
                formatter = new SimpleDateFormat("dd.MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd.MMM yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(Locale.ITALY.toString()) || localeStr.equals(new Locale("es").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(new Locale("pt").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                // pt uses an all-numeric, day-first date with slashes.
                formatter = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd/MM/yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(new Locale("ru").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss aa", locale);
            }
        } else {
            if (HourFormatUtils.is24HourFormat(context)) {
                // Default for every locale string not matched above, such as en_US, a bare de, or
                // es_ES.
                formatter = new SimpleDateFormat("MMM dd, yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa", locale);
            }
        }
        return formatter;
    }

    /**
     * Date without time. The hour setting is still read, but both of its branches build the same
     * pattern, apart from Chinese, where only the 12-hour branch passes the locale.
     */
    public static SimpleDateFormat dateOnlyFormat(Context context) {
        SimpleDateFormat formatter;
        Locale locale = SystemUtils.loadLocale(context);
        String localeStr = SystemUtils.loadLocale(context).toString();
        if (localeStr.equals(Locale.SIMPLIFIED_CHINESE.toString()) || localeStr.indexOf("zh") != -1) {
            if (HourFormatUtils.is24HourFormat(context)) {
                // Built without a locale, like the 24-hour Chinese pattern in dateTimeFormat.
                formatter = new SimpleDateFormat("yyyy年MM月dd日");
            } else {
                formatter = new SimpleDateFormat("yyyy年MM月dd日", locale);
            }
        } else if (localeStr.equals(Locale.JAPAN.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("yyyy/MM/dd", locale);
            } else {
                formatter = new SimpleDateFormat("yyyy/MM/dd", locale);
            }
        } else if (localeStr.equals(Locale.FRANCE.toString()) || localeStr.equals(new Locale("tr").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy", locale);
            }
        } else if (localeStr.equals(Locale.GERMANY.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd.MMM yyyy", locale);
            } else {
                formatter = new SimpleDateFormat("dd.MMM yyyy", locale);
            }
        } else if (localeStr.equals(Locale.ITALY.toString()) || localeStr.equals(new Locale("es").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy", locale);
            }
        } else if (localeStr.equals(new Locale("pt").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd/MM/yyyy", locale);
            } else {
                formatter = new SimpleDateFormat("dd/MM/yyyy", locale);
            }
        } else if (localeStr.equals(new Locale("ru").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                // yyy sets a minimum of three year digits, so a four-digit year prints in full;
                // the quoted r. is literal text after the year.
                formatter = new SimpleDateFormat("dd MMM yyy 'r.'", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyy 'r.'", locale);
            }
        } else {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("MMM dd, yyyy", locale);
            } else {
                formatter = new SimpleDateFormat("MMM dd, yyyy", locale);
            }
        }
        return formatter;
    }

    /**
     * Date only and independent of the hour setting. Unlike dateOnlyFormat, Japan gets the same
     * year-month-day pattern with Chinese characters as Chinese, and ru has no literal suffix.
     */
    public static SimpleDateFormat localizedDateFormat(Context context) {
        SimpleDateFormat formatter;
        Locale locale = SystemUtils.loadLocale(context);
        String localeStr = locale.toString();
        if (localeStr.equals(Locale.SIMPLIFIED_CHINESE.toString()) || localeStr.indexOf("zh") != -1) {
            formatter = new SimpleDateFormat("yyyy年MM月dd日", locale);
        } else if (localeStr.equals(Locale.JAPAN.toString())) {
            // Japan shares the Chinese character pattern here, though in the other methods it uses
            // slashes.
            formatter = new SimpleDateFormat("yyyy年MM月dd日", locale);
        } else if (localeStr.equals(Locale.FRANCE.toString()) || localeStr.equals(new Locale("tr").toString())) {
            formatter = new SimpleDateFormat("dd MMM yyyy", locale);
        } else if (localeStr.equals(Locale.GERMANY.toString())) {
            formatter = new SimpleDateFormat("dd.MMM yyyy", locale);
        } else if (localeStr.equals(Locale.ITALY.toString()) || localeStr.equals(new Locale("es").toString())) {
            formatter = new SimpleDateFormat("dd MMM yyyy", locale);
        } else if (localeStr.equals(new Locale("pt").toString())) {
            formatter = new SimpleDateFormat("dd/MM/yyyy", locale);
        } else if (localeStr.equals(new Locale("ru").toString())) {
            formatter = new SimpleDateFormat("dd MMM yyyy", locale);
        } else {
            formatter = new SimpleDateFormat("MMM dd, yyyy", locale);
        }
        return formatter;
    }

    /**
     * Same layout as dateTimeFormat without seconds, and with a space between date and time in the
     * Chinese patterns; the locale comes from getSystemLocale rather than loadLocale.
     */
    public static SimpleDateFormat dateTimeNoSecondsFormat(Context context) {
        SimpleDateFormat formatter;
        Locale locale = SystemUtils.getSystemLocale();
        String localeStr = locale.toString();
        if (localeStr.equals(Locale.SIMPLIFIED_CHINESE.toString()) || localeStr.indexOf("zh") != -1) {
            if (HourFormatUtils.is24HourFormat(context)) {
                // Like the other 24-hour Chinese patterns, built without a locale.
                formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            } else {
                formatter = new SimpleDateFormat("yyyy年MM月dd日 aahh:mm", locale);
            }
        } else if (localeStr.equals(Locale.JAPAN.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("yyyy/MM/dd, HH:mm", locale);
            } else {
                formatter = new SimpleDateFormat("yyyy/MM/dd, aa hh:mm", locale);
            }
        } else if (localeStr.equals(Locale.FRANCE.toString()) || localeStr.equals(new Locale("tr").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm aa", locale);
            }
        } else if (localeStr.equals(Locale.GERMANY.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd.MMM yyyy, HH:mm", locale);
            } else {
                formatter = new SimpleDateFormat("dd.MMM yyyy, hh:mm aa", locale);
            }
        } else if (localeStr.equals(Locale.ITALY.toString()) || localeStr.equals(new Locale("es").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm aa", locale);
            }
        } else if (localeStr.equals(new Locale("pt").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd/MM/yyyy, HH:mm", locale);
            } else {
                formatter = new SimpleDateFormat("dd/MM/yyyy, hh:mm aa", locale);
            }
        } else if (localeStr.equals(new Locale("ru").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm aa", locale);
            }
        } else {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("MMM dd, yyyy, HH:mm", locale);
            } else {
                formatter = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
            }
        }
        return formatter;
    }

    /**
     * Needs no context because it uses only the system locale and no hour setting; it gives year
     * then month name for Chinese and Japan, and month name then year otherwise.
     */
    public static SimpleDateFormat monthYearFormat() {
        SimpleDateFormat formatter;
        Locale locale = SystemUtils.getSystemLocale();
        String localeStr = locale.toString();
        // ja_JP matches this branch, but a bare ja goes to the MMM yyyy pattern.
        if (localeStr.equals(Locale.SIMPLIFIED_CHINESE.toString()) || localeStr.indexOf("zh") != -1 || localeStr.equals(Locale.JAPAN.toString())) {
            formatter = new SimpleDateFormat("yyyy年MMM", locale);
        } else {
            formatter = new SimpleDateFormat("MMM yyyy", locale);
        }
        return formatter;
    }


    /**
     * Builds the same patterns as dateTimeFormat. Every branch assigns, so the initial no-argument
     * instance is never returned.
     */
    public static SimpleDateFormat dateTimeFormatDirect(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        Locale locale = SystemUtils.loadLocale(context);
        String localeStr = SystemUtils.loadLocale(context).toString();
        if (localeStr.equals(Locale.SIMPLIFIED_CHINESE.toString()) || localeStr.indexOf("zh") != -1) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
            } else {
                formatter = new SimpleDateFormat("yyyy年MM月dd日aahh:mm:ss", locale);
            }
        } else if (localeStr.equals(Locale.JAPAN.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("yyyy/MM/dd, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("yyyy/MM/dd, aa hh:mm:ss", locale);
            }
        } else if (localeStr.equals(Locale.FRANCE.toString()) || localeStr.equals(new Locale("tr").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(Locale.GERMANY.toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd.MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd.MMM yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(Locale.ITALY.toString()) || localeStr.equals(new Locale("es").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(new Locale("pt").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd/MM/yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd/MM/yyyy, hh:mm:ss aa", locale);
            }
        } else if (localeStr.equals(new Locale("ru").toString())) {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("dd MMM yyyy, hh:mm:ss aa", locale);
            }
        } else {
            if (HourFormatUtils.is24HourFormat(context)) {
                formatter = new SimpleDateFormat("MMM dd, yyyy, HH:mm:ss", locale);
            } else {
                formatter = new SimpleDateFormat("MMM dd, yyyy, hh:mm:ss aa", locale);
            }
        }
        return formatter;
    }
}
