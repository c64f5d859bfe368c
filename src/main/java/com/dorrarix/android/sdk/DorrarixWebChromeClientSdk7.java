package com.dorrarix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adds a full-screen video loading view for API 12 and above on top of the Sdk5 client.
 */
public class DorrarixWebChromeClientSdk7 extends DorrarixWebChromeClientSdk5 {
	static final String TAG = "AxonixWebChromeClientSdk7";
			
	public DorrarixWebChromeClientSdk7(DorrarixWebView inWebview, DorrarixCreative inCreative) {
		super(inWebview, inCreative);
	}
	
	
	/*
     * public View getVideoLoadingProgressView()
     *
     * Returns a temporary video loading screen on Android 3.1 and later;
     * returns null on older devices.
     * 
     */
	@Override
	public View getVideoLoadingProgressView() {
		LinearLayout layout = null;

		// Below API 12 this returns null, which lets WebView use its default.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 12) {
			WindowManager wm = (WindowManager)webview.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
		
			// Sized to the whole default display so the black placeholder covers the screen while
			// video loads.
			int width = display.getWidth();
			int height = display.getHeight();
			
			layout = new LinearLayout(webview.getContext());
			TextView loading = new TextView(webview.getContext());
			loading.setLayoutParams(new ViewGroup.LayoutParams(width, height));
			loading.setGravity(Gravity.CENTER);
			loading.setBackgroundColor(Color.BLACK);
			loading.setTextColor(Color.WHITE);
			loading.setText("Loading Video");
			layout.addView(loading);
		}
		
		return layout;
	}


	/*
     * public void onHideCustomView()
     * 
     * For pre 3.1 devices, hides the custom view. 
     * Otherwise, hands off the handling to the ui object. 
     * 
     */
	@Override
	public void onHideCustomView() {
		// Identical to the base behavior; below API 12 it closes the view through the callback
		// stored when it was shown.
		if(Integer.parseInt(android.os.Build.VERSION.SDK) >= 12) { // Android 3.1
			if(this.ui != null) {
				this.ui.onHideCustomView(); 
			}
		}
		else {
			try {
				webview.mCustomViewCallback.getClass().getMethod("onCustomViewHidden").invoke(webview.mCustomViewCallback);
			} catch (Exception e) { }
		}
	}

}
