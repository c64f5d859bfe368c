/*
 * Feeds page-load progress to the in-app browser's window progress bar.
 */
package com.dorrarix.android.sdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorrarix.android.sdk.DorrarixBrowserActivity.DorrarixBrowser;

/* package */class DorrarixBrowserChromeClient extends WebChromeClient {
    final DorrarixBrowser browser;
    final DorrarixBrowserActivity activity;

    DorrarixBrowserChromeClient(DorrarixBrowser browser, DorrarixBrowserActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }

    public void onProgressChanged(WebView view, int progress) {
        // WebView reports 0 to 100 and the window bar runs 0 to 10000, so 50 becomes 5000.
        browser.activity.setProgress(progress * 100);
    }
}
