package com.dalvavel.adsdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric has no web renderer: this WebView loads every page it is given on the next turn of
 * the main looper, as a page with no network errors would, and keeps the pages' history, which back and
 * forward load again. javascript: URLs run no page. A page of host fail.example fails to load: the
 * error comes before the page finishes, as in a WebView.
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

	@RealObject
	WebView view;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// The super call records every URL, javascript: ones included, so tests can read the last
		// script run.
		super.loadUrl(url);
		if (!url.startsWith("javascript:")) {
			// Only pages join the history; a script URL would otherwise become a back step.
			pushEntryToHistory(url);
			load(url);
		}
	}

	@Implementation
	@Override
	protected void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
		// Loaded data has no URL, so the callbacks get null.
		load(null);
	}

	@Implementation
	@Override
	protected void goBack() {
		super.goBack();
		// super has already moved in the history, so getUrl names the page to load again.
		load(view.getUrl());
	}

	@Implementation
	@Override
	protected void goForward() {
		super.goForward();
		load(view.getUrl());
	}

	private void load(final String url) {
		// Posted, not run inline, so callbacks come after loadUrl returns. Tests run them with
		// seconds(0) or waitFor.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getWebViewClient() != null) {
					getWebViewClient().onPageStarted(view, url, null);
					// The error comes between start and finish, so a client sees the failure
					// before onPageFinished.
					if (url != null && url.contains("//fail.example/")) {
						getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
					}
				}
				if (getWebChromeClient() != null) {
					// Progress reaches 100 before onPageFinished.
					getWebChromeClient().onProgressChanged(view, 100);
				}
				if (getWebViewClient() != null) {
					getWebViewClient().onPageFinished(view, url);
				}
			}
		});
	}
}
