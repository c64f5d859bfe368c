package com.brinevan.cb.api.ui.ad;

import android.app.Activity;
import android.os.Bundle;

public class AppnextAdActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		adController = new InterstitialAdController(this);
		adController.showInterstitial();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		adController.onBackPressed();
	}
	
	private InterstitialAdController adController;
	
}
