package com.brinevan.cb.api.ui.ad;

import android.view.View;

/** Hides the ad view */
public class HideAdRunnable implements Runnable {
	private final MyAdMobView adView;

	public HideAdRunnable(MyAdMobView adView) {
		this.adView = adView;
	}

	@Override
	public void run() {
		// INVISIBLE keeps its space, so the layout does not shift.
		adView.setVisibility(View.INVISIBLE);
	}
}
