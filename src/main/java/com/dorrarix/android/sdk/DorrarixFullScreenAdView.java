package com.dorrarix.android.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen ad: its page loads in a web view, which DorrarixBrowserActivity then shows.
 */
public class DorrarixFullScreenAdView {
	// The ad whose web view DorrarixBrowserActivity shows
	static DorrarixFullScreenAdView showing = null;

	/**
	 * Kept so that getActivity can hand the ad's activity to the web view and the bridge.
	 */
	private final Activity activity;
	DorrarixWebView webview = null;
	// A URL that replaces the cached ad, if any
	String overrideAdUrl = null;
	final List<String> onTouchTrackingPixels = new ArrayList<String>();

	public DorrarixFullScreenAdView(Activity activity) {
		this.activity = activity;
	}

	/** Loads the ad page; once it has loaded, the ad is shown full screen */
	public void loadAd(String html) {
		// Every load builds a new web view, so a second load replaces the first one.
		webview = new DorrarixWebView(this);
		webview.setAdHtml(html);
		webview.loadAd();
	}

	Activity getActivity() {
		return activity;
	}

	String getOverrideAdUrlForAdView() {
		return overrideAdUrl;
	}

	void fireOnTouchTrackingPixels() {
		Dorrarix.firePixels(onTouchTrackingPixels);
	}

	/** The page has loaded: the activity takes the web view and shows it */
	void onPageFinished(DorrarixWebView webview) {
		// This is set before the activity starts, because the activity finds the web view through
		// this field. A later ad replaces it.
		showing = this;
		Intent intent = new Intent();
		String packageName = activity.getPackageName();
		// The extra's key starts with the package name. Its value "fullscreen" tells the activity
		// which kind of ad to show.
		intent.setClassName(packageName, DorrarixBrowserActivity.class.getName()).putExtra(packageName + ".type", "fullscreen");
		activity.startActivity(intent);
	}
}
