// Stand-in for Google Mobile Ads, which no registry here serves. There is no ad network here, so
// every load fails with no fill, reported on the main thread after loadAd returns; nothing is
// ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    /**
     * The ad unit id is ignored here; the library's InterstitialAd throws IllegalStateException if
     * loadAd is called without one.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener current = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    current.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
