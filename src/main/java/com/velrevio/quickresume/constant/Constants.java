package com.velrevio.quickresume.constant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.velrevio.quickresume.utils.DropboxUtil.core.api.files.DropboxFile;
import com.velrevio.quickresume.utils.Md5Utils;

/**
 * Flags shared between screens, and the purchase checks.
 */
public class Constants
{
    /** The subscription that unlocks every feature. */
    public static final String SUBSCRIPTION_SKU = "subscription.com.links.resume.6month";

    /** An editor changed the open resume; its PDF is rebuilt on save. */
    public static boolean IsChange = false;
    /** Font size, line spacing or language changed; every PDF is rebuilt on the main screen. */
    public static boolean textChange = false;
    public static boolean InterstitialAdFlag = false;
    public static boolean isShowingOpenAd = false;
    public static boolean welcomeAdFlag = false;
    public static boolean showInterstitialAd = true;
    public static boolean Have_AdFlag = true;
    public static int PDF_STYLE = 0;

    private static boolean refreshFlag = false;
    private static DropboxFile fileMetadata;

    public static void setRefreshFlag(boolean flag) {
        refreshFlag = flag;
    }

    public static boolean getRefreshFlag() {
        return refreshFlag;
    }

    public static void setPdfStyle(int style) {
        PDF_STYLE = style;
    }

    public static void setFileMetadata(DropboxFile file) {
        fileMetadata = file;
    }

    public static DropboxFile getFileMetadata() {
        return fileMetadata;
    }

    /**
     * True only when the key stored for the product matches what BillingManager.savePurchase
     * computes from the stored purchase token on this device.
     */
    public static boolean getSKUFlag(String sku, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String token = prefs.getString(sku + "Token", "");
        String key = prefs.getString(sku + "Adkey", "");
        if (token.isEmpty() || key.isEmpty()) {
            return false;
        }
        return key.equals(Md5Utils.md5(Md5Utils.md5(context.getPackageName() + Build.SERIAL + Build.DEVICE + token)));
    }

    /** The feature is unlocked by its own product or by the subscription. */
    public static boolean getADFlag(String sku, Context context) {
        return getSKUFlag(sku, context) || getSKUFlag(SUBSCRIPTION_SKU, context);
    }
}
