// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x), which is not rebuilt here:
// only what the app calls. Loads always succeed, reported on the main looper.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
