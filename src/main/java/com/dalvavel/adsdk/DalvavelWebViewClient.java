/*
 * Keeps link loads inside the ad WebView and, once a page finishes, hands its body HTML to the
 * HTMLOUT bridge.
 */
package com.dalvavel.adsdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class DalvavelWebViewClient extends WebViewClient {

    final AdDisplay adDisplay;

    DalvavelWebViewClient(AdDisplay adDisplay){
        this.adDisplay = adDisplay;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
    @Override
    public void onPageFinished(WebView view, String url)
    {
        adDisplay.dalvavelAdRequest.isDebugMode();
        // The HTMLOUT name resolves because runJavascriptInWebview registers the interface before
        // loading the ad source.
        view.loadUrl("javascript:HTMLOUT.processHTML(document.getElementsByTagName('body')[0].innerHTML)");
        super.onPageFinished(view, url);
    }
}
