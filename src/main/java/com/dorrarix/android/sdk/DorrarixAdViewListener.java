package com.dorrarix.android.sdk;

/**
 * Told of the ad's own custom actions.
 */
public interface DorrarixAdViewListener {

	/** The ad was tapped through to a custom action; action is URL-decoded */
	void onCustomAdTouchThrough(DorrarixAdView view, String action);
}
