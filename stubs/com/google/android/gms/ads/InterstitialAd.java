/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the registry does not serve.
 * Only the members that the game calls; there is no ad network. See README.md.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each request; a load finishes on the main thread with a blank ad. show() of a loaded
 * ad marks it shown, and close(), the user's tap, closes it and tells the listener.
 */
public class InterstitialAd {

    private final List<AdRequest> adRequests = new ArrayList<>();
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;
    private boolean showing;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // There is no ad network to send it to.
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        adRequests.add(adRequest);
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            showing = true;
        }
    }

    /**
     * Stand-in only: the requests made, in order.
     */
    public List<AdRequest> getAdRequests() {
        return adRequests;
    }

    /**
     * Stand-in only: whether an ad is on screen.
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * Stand-in only: the user closes the shown ad.
     */
    public void close() {
        if (showing) {
            showing = false;
            adListener.onAdClosed();
        }
    }
}
