/*
 * Stand-in for the AdMob banner view of com.google.android.gms.ads (an ad service, not rebuilt):
 * a FrameLayout that keeps its size and unit id, logs what it is asked to do, and holds the web
 * view an ad renders in once one is loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    static final String TAG = "AdMobStandIn";

    private AdSize adSize;
    private String adUnitId;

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

    public void loadAd(AdRequest request) {
        if (getChildCount() == 0) {
            addView(new WebView(getContext()));
        }
        Log.i(TAG, "banner " + adUnitId + " " + adSize + " loaded");
    }

    public void resume() {
        Log.i(TAG, "banner " + adUnitId + " resumed");
    }

    public void pause() {
        Log.i(TAG, "banner " + adUnitId + " paused");
    }

    public void destroy() {
        Log.i(TAG, "banner " + adUnitId + " destroyed");
    }
}
