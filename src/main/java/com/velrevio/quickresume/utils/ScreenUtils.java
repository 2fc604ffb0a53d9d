/*
 * Reads screen size and density from the context's display metrics and converts between dp and px.
 */
package com.velrevio.quickresume.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils
{
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to nearest: 10 dp at density 2.625 gives 26.25 + 0.5 =
        // 26.75, which becomes 26 px.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static float pxToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
