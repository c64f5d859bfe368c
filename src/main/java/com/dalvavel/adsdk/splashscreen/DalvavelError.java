package com.dalvavel.adsdk.splashscreen;

/**
 * Reasons reported to {@link DalvavelSplashScreenListener#onLoadRequestError}.
 */
public enum DalvavelError {
	/** The device has no network connection */
	NO_INTERNET_CONNECTION,
	/** The ad server answered nothing */
	SERVER_ANSWER_IS_INCORRECT,
	/** The ad server's answer could not be parsed */
	RECEIVED_DATA_IS_INCORRECT,
	/** The page or the AdMob ad failed to load */
	ERROR_CREATING_VISUAL_AD
}
