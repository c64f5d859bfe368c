package com.dorrarix.android.sdk;

import org.json.JSONObject;

/**
 * The ad page's bridge: tells the page what happens to the ad by calling its functions of the
 * same name (adDidDisplay, adWillBecomeHidden, photoTaken, ...) where the page defines them.
 */
class DorrarixJavascriptInterface {
	final DorrarixWebView webview;
	// True for the web views of full-screen and expanded ads
	final boolean fullScreen;
	DorrarixBrowserActivity.DorrarixFullScreen expanderActivity = null;
	boolean expanded = false;
	// The size a photo is scaled to; 0 keeps the camera's size
	int photoWidth = 0;
	int photoHeight = 0;

	DorrarixJavascriptInterface(DorrarixWebView webview, boolean fullScreen) {
		this.webview = webview;
		this.fullScreen = fullScreen;
	}

	private void callPage(String function, String argument) {
		// The call runs only if the page defines the function, so a page that leaves one out
		// raises no script error. The argument is quoted as a JSON string, and null calls the
		// function with no argument.
		webview.loadUrl("javascript:if(typeof " + function + "=='function')" + function + "(" + (argument == null ? "" : JSONObject.quote(argument)) + ");");
	}

	// The close button follows the device's orientation only while the ad is in front
	void pauseListeners() {
		if (expanderActivity != null) {
			expanderActivity.orientationListener.disable();
		}
	}

	void resumeListeners() {
		if (expanderActivity != null) {
			expanderActivity.orientationListener.enable();
		}
	}

	void adDidDisplay() {
		callPage("adDidDisplay", null);
	}

	void adWillBecomeHidden() {
		callPage("adWillBecomeHidden", null);
	}

	void adDidReturnFromHidden() {
		callPage("adDidReturnFromHidden", null);
	}

	void photoTaken(String base64Jpeg) {
		callPage("photoTaken", base64Jpeg);
	}

	void photoCanceled(String reason) {
		callPage("photoCanceled", reason);
	}

	/** Calls the page's success function when the user may be asked now, else its error function */
	void checkPermissionsForUserInteraction(String success, String error) {
		// A full-screen web view may always ask. Any other web view may ask only after the user
		// has touched it. The name "null" means the page gave no function to call.
		String function = fullScreen || webview.touched ? success : error;
		if (!function.equals("null")) {
			callPage(function, null);
		}
	}

	/**
	 * This restores the state of a new bridge: not expanded, and photos kept at the camera's size.
	 */
	void reset() {
		expanded = false;
		photoWidth = 0;
		photoHeight = 0;
	}
}
