/*
 * Wraps Android's DateFormat.is24HourFormat, which reports whether the device clock for this
 * context uses 24-hour time.
 */
package com.velrevio.quickresume.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class HourFormatUtils {

    static Calendar calendar = Calendar.getInstance();

    public static boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }
}
