/*
 * Gathers static helpers for language selection, app and device information, network state, soft
 * keyboard control, dialog and popup placement, input checks and click throttling. Language is an
 * index from 0 to 8, stored under the Language key in preferences named after the package.
 * loadLocale reads that index into the shared language and locale fields, and setLanguage applies
 * an index to the default locale and to the resources' configuration. showPopupWindow uses
 * isKeyboardShown and toggleKeyboard to close a visible keyboard before it shows a popup at the
 * bottom. The dialog helpers size windows as fractions of the screen and take offsets in dp.
 */
package com.velrevio.quickresume.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SystemUtils
{
    /**
     * Both fields are set on each loadLocale call and keep the last values read.
     */
    static Locale locale;
    public static int language;

    public static Locale getSystemLocale()
    {
        return Locale.getDefault();
    }

    public static Locale loadLocale(Context context)
    {
        SharedPreferences preferences =
                context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);

        // With nothing stored, index 0 is read, which selects English.
        int storeLanguage = preferences.getInt("Language", 0);
        language = storeLanguage;

        // The system locale is kept only when the stored index lies outside 0 to 8.
        locale = getSystemLocale();

        switch (storeLanguage)
        {
            //英语
            case 0:
                locale = Locale.ENGLISH;
                break;
            //法语
            case 1:
                locale = Locale.FRANCE;
                break;
            //德语
            case 2:
                locale = Locale.GERMANY;
                break;
            //意大利
            case 3:
                locale = Locale.ITALY;
                break;
            //日语
            case 4:
                locale = Locale.JAPAN;
                break;
            //葡萄牙语
            case 5:
                locale = new Locale("pt");
                break;
            //俄语
            case 6:
                locale = new Locale("ru");
                break;
            //中文
            case 7:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            //西班牙语
            case 8:
                locale = new Locale("es");
                break;
        }

        return locale;
    }

    //设置语言同时更新资源配置
    public static void setLanguage(Context context, int language)
    {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // English is set first, so an index outside 0 to 8 leaves the configuration in English,
        // while the default Locale stays as it was.
        configuration.setLocale(Locale.ENGLISH);

        switch (language)
        {
            //英语
            case 0:
                applyLocale(Locale.ENGLISH, configuration);
                break;
            //法语
            case 1:
                applyLocale(Locale.FRANCE, configuration);
                break;
            //德语
            case 2:
                applyLocale(Locale.GERMANY, configuration);
                break;
            //意大利
            case 3:
                applyLocale(Locale.ITALY, configuration);
                break;
            //日语
            case 4:
                applyLocale(Locale.JAPAN, configuration);
                break;
            //葡萄牙语
            case 5:
                applyLocale(new Locale("pt"), configuration);
                break;
            //俄语
            case 6:
                applyLocale(new Locale("ru"), configuration);
                break;
            //中文
            case 7:
                applyLocale(Locale.SIMPLIFIED_CHINESE, configuration);
                break;
            //西班牙语
            case 8:
                applyLocale(new Locale("es"), configuration);
                break;
        }

        // The new locale reaches the context's resources only through this call.
        resources.updateConfiguration(configuration,displayMetrics);
    }

    private static void applyLocale(Locale locale, Configuration configuration)
    {
        // Setting the default changes the locale used across the whole process, not just in this
        // configuration.
        Locale.setDefault(locale);
        configuration.setLocale(locale);
    }

    public static String getOsVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Static field: if the package lookup fails, the value from an earlier call is returned, or
     * null if no call has set it yet.
     */
    private static String versionName;

    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        // The method returns 1 when the package info can't be read.
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // The network counts as connected only when there is an active network, it reports
        // connected, and its state is CONNECTED.
        if (networkInfo != null && networkInfo.isConnected()) return networkInfo.getState() == NetworkInfo.State.CONNECTED;
        return false;
    }

    public static void focusAndShowKeyboard(Activity activity, EditText editText)
    {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // this shows the keyboard only when none is up yet.
        inputMethodManager.toggleSoftInput(0,InputMethodManager.SHOW_FORCED);
    }

    public static void toggleKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0,InputMethodManager.SHOW_FORCED);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),InputMethodManager.SHOW_FORCED);
    }

    public static void setDialogSize(AlertDialog dialog, Activity activity, double width, double height, int gravity){
        // Sizing is applied only on the call that shows the dialog; a dialog that is already
        // showing is left as it is.
        if(!dialog.isShowing()){
            dialog.show();
            Display d = activity.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Width is a fraction of the display width, for example 0.8 of 1080 px gives 864; a
            // height of 0.0 keeps the window's own height.
            layoutParams.width = (int) (d.getWidth() * width);

            if(height != 0.0)
            {
                layoutParams.height = (int) (d.getHeight() * height);
            }

            if(gravity == Gravity.BOTTOM)
            {
                // With bottom gravity, y is measured up from the bottom edge, so 20 dp lifts the
                // dialog off it.
                layoutParams.y = ScreenUtils.dpToPx(activity,20);
            }

            dialog.getWindow().setGravity(gravity);
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    public static void showPopupWindow(PopupWindow popupWindow, View popupParent, Activity activity)
    {
        if(isKeyboardShown(activity))
        {
            toggleKeyboard(activity);
        }

        popupWindow.showAtLocation(popupParent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public static boolean isKeyboardShown(Activity activity)
    {
        int decorViewHeight = activity.getWindow().getDecorView().getHeight();
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        // The keyboard counts as shown when the visible frame ends above two thirds of the decor
        // height. Example: a decor of 2400 px gives 1600, so a visible bottom at 1400 means shown.
        if ((decorViewHeight * 2/3) > visibleFrame.bottom)
        {
            return true;
        }

        return false;
    }

    public static void setDialogPosition(Activity activity, AlertDialog dialog, int[] gravity, Float widthRatio,
                                         Float heightRatio, Float offsetX, Float offsetY)
    {
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        // With two or more entries, only the first two are ORed together, for example a vertical
        // and a horizontal edge.
        if(gravity.length > 1)
        {
            dialogWindow.setGravity(gravity[0] | gravity[1]);
        }else {
            dialogWindow.setGravity(gravity[0]);
        }

        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        // A height ratio of 0 keeps the window's own height; the width is always set from the
        // ratio.
        if(heightRatio != 0)
        {
            layoutParams.height = (int) (ScreenUtils.getScreenHeight(activity) * heightRatio);
        }
        layoutParams.width = (int) (ScreenUtils.getScreenWidth(activity) * widthRatio);
        // The offsets are given in dp, converted to pixels, and measured from the edges chosen by
        // the gravity.
        layoutParams.x = ScreenUtils.dpToPx(activity, offsetX);
        layoutParams.y = ScreenUtils.dpToPx(activity, offsetY);

        dialogWindow.setAttributes(layoutParams);
    }

    public static boolean isLetterOnly(String in) {
        String check = "^[a-zA-Z]*";

        // matches needs the whole string to fit, so only ASCII letters pass, and the empty string
        // passes too because of the star; every other string returns false, whether or not it
        // holds CJK characters.
        if (in.matches(check))
        {
            return true;
        }
        else {
            //含有中文
            String regex = "[\\u4e00-\\u9fa5]+";
            Pattern p = Pattern.compile(regex);
            if(p.matcher(in).find())
            {
                return false;
            }
            else {
                //含有其他字符
                return false;
            }
        }
    }

    //自定义先判断双击
    private static long lastClickTime;

    public static boolean isRapidClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A rapid click does not move lastClickTime, so the 300 ms window counts from the last
        // accepted click. Example: clicks at 0, 200 and 350 ms give false, true, false. A time at
        // or before the last click is accepted.
        if (0 < timeD && timeD < 300) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    public static String getTopPackageName(Activity context)
    {
        ActivityManager acm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if(acm.getRunningTasks(1) == null){
            return null;
        }

        List<ActivityManager.RunningTaskInfo> taskList = acm.getRunningTasks(1);

        if(taskList.get(0) == null) {
            return null;
        }

        // The first entry is the most recently active task, and the package of its top activity is
        // returned.
        ActivityManager.RunningTaskInfo task = taskList.get(0);
        String packageName = task.topActivity.getPackageName();

        return packageName;
    }
}
