package com.dorrarix.android.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of an ad view: its page in a web view, shown once it has loaded, and what a tap on it does.
 */
class DorrarixCreative {
	final DorrarixAdView parentAdView;
	final DorrarixWebView webview;
	final Action action;
	boolean hasAutoplayed = false;
	final List<String> onTouchTrackingPixels = new ArrayList<String>();

	// Message 0: the page has loaded
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			webview.setVisibility(View.VISIBLE);
		}
	};

	DorrarixCreative(DorrarixAdView parentAdView, String html, String clickUrl) {
		this.parentAdView = parentAdView;
		this.action = new Action(clickUrl);
		webview = new DorrarixWebView(this);
		// Hidden until loaded, so a half-drawn page is not seen.
		webview.setVisibility(View.INVISIBLE);
		parentAdView.addView(webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The page is set before loading starts.
		webview.setAdHtml(html);
		webview.loadAd();
	}

	void fireOnTouchTrackingPixels() {
		// Fires the URLs listed at the time of the call.
		Dorrarix.firePixels(onTouchTrackingPixels);
	}

	/**
	 * The click action: opens the click URL, unless its type became "null" because the ad opened
	 * another app itself.
	 */
	class Action {
		/**
		 * Starts as "url"; becomes "null" once the ad opened another app itself.
		 */
		String type = "url";
		final String url;

		Action(String url) {
			this.url = url;
		}

		void act() {
			// Nothing opens when the type is "null" or there is no URL.
			if (!type.equals("null") && url != null) {
				parentAdView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
	}
}
