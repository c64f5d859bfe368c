/*
 * Stand-in for the AdMob banner view of com.google.android.gms.ads (an ad service, not rebuilt):
 * a FrameLayout that keeps its size and unit id, logs what it is asked to do, and holds the web
 * view an ad renders in once one is loaded. An ad loads while the device has a network, and
 * fails to load without one; its listener hears which on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    static final String TAG = "AdMobStandIn";

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Neither the ad size nor the unit id is checked here; AdMob throws IllegalStateException when
     * either is unset.
     */
    public void loadAd(AdRequest request) {
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean loaded = network != null && network.isConnected();
        if (loaded && getChildCount() == 0) {
            addView(new WebView(getContext()));
        }
        Log.i(TAG, "banner " + adUnitId + " " + adSize + (loaded ? " loaded" : " failed"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    // The network error of the ad service
                    adListener.onAdFailedToLoad(2);
                }
            }
        });
    }

    public void resume() {
        Log.i(TAG, "banner " + adUnitId + " resumed");
    }

    public void pause() {
        Log.i(TAG, "banner " + adUnitId + " paused");
    }

    /**
     * This only logs; the real AdView also destroys the ad it holds.
     */
    public void destroy() {
        Log.i(TAG, "banner " + adUnitId + " destroyed");
    }
}
