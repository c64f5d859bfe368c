package com.dorrarix.android.sdk;

/**
 * The web view's client from Android 3.0 on; DorrarixWebView loads it by name.
 */
public class DorrarixWebViewClientSdk11 extends DorrarixWebViewClient {

	/**
	 * This is public with this parameter so that a load by name can find it.
	 */
	public DorrarixWebViewClientSdk11(DorrarixWebView view) {
		super(view);
	}
}
