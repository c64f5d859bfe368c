/*
 * Stand-in for the AdMob ad listener of com.google.android.gms.ads (an ad service, not rebuilt).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
