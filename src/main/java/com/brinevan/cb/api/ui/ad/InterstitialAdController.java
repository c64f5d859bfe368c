package com.brinevan.cb.api.ui.ad;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The interstitial on its screen: loaded from the ad library and shown once loaded.
 */
public class InterstitialAdController {
	private final Activity activity;
	private final InterstitialAd interstitialAd;

	public InterstitialAdController(Activity activity) {
		this.activity = activity;
		interstitialAd = new InterstitialAd(activity);
	}

	public void showInterstitial() {
		// The listener is set before loading, so the loaded callback is not missed.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Never shown over a closing screen.
				if (!activity.isFinishing()) {
					interstitialAd.show();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// On failure the screen closes, having nothing to show.
				activity.finish();
			}
		});
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/** The screen is closing: the ad is no longer shown */
	public void onBackPressed() {
		// A later load then neither shows the ad nor closes the screen.
		interstitialAd.setAdListener(null);
	}
}
