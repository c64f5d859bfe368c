/*
 * Click listener for the minimal in-app browser's close image; a tap finishes the hosting
 * activity, which closes the browser with it.
 */
package com.dorrarix.android.sdk;

import android.view.View;

import com.dorrarix.android.sdk.DorrarixBrowserActivity.DorrarixBrowser;

class DorrarixBrowserCloseListener implements View.OnClickListener {
    final DorrarixBrowser browser;
    final DorrarixBrowserActivity activity;

    DorrarixBrowserCloseListener(DorrarixBrowser browser, DorrarixBrowserActivity activity) {
        this.browser = browser;
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }

}
