package com.dalvavel.adsdk.splashscreen;

/**
 * Told when a {@link DalvavelSplashScreen} has loaded its ad, or why it could not.
 */
public interface DalvavelSplashScreenListener {

	/** The page finished loading or the interstitial is loaded; the caller may now call show() */
	void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen);

	/** The ad could not be loaded; may be called off the main thread */
	void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError dalvavelError);
}
