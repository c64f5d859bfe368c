package com.dorrarix.android.sdk;

/**
 * The web view's chrome client from Android 2.0 on; DorrarixWebView loads it by name.
 */
public class DorrarixWebChromeClientSdk5 extends DorrarixWebChromeClient {

	/**
	 * This is public with these parameters so that a load by name can find it.
	 */
	public DorrarixWebChromeClientSdk5(DorrarixWebView inWebview, DorrarixCreative inCreative) {
		super(inWebview, inCreative);
	}
}
