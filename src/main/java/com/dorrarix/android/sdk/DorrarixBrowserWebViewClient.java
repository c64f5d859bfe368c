/*
 * Keeps web links inside the in-app browser and hands other link schemes to the system.
 */
package com.dorrarix.android.sdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrarix.android.sdk.DorrarixBrowserActivity.DorrarixBrowser;

/* package */class DorrarixBrowserWebViewClient extends WebViewClient {
    final DorrarixBrowser browser;
    final DorrarixBrowserActivity activity;

    DorrarixBrowserWebViewClient(DorrarixBrowser browser, DorrarixBrowserActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }


    public void onPageFinished(WebView view, String url) {
        // Do nothing
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Links with no scheme, http or https load in this web view; others, such as mailto or
        // tel, open through an ACTION_VIEW intent. Returning true tells WebView not to load the
        // URL itself.
        if (uri.getScheme() == null || uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
            view.loadUrl(url);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on the device handles this scheme; the page stays as it is
            }
        }
        return true;
    }


}
