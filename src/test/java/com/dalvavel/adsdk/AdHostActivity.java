package com.dalvavel.adsdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.brinevan.cb.api.R;

/** An app screen that embeds a Dalvavel ad: from its XML layout, or from code with a hash. */
public class AdHostActivity extends Activity {

	/**
	 * Without this extra the screen uses its XML layout, and any ad type extra is ignored.
	 */
	static final String EXTRA_HASH = "hash";
	static final String EXTRA_AD_TYPE = "adType";

	public AdDisplay adDisplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String hash = getIntent().getStringExtra(EXTRA_HASH);
		if (hash == null) {
			setContentView(R.layout.dalvavel_ad_host);
			adDisplay = findViewById(R.id.ad_display);
			return;
		}
		FrameLayout root = new FrameLayout(this);
		adDisplay = new AdDisplay(this, hash, SetAdSize.XX_LARGE);
		String adType = getIntent().getStringExtra(EXTRA_AD_TYPE);
		// A missing ad type leaves the display's own default in place.
		if (adType != null) {
			adDisplay.setAdType(adType);
		}
		root.addView(adDisplay);
		setContentView(root);
	}
}
