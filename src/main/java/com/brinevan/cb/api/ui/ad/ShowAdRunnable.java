package com.brinevan.cb.api.ui.ad;

import android.view.View;

/** Shows the ad view */
public class ShowAdRunnable implements Runnable {
	private final MyAdMobView adView;

	public ShowAdRunnable(MyAdMobView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		// Undoes HideAdRunnable; the view kept its space while hidden.
		adView.setVisibility(View.VISIBLE);
	}
}
