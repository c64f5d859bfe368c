package com.dalvavel.adsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.runnables.CreateDalvavelAdAndAdViewRunnable;
import com.dalvavel.adsdk.splashscreen.DalvavelError;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreen;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenListener;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenWithNavigationBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Vindimob Ad Display object, which extends {@link android.widget.RelativeLayout}
 * <br\>
 * This wrapper object is the holder for the ad that was loaded remotely in a webview.
 * For resume,pause and destroy this ad, you need to call the functions included in the object
 *
 */
public class AdDisplay extends RelativeLayout {

	/**
	 * Number of times the current {@link DalvavelAd} has been shown, compared against its repeat value
	 */
	int adShowCounter;

	/**
	 * {@link WebView} that runs the javascript source of the current {@link DalvavelAd}
	 */
	WebView dalvavelWebView;

	/**
	 * Stored instant {@link DalvavelAd} object for showing to user within this ad
	 */
	DalvavelAd dalvavelAd;

	/**
	 * Temporary {@link DalvavelAd} object cached locally for replacing the current {@link DalvavelAd}
	 */
	DalvavelAd tempDalvavelAd;

	/**
	 * Override for the default {@link DalvavelLandingHtml} for changing screens
	 */
	DalvavelLandingHtml forceLandingHtml = DalvavelLandingHtml.SHOW_DEFAULT;

	/**
	 * Timer that waits the in-case-of-error standby time before hiding the current {@link DalvavelAd}
	 */
	Timer timerForInCaseError;

	/**
	 * Get the display class object instant for this {@link DalvavelAd} request to be showing to user
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle An attribute in the current theme that contains a
	 *        reference to a style resource that supplies default values for
	 *        the view. Can be 0 to not look for defaults.
	 *
	 */
	public AdDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init must run first: it builds dalvavelAdRequest from the XML attributes, and createAd
		// starts loading with it. With null attrs no request is built.
		init(attrs);
		createAd();
	}

	/**
	 * Get the display class object instant for this {@link DalvavelAd} request to be showing to user
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param hash the hash for this specific request
	 * @param setAdSize the size in pixels for this ad that the user wants to have
	 * @param sendNumber if the user permitted to send his number
	 * @param sendCellId if the user permitted to send his cellID
	 * @param isDebugMode if is in debug mode
	 * @param isAdMobTestMode if is in admob test mode
	 *
	 */
	public AdDisplay(Context context, String hash, SetAdSize setAdSize, boolean sendNumber, boolean sendCellId, boolean isDebugMode, boolean isAdMobTestMode) {
		super(context);
		// The request is built before createAd, which hands it to the loader thread.
		dalvavelAdRequest = new DalvavelAdRequest(hash, setAdSize, sendNumber, sendCellId, isDebugMode, isAdMobTestMode);
		createAd();
	}

	/**
	 * Get the display class object instant for this {@link DalvavelAd} request to be showing to user
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 *
	 */
	public AdDisplay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Get the display class object instant for this {@link DalvavelAd} request to be showing to user
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param hash the hash for this specific request
	 * @param setAdSize the size in pixels for this ad that the user wants to have
	 *
	 */
	public AdDisplay(Context context, String hash, SetAdSize setAdSize) {
		this(context, hash, setAdSize, false, false, false, false);
	}

	/**
	 * Get the display class object instant for this {@link DalvavelAd} request to be showing to user
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param hash the hash for this specific request
	 * @param setAdSize the size in pixels for this ad that the user wants to have
	 * @param isDebugMode if is in debug mode
	 *
	 */
	public AdDisplay(Context context, String hash, SetAdSize setAdSize, boolean isDebugMode) {
		this(context, hash, setAdSize, false, false, isDebugMode, false);
	}

	/**
	 * Get the display class object instant for this {@link DalvavelAd} request to be showing to user
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param hash the hash for this specific request
	 * @param setAdSize the size in pixels for this ad that the user wants to have
	 * @param sendNumber allow to send the device cell number
	 * @param sendCellId allow to send the device cell id
	 *
	 */
	public AdDisplay(Context context, String hash, SetAdSize setAdSize, boolean sendNumber, boolean sendCellId) {
		this(context, hash, setAdSize, sendNumber, sendCellId, false, false);
	}

	/**
	 * Get the display class object instant for this {@link DalvavelAd} request to be showing to user
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 * @param hash the hash for this specific request
	 * @param setAdSize the size in pixels for this ad that the user wants to have
	 * @param sendNumber allow to send the device cell number
	 * @param sendCellId allow to send the device cell id
	 * @param isDebugMode if is in debug mode
	 *
	 */
	public AdDisplay(Context context, String hash, SetAdSize setAdSize, boolean sendNumber, boolean sendCellId, boolean isDebugMode) {
		this(context, hash, setAdSize, sendNumber, sendCellId, isDebugMode, false);
	}

	/**
	 * Marker value -1 meaning that no forced time is set for the {@link DalvavelAd} values
	 */
	public final static int DEFAULT_TIME = -1;

	/**
	 * Seconds before the end of the show time at which the next ad is preloaded
	 */
	private static final int PRELOAD_AD_VIEW_TIME_IN_SEC = 15;

	/**
	 * Delay before the ad appears, in seconds. A forced value wins over the ad's own, and no ad
	 * gives 0. E.g. forceDelayTime 5 gives 5 whatever the ad says.
	 */
	final private int getDelayTime(){
		if(forceDelayTime != DEFAULT_TIME){
			return forceDelayTime;
		}
		return dalvavelAd != null ? dalvavelAd.getDelay() : 0;
	}

	/**
	 * Override for the default time of the delay for the {@link DalvavelAd}
	 */
	private int forceDelayTime = DEFAULT_TIME;

	/**
	 * Seconds the ad stays visible, by the same rule as getDelayTime. Zero on a splash screen type
	 * means no timed hide.
	 */
	final int getShowTime(){
		if(forceShowTime != DEFAULT_TIME){
			return forceShowTime;
		}
		return dalvavelAd != null ? dalvavelAd.getShow() : 0;
	}

	/**
	 * Override for the default time of the show for the {@link DalvavelAd}
	 */
	private int forceShowTime = DEFAULT_TIME;

	/**
	 * Seconds the ad stays hidden between showings, by the same rule as getDelayTime.
	 */
	private int getIntervalTime(){
		if(forceIntervalTime != DEFAULT_TIME){
			return forceIntervalTime;
		}
		return dalvavelAd != null ? dalvavelAd.getInterval() : 0;
	}

	/**
	 * Override for the default time of the interval for the {@link DalvavelAd}
	 */
	private int forceIntervalTime = DEFAULT_TIME;


	/**
	 * Resume the current AdView of this AdDisplay instance
	 */
	public void resume(){
		// Covers both the shown and the preloaded view. Views that are not AdViews are left alone.
		if(adView != null && adView instanceof AdView){
			((AdView)adView).resume();
		}
		if(tempAdView != null && tempAdView instanceof AdView){
			((AdView)tempAdView).resume();
		}
	}

	/**
	 * Pause the current AdView of this AdDisplay instance
	 */
	public void pause(){
		if(adView != null && adView instanceof AdView){
			((AdView)adView).pause();
		}
		if(tempAdView != null && tempAdView instanceof AdView){
			((AdView)tempAdView).pause();
		}
	}

	/**
	 * Destroy the AdView's of this AdDisplay instance, including the temporary one, and close the splash screens
	 */
	public void destroy(){
		// Unlike destroyAd, this runs at once on the caller's thread. It leaves the fields set and
		// does not set isDestroying, so timers already posted still fire.
		if(adView != null && adView instanceof AdView){
			ViewParent parent = ((AdView)adView).getParent();
			if(parent != null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(adView);
			}
			((AdView)adView).pause();
			((AdView)adView).destroyDrawingCache();
			((AdView)adView).removeAllViews();
			((AdView)adView).destroy();
		}

		if(tempAdView != null && tempAdView instanceof AdView){
			ViewParent parent = ((AdView)tempAdView).getParent();
			if(parent != null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(tempAdView);
			}
			((AdView)tempAdView).pause();
			((AdView)tempAdView).destroyDrawingCache();
			((AdView)tempAdView).removeAllViews();
			((AdView)tempAdView).destroy();
		}

		if(dalvavelSplashScreen != null){
			dalvavelSplashScreen.close();
		}

		if(tempDalvavelSplashScreen != null){
			tempDalvavelSplashScreen.close();
		}
	}


	/**
	 * {@link AdView} representation for the current {@link DalvavelAd} object for showing to user
	 */
	View adView;

	/**
	 * Temporary {@link AdView} representation for the current {@link DalvavelAd} object for showing to user
	 */
	View tempAdView;

	/**
	 * Stored instant {@link DalvavelSplashScreen} object for showing to user within this ad
	 * based on type of banner
	 */
	DalvavelSplashScreen dalvavelSplashScreen;

	/**
	 * Temporary {@link DalvavelSplashScreen} object cached locally for replacing the current {@link DalvavelSplashScreen}
	 * based on type of banner
	 */
	DalvavelSplashScreen tempDalvavelSplashScreen;

	/**
	 * Stored instant {@link InterstitialAd} object for showing to user within this ad
	 * based on type of banner
	 */
	InterstitialAd interstitialAd;

	/**
	 * Temporary {@link InterstitialAd} object cached locally for replacing the current {@link InterstitialAd}
	 * based on type of banner
	 */
	InterstitialAd tempInterstitialAd;

	private String animationType = "defaultAnimation";
	private String adType = "BANNER";

	private RelativeLayout.LayoutParams relativeLayoutParams;
	DalvavelAdRequest dalvavelAdRequest;

	@SuppressLint("NewApi")
	final private void init(AttributeSet attrs) {
		if (attrs != null) {

			// Custom attributes are read from the namespace of the app's own package, so layouts
			// must declare them under that URI.
			String namespace = "http://schemas.android.com/apk/res/" + getContext().getPackageName();
			String xmlUrl = attrs.getAttributeValue(namespace, "hash");
			String adTypeAttr = attrs.getAttributeValue(namespace, "adType");
			String setAnimationType = attrs.getAttributeValue(namespace, "animationType");
			String dalvavelAdSize = attrs.getAttributeValue(namespace, "dalvavelAdSize");

			int customAdPortraitWidth = attrs.getAttributeIntValue(namespace, "customAdPortraitWidth", 0);
			int customAdLandscapeWidth = attrs.getAttributeIntValue(namespace, "customAdLandscapeWidth", 0);
			boolean fillScreenWidth = attrs.getAttributeBooleanValue(namespace, "fillScreenWidth", false);

			SetAdSize setAdSize = new SetAdSize(100, 100);

			if (fillScreenWidth) {

				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();

				int width = 0;
				int height = 0;

				// Display.getSize exists only from API 13. Older devices use the deprecated
				// getters.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					width = display.getWidth();  // deprecated
					height = display.getHeight();  // deprecated
				} else {
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;
				}

				setAdSize = new SetAdSize(width, height);

				// Sizes are stored as (portrait, landscape), like the custom widths below, so
				// landscape swaps them: a 1920x1080 landscape screen gives SetAdSize(1080, 1920).
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setAdSize = new SetAdSize(height, width);
				}
			} else if (customAdPortraitWidth != 0 && customAdLandscapeWidth != 0) {
				setAdSize = new SetAdSize(customAdPortraitWidth, customAdLandscapeWidth);
			} else if (dalvavelAdSize != null) {
				// An unknown size name gives MEDIUM. A missing attribute gives LARGE.
				setAdSize = dalvavelAdSize.equals("XX_LARGE") ? SetAdSize.XX_LARGE :
						dalvavelAdSize.equals("X_LARGE") ? SetAdSize.X_LARGE :
								dalvavelAdSize.equals("LARGE") ? SetAdSize.LARGE :
										dalvavelAdSize.equals("LARGE_HIGH") ? SetAdSize.LARGE_HIGH :
												dalvavelAdSize.equals("MEDIUM") ? SetAdSize.MEDIUM :
														dalvavelAdSize.equals("MEDIUM_HIGH") ? SetAdSize.MEDIUM_HIGH :
																dalvavelAdSize.equals("SMALL") ? SetAdSize.SMALL :
																		dalvavelAdSize.equals("SMALL_HIGH") ? SetAdSize.SMALL_HIGH :
																				dalvavelAdSize.equals("HANDLE") ? SetAdSize.HANDLE :
																						dalvavelAdSize.equals("TOWER") ? SetAdSize.TOWER :
																								dalvavelAdSize.equals("TOWER_LARGE") ? SetAdSize.TOWER_LARGE :
																										dalvavelAdSize.equals("XX_LARGE_HIGH") ? SetAdSize.XX_LARGE_HIGH :
																												SetAdSize.MEDIUM;
			} else {
				setAdSize = SetAdSize.LARGE;
			}


			boolean isCellPermitted = attrs.getAttributeBooleanValue(namespace, "sendNumber", false);
			boolean isCellIDPermitted = attrs.getAttributeBooleanValue(namespace, "sendCellId", false);
			boolean isDebugMode = attrs.getAttributeBooleanValue(namespace, "debugMode", false);
			boolean isAdMobTestMode = attrs.getAttributeBooleanValue(namespace, "adMobTestMode", false);

			if (setAnimationType != null) {
				animationType = setAnimationType;
			}

			// A missing hash attribute becomes an empty string.
			String xmlHash = xmlUrl != null ? xmlUrl : "";
			dalvavelAdRequest = new DalvavelAdRequest(xmlHash, setAdSize, isCellPermitted, isCellIDPermitted, isDebugMode, isAdMobTestMode);

			dalvavelAdRequest.getAdSize();

			// Only BANNER, DRAWER and SLIDER are kept. Anything else, or no attribute, gives
			// BANNER.
			if (adTypeAttr != null) {
				if (adTypeAttr.equals("BANNER") || adTypeAttr.equals("DRAWER") || adTypeAttr.equals("SLIDER")) {
					adType = adTypeAttr;
				} else {
					adType = "BANNER";
				}
			} else {
				adType = "BANNER";
			}
		}
	}

	/**
	 * Prepares the layout params of the ad and starts loading a new ad
	 */
	final void createAd() {
		// Ads are centred and wrap their content. Setting isRequestShowAd here lets the first
		// loaded ad show as soon as a loader callback arrives.
		relativeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		isRequestShowAd = true;

		createDalvavelAdAndAdView();
	}

	/**
	 * Refresh the current AdView of this AdDisplay instance
	 */
	public void refreshAd() {
		new RefreshHelper();

		final ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Any active network counts, even one not yet connected. With none, nothing is requested
		// and no retry is scheduled.
		boolean isConnected = activeNetwork != null;

		if(isConnected) {
			if(dalvavelAdRequest.isDebugMode()) ;
			createAd();
		}

	}

	boolean isDestroying = false;

	/**
	 * Destroy the current AdView of this AdDisplay instance
	 */
	public void destroyAd() {
		// Runs on the main looper. isDestroying is set first and never cleared, so later calls do
		// nothing and the timers and callbacks that test it stop acting. This instance cannot show
		// ads again.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(
				new Runnable() {
					public void run() {
						if (!isDestroying && this != null) {
							isDestroying = true;

							destroyWebView(drawerWebView);
							destroyWebView(landingWebView);
							destroyWebView(dalvavelWebView);

							if (landingHtmlDialog != null) {
								landingHtmlDialog.dismiss();
							}

							// A splash screen is closed here only when no banner view is current.
							if (adView == null && dalvavelSplashScreen != null) {
								dalvavelSplashScreen.close();
								dalvavelSplashScreen = null;
							}

							removeAllViews();
							if (getParent() != null && getParent() instanceof ViewGroup) {
								((ViewGroup) getParent()).removeView(AdDisplay.this);
							}

							if (adView != null && adView instanceof AdView) {
								if (dalvavelAd != null && dalvavelAd.isDebugMode()) ;
								ViewParent parent = ((AdView) adView).getParent();
								if (parent != null && parent instanceof ViewGroup) {
									((ViewGroup) parent).removeView(adView);
								}
								((AdView) adView).pause();
								((AdView) adView).destroyDrawingCache();
								((AdView) adView).removeAllViews();
								((AdView) adView).destroy();
							}

							if (tempAdView != null && tempAdView instanceof AdView) {
								if (dalvavelAd != null && dalvavelAd.isDebugMode()) ;
								ViewParent parent = ((AdView) tempAdView).getParent();
								if (parent != null && parent instanceof ViewGroup) {
									((ViewGroup) parent).removeView(tempAdView);
								}
								((AdView) tempAdView).pause();
								((AdView) tempAdView).destroyDrawingCache();
								((AdView) tempAdView).removeAllViews();
								((AdView) tempAdView).destroy();
							}

							tempAdView = null;
							tempDalvavelAd = null;
							adView = null;
							dalvavelAd = null;
						}
					}
				}
		);

	}

	/**
	 * Blanks the web view and detaches it before destroy, which needs it out of the view tree. A
	 * NullPointerException during teardown is swallowed.
	 */
	final void destroyWebView(WebView webView) {
		if (webView != null) {
			try {
				webView.stopLoading();
				webView.clearView();
				webView.clearCache(true);
				webView.clearHistory();
				webView.loadUrl("about:blank");
				webView.freeMemory();

				if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}

				webView.destroy();
			} catch
					(NullPointerException e) {
			}
		}
	}


	/**
	 * Loads the next ad on a new thread. Results land in the temp fields and stay there until
	 * requestShowAd promotes them. Callbacks arrive off the UI thread, so showing goes through
	 * runOnUiThread, which needs the context to be an Activity.
	 */
	final void createDalvavelAdAndAdView() {
		if (dalvavelAdRequest.isDebugMode()) ;
		new Thread(new CreateDalvavelAdAndAdViewRunnable(getContext(), dalvavelAdRequest, forceLandingHtml) {
			@Override
			public void onDalvavelAdCreated(DalvavelAd createdDalvavelAd) {
				super.onDalvavelAdCreated(createdDalvavelAd);
				// Stored even while destroying; only the view callbacks check isDestroying.
				tempDalvavelAd = createdDalvavelAd;
			}

			@Override
			public void onAdViewCreated(View createdAdView) {
				super.onAdViewCreated(createdAdView);
				if(!isDestroying) {
					tempAdView = createdAdView;
					// Marks that a replacement is ready for the show timer and the close button.
					isTempAdViewCreated = true;

					if(AdDisplay.this.dalvavelAdRequest.isDebugMode()) ;
					// If no ad is waiting to be shown, the new one sits in the temp fields until
					// the current one's time is up.
					if (isRequestShowAd) {
						((Activity) AdDisplay.this.getContext()).runOnUiThread(new Runnable() {
							public void run() {
								requestShowAd();
							}
						});
					}
				}
			}

			@Override
			public void onInterstitialAdCreated(InterstitialAd createdInterstitialAd) {
				super.onInterstitialAdCreated(createdInterstitialAd);
				if(!isDestroying) {
					tempInterstitialAd = createdInterstitialAd;
					isTempAdViewCreated = true;

					if(AdDisplay.this.dalvavelAdRequest.isDebugMode()) ;
					if (isRequestShowAd) {
						((Activity) AdDisplay.this.getContext()).runOnUiThread(new Runnable() {
							public void run() {
								requestShowAd();
							}
						});
					}
				}
			}

			@Override
			public void onDalvavelSplashScreenCreated(DalvavelSplashScreen createdDalvavelSplashScreen){
				super.onDalvavelSplashScreenCreated(createdDalvavelSplashScreen);
				if(!isDestroying) {
					// Cleared so requestShowAd takes the splash branch, which it checks only after
					// tempAdView.
					tempAdView = null;
					tempDalvavelSplashScreen = createdDalvavelSplashScreen;
					tempDalvavelSplashScreen.setDalvavelButtonsListener(new DalvavelSplashScreen.DalvavelButtonsListener() {
						@Override
						public void onCloseClick(DalvavelSplashScreen dalvavelSplashScreen) {
							// Reads the current ad, so dalvavelAd must already be set, and close 0
							// ignores the button. The branches follow the show timer: hide when a
							// replacement is ready, fetch again, or wait out the error standby.
							if (dalvavelAd.getClose() != 0) {
								if ((tempAdView != null || tempDalvavelSplashScreen != null) && isTempAdViewCreated) {
									setHideAnimation();
								} else if (isTempAdViewCreated) {
									if (timerForInCaseError != null) {
										timerForInCaseError.cancel();
										timerForInCaseError = null;
									}

									isRequestShowAd = true;
									createDalvavelAdAndAdView();
								} else if (!isTempAdViewCreated) {
									startCountTimeInCaseError();
								}
							}
						}
					});

					isTempAdViewCreated = true;
					if(AdDisplay.this.dalvavelAdRequest.isDebugMode()) ;
					if (isRequestShowAd) {
						((Activity) AdDisplay.this.getContext()).runOnUiThread(new Runnable() {
							public void run() {
								requestShowAd();
							}
						});
					}
				}
			}

			@Override
			public void onDalvavelAdParseError() {
				super.onDalvavelAdParseError();
				// Parse failures and an app in the background both retry after 30 s.
				retryCreateAdLater();

			}

			@Override
			public void onDalvavelAdInBackground() {
				super.onDalvavelAdInBackground();
				retryCreateAdLater();

			}
		}).start();
	}


	/** Asks for a new ad after 30 seconds, unless the view is destroyed by then */
	private void retryCreateAdLater() {
		// A one-shot Timer; cancel inside run ends its thread. The work moves to the UI thread and
		// is skipped once destroyed.
		final Timer retryTimer = new Timer();
		retryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				retryTimer.cancel();
				((Activity) getContext()).runOnUiThread(new Runnable() {
					public void run() {
						if (!isDestroying) {
							createDalvavelAdAndAdView();
						}
					}
				});
			}
		}, 30000);
	}

	/**
	 * Waits the delay, then shows the current ad by its type and starts the show timer. new
	 * Handler() binds to the calling thread's looper, so call this from the UI thread. E.g. delay
	 * 3 posts after 3000 ms.
	 */
	private void startDelayTimer() {
		if(dalvavelAdRequest.isDebugMode()) ;

		int delayTime = dalvavelAd != null && getDelayTime() > 0 ? getDelayTime() : 0;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isDestroying) {
					if (dalvavelAdRequest.isDebugMode()) ;

					if (dalvavelAd != null && dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE
							&& dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE) {
						// Hit reports are sent here for every type except the two splash types.
						Tools.sendHitReportInThread(getContext(), dalvavelAd, dalvavelAdRequest.isDebugMode());
					}

					// Something is shown only if the show time is non-zero, or zero on a splash
					// type.
					if (dalvavelAd != null && (getShowTime() != 0 ||
							getShowTime() == 0 && (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE || dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE))) {

						// Close 0 shows nothing, but the show timer below still runs.
						if (adView != null && dalvavelAd.getClose() != 0) {
							if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_AD_TYPE && adView instanceof AdView && dalvavelAd.getPublisherId() != null) {
								if (dalvavelAd != null && dalvavelAd.isDebugMode()) ;
								adView.setVisibility(VISIBLE);

								Animation anim = new AlphaAnimation(0.0f, 1.0f);
								anim.setDuration(1);
								adView.startAnimation(anim);

								AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
								if (dalvavelAdRequest.isAdMobTestMode()) {
									adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
								}

								AdRequest adRequest = adRequestBuilder.build();
								// An AdView's size can be set only once, so it is set only while
								// still null.
								if (((AdView) adView).getAdSize() == null) {
									((AdView) adView).setAdSize(dalvavelAdRequest.getAdSize().getAdmobSize());
								} else if (dalvavelAd != null && dalvavelAd.isDebugMode()) ;
								((AdView) adView).loadAd(adRequest);

							} else if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_AD_TYPE) {
								if (dalvavelAd != null && dalvavelAd.isDebugMode()) ;
								adView.setVisibility(VISIBLE);
								setListener();
								setStartAnimation();
							} else {
								((Activity) getContext()).runOnUiThread(new Runnable() {
									public void run() {
										createDalvavelAdAndAdView();
									}
								});
							}
						} else if (dalvavelSplashScreen != null && dalvavelAd.getClose() != 0) {
							// Splash screens show only with the app in the foreground. Otherwise
							// this showing is skipped, but the timers still run.
							if (Tools.isAppOnForeground(getContext())) {
								if (dalvavelAd != null && dalvavelAd.isDebugMode()) ;
								dalvavelSplashScreen.show();
							} else if (dalvavelAd != null && dalvavelAd.isDebugMode()) ;
						} else if (interstitialAd != null && dalvavelAd.getClose() != 0) {
							if (Tools.isAppOnForeground(getContext())) {
								if (interstitialAd.isLoaded()) {
									interstitialAd.show();
								} else {
									// If not loaded yet, it is shown once it loads. This replaces
									// any listener already set.
									interstitialAd.setAdListener(new AdListener() {
										@Override
										public void onAdLoaded() {
											interstitialAd.show();
										}
									});
								}
							}
						}
					}

					// Started whether or not anything was shown.
					startShowTimer();

					if (dalvavelAd != null && (getShowTime() != 0 ||
							getShowTime() == 0 && (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE || dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE))) {
						if (dalvavelAd.getClose() != 0){
							// startPreloadNextAdTimer itself decides from the repeat count whether
							// this is the last showing.
							startPreloadNextAdTimer();
						}
					}
				}
			}
		}, delayTime * 1000);
	}


	/**
	 * Preloads only on the last showing; repeat -1 repeats forever and never preloads. The counter
	 * starts at 0, so with repeat 2 this fires on the third showing. Preloading starts 15 s before
	 * the end of the show time, or at 80% of it when that would be 0 or less: show 60 gives 45 s,
	 * show 10 gives 8 s, show 15 gives 12 s.
	 */
	final void startPreloadNextAdTimer(){
		if(dalvavelAd != null && dalvavelAd.getRepeat() != -1 && dalvavelAd.getRepeat() <= adShowCounter) {
			if (dalvavelAdRequest.isDebugMode()) ;

			int preloadNextAdAfterTime = 0;
			if (dalvavelAd != null) {
				preloadNextAdAfterTime = getShowTime() - PRELOAD_AD_VIEW_TIME_IN_SEC > 0 ? getShowTime() - PRELOAD_AD_VIEW_TIME_IN_SEC :
						(int) Math.round(getShowTime() * 0.8);

			}

			Handler preloadNextAfterTimeHandler = new Handler();

			preloadNextAfterTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isDestroying) {
						createDalvavelAdAndAdView();
					}
				}
			}, preloadNextAdAfterTime * 1000);
		}
	}

	/**
	 * Hides the ad after the show time. Not started for a splash type with show time 0, which
	 * stays until closed.
	 */
	final void startShowTimer(){
		if(dalvavelAdRequest.isDebugMode()) ;
		int showTime = dalvavelAd != null && getShowTime() > 0 ? getShowTime() : 0;
		if(showTime != 0 || dalvavelAd == null || (dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE && dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE)){
			Handler hideHandler = new Handler();

			hideHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(!isDestroying) {
						if(dalvavelAdRequest.isDebugMode()) ;

						if ((dalvavelAd != null && getShowTime() != 0)) {

							// Nothing is hidden here when close is 0, for an HTML splash screen,
							// or for a splash screen that blocks closing after user action.
							if (dalvavelAd.getClose() != 0 && !((dalvavelSplashScreen != null && dalvavelSplashScreen.isPreventCloseAfterUserActon() && dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE)
									|| dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE)) {
								// A replacement is ready. AdMob banners vanish at once and go to
								// the interval; other types go through setHideAnimation, which
								// starts the interval when done.
								if ((tempAdView != null || tempDalvavelSplashScreen != null) && isTempAdViewCreated) {

									if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_AD_TYPE && adView != null) {
										adView.setVisibility(GONE);
										Animation anim = new AlphaAnimation(1.0f, 0.0f);
										anim.setDuration(1);
										adView.startAnimation(anim);

										startIntervalTimer();

									} else {
										setHideAnimation();
									}
								} else if (isTempAdViewCreated) {
									isRequestShowAd = true;
									createDalvavelAdAndAdView();
								} else if (!isTempAdViewCreated) {
									// Nothing loaded yet, so the current ad is kept for the error
									// standby time.
									startCountTimeInCaseError();
								}
							}
						}
					}
				}
			}, showTime * 1000);
		}
	}

	/**
	 * After the interval the counter goes up. Repeat -1 shows the same ad forever; up to repeat,
	 * the same ad is placed again. After that, requestShowAd swaps in the preloaded one, or marks
	 * it to be shown once it arrives. E.g. repeat 2: showings at counter 0, 1 and 2, swap when it
	 * reaches 3.
	 */
	final void startIntervalTimer(){
		int intervalTime = dalvavelAd != null && getIntervalTime() > 0 ? getIntervalTime() : 0;

		Handler intervalHandler = new Handler();

		intervalHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!isDestroying) {
					adShowCounter++;
					if(dalvavelAdRequest.isDebugMode()) ;
					if (dalvavelAd != null && dalvavelAd.getRepeat() == -1) {
						placeAd();
					} else if (dalvavelAd != null && dalvavelAd.getRepeat() >= adShowCounter) {
						placeAd();
					} else if (dalvavelAd != null) {
						requestShowAd();
					}
				}
			}
		}, intervalTime * 1000);
	}

	/**
	 * Promotes every temp field, nulls included. Only a previous AdView is torn down; an old
	 * splash screen or interstitial is just overwritten. The old view is removed from this layout,
	 * then from any other parent.
	 */
	private void copyAndClearTempObjects(){
		if(dalvavelAd != null && dalvavelAd.isDebugMode()) ;
		if(adView != null){
			removeView(adView);
			if(adView instanceof AdView){
				if(dalvavelAd != null && dalvavelAd.isDebugMode()) ;
				ViewParent parent = ((View)adView).getParent();
				if(parent != null && parent instanceof ViewGroup) {
					((ViewGroup)parent).removeView(adView);
				}

				((AdView)adView).pause();
				((AdView)adView).destroyDrawingCache();
				((AdView)adView).removeAllViews();
				((AdView)adView).destroy();
			}
			adView = null;
		}

		adView = tempAdView;
		tempAdView = null;


		dalvavelAd = tempDalvavelAd;
		tempDalvavelAd = null;

		dalvavelSplashScreen = tempDalvavelSplashScreen;
		tempDalvavelSplashScreen = null;

		interstitialAd = tempInterstitialAd;
		tempInterstitialAd = null;
	}

	boolean isTempAdViewCreated = false;
	boolean isRequestShowAd = false;

	/**
	 * Checks tempAdView, then the splash screen, then the interstitial. While the error standby
	 * timer runs, a newly arrived ad first cancels it and hides the current one. The interval that
	 * follows calls back here and does the swap.
	 */
	final void requestShowAd(){
		if(dalvavelAdRequest.isDebugMode()) ;

		if(tempAdView != null){
			if(dalvavelAdRequest.isDebugMode()) ;

			if(timerForInCaseError != null){
				timerForInCaseError.cancel();
				timerForInCaseError = null;

				setHideAnimation();
			}else{
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				// A new ad starts its repeat count over.
				adShowCounter = 0;

				copyAndClearTempObjects();

				runJavascriptInWebview();

				// A drawer neither adds the banner here nor calls placeAd; setupDrawerAd and
				// refreshDrawerAd drive it.
				if(adType.equals("DRAWER")){
					setupDrawerAd();
				}else if(adView != null) {
					// Splash types have no banner in this layout.
					if (dalvavelAd != null && dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE &&
							dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE) {
						addView(adView, relativeLayoutParams);
					}
					placeAd();
				}
			}
		}else if(tempDalvavelSplashScreen != null){
			if(dalvavelAdRequest.isDebugMode()) ;

			if(timerForInCaseError != null){
				timerForInCaseError.cancel();
				timerForInCaseError = null;

				setHideAnimation();
			}else{
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				adShowCounter = 0;

				copyAndClearTempObjects();

				runJavascriptInWebview();

				placeAd();
			}
		}else if(tempInterstitialAd != null){
			if(dalvavelAdRequest.isDebugMode()) ;

			if(timerForInCaseError != null){
				timerForInCaseError.cancel();
				timerForInCaseError = null;

				setHideAnimation();
			}else{
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				adShowCounter = 0;

				copyAndClearTempObjects();

				runJavascriptInWebview();

				placeAd();
			}
		}else {
			// Nothing is loaded, so the next loader callback will show it.
			isRequestShowAd = true;
		}
	}

	/**
	 * Keeps the current ad for the standby time, in minutes; -1 turns this off. Needs dalvavelAd
	 * set. E.g. 2 gives 120000 ms. The timer is kept in timerForInCaseError so requestShowAd can
	 * cancel it when an ad arrives.
	 */
	final void startCountTimeInCaseError(){

		if(dalvavelAd.getInCaseErrorStandbyTimeInMin() != DEFAULT_TIME) {
			if(dalvavelAdRequest.isDebugMode()) ;
			isRequestShowAd = true;
			int delayTime = dalvavelAd.getInCaseErrorStandbyTimeInMin();

			final Timer errorTimer = new Timer();
			timerForInCaseError = errorTimer;
			timerForInCaseError.schedule(new TimerTask() {
				@Override
				public void run() {
					errorTimer.cancel();
					((Activity) getContext()).runOnUiThread(new Runnable() {
						public void run() {
							if(dalvavelAdRequest.isDebugMode()) ;
							isRequestShowAd = true;

							timerForInCaseError = null;

							setHideAnimation();
						}
					});
				}
			}, delayTime*60*1000);
		}
	}

	WebView drawerWebView;
	String webViewParams;

	/**
	 * A hit is reported at once. Landing mode 2 shows the landing page itself in the drawer; other
	 * modes add the banner with the click listener.
	 */
	private void setupDrawerAd(){

		Tools.sendHitReportInThread(getContext(), dalvavelAd, dalvavelAdRequest.isDebugMode());

		if(dalvavelAd.getLandingHtml() == 2) {

			try{
				if(drawerWebView == null){
					drawerWebView = new WebView(getContext());
				}
				drawerWebView.setWebViewClient(new WebViewClient() {
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(dalvavelAdRequest.isDebugMode()) ;
						// Links with target=_blank open in an external app; all others stay in
						// this web view.
						if(url.contains("target=_blank")){
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(  Uri.parse(url));
							view.getContext().startActivity(i);
						}else {
							view.loadUrl(url);
						}
						return true;
					}
				});
				drawerWebView.getSettings().setJavaScriptEnabled(true);
				drawerWebView.loadUrl(dalvavelAd.getLandingUrl());

				// The web view is reused, so it is added only when not yet attached.
				if(drawerWebView.getParent() == null) addView(drawerWebView);
			}catch(Exception e){}

		} else {

			addView(adView, relativeLayoutParams);
			setListener();

		}

		// Set only refresh in the right interval; refreshDrawerAd waits for it
		refreshDrawerAd(dalvavelAd, dalvavelAd.getRepeat());
	}

	boolean isFirstClick = true;

	/**
	 * The whole AdDisplay is the click target. Only the first click after each call is reported. A
	 * forced landing mode other than SHOW_DEFAULT overrides the ad's own: 3 opens a splash screen
	 * with a navigation bar, 1 a dialog with a web view, anything else the external viewer.
	 */
	final void setListener(){
		isFirstClick = true;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isFirstClick){
					Tools.sendClickReportInThread(getContext(), dalvavelAd, dalvavelAdRequest.isDebugMode(), webViewParams);
					isFirstClick = false;
				}

				if(dalvavelAdRequest.isDebugMode()) dalvavelAd.getLandingUrl();

				int landingHtmlResult = dalvavelAd.getLandingHtml();
				if(!forceLandingHtml.equals(DalvavelLandingHtml.SHOW_DEFAULT)){
					landingHtmlResult = forceLandingHtml.getValue();
				}
				if(landingHtmlResult == 3){

					DalvavelSplashScreenListener dalvavelSplashScreenListener = new DalvavelSplashScreenListener(){

						@Override
						public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
							dalvavelSplashScreen.show();
						}

						@Override
						public void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError dalvavelError) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								public void run() {
									// If the landing screen fails to load, the next ad is shown
									// instead.
									requestShowAd();
								}
							});
						}
					};
					new DalvavelSplashScreenWithNavigationBar(getContext(), dalvavelAd, dalvavelSplashScreenListener, dalvavelAdRequest.isDebugMode()).loadAd();
				}
				else if(landingHtmlResult == 1) {

					try{
						// The dialog is reused across clicks; its content is rebuilt each time.
						if(landingHtmlDialog == null) {
							landingHtmlDialog = new Dialog(getContext());
							landingHtmlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						}
						FrameLayout contentDialogFrameLayout = new FrameLayout(getContext());

						final RelativeLayout webLayout = new RelativeLayout(getContext());

						final RelativeLayout.LayoutParams closeHtmlDialogLayoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						closeHtmlDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						closeHtmlDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

						final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);

						// PLACE preload image
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						lp.gravity = Gravity.CENTER;

						ImageView imageView = new ImageView(getContext());
						imageView.setId(102);

						if (adView instanceof DalvavelAdView) {
							imageView.setImageBitmap(((DalvavelAdView)adView).getPreloadingBitmap());
						}
						imageView.setLayoutParams(lp);

						final Button closeHtmlDialogButton = new Button(getContext());

						closeHtmlDialogButton.setBackgroundColor(Color.parseColor("#70000000"));
						closeHtmlDialogButton.setTextColor(Color.parseColor("#ffffff"));
						closeHtmlDialogButton.setHeight(50);
						closeHtmlDialogButton.setWidth(50);
						closeHtmlDialogButton.setText("X");

						closeHtmlDialogButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								landingHtmlDialog.cancel();
							}
						});

						// Any earlier landing web view is torn down before a new one is made.
						if(landingWebView != null) {
							destroyWebView(landingWebView);
						}
						landingWebView = new WebView(getContext());
						landingWebView.setId(101);

						landingWebView.getSettings().setJavaScriptEnabled(true);
						landingWebView.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
								// running counts page loads in progress. When it reaches 0, the
								// first child of webLayout is removed, which on the first load is
								// the preload image.
								running--;
								if(running == 0) {
									webLayout.removeView(webLayout.getChildAt(0));
								}
								super.onPageFinished(view, url);
							}

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								// A page start without a preceding shouldOverrideUrlLoading still
								// counts as one load.
								running = Math.max(running, 1);
								super.onPageStarted(view, url, favicon);
							}

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								running++;
								if (url.contains("target=_blank")) {
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									view.getContext().startActivity(i);
								} else {
									view.loadUrl(url);
								}
								return true;
							}
						});

						landingWebView.loadUrl(dalvavelAd.getLandingUrl());


						// The order sets the stacking: image at the back, web view over it, close
						// button on top.
						webLayout.addView(imageView, 0);
						if(landingWebView.getParent() != null && landingWebView.getParent() instanceof ViewGroup) {
							((ViewGroup)landingWebView.getParent()).removeView(landingWebView);
						}
						webLayout.addView(landingWebView, 1);

						webLayout.addView(closeHtmlDialogButton, 2, closeHtmlDialogLayoutParams);

						contentDialogFrameLayout.addView(webLayout, relativeParams);

						landingHtmlDialog.setContentView(contentDialogFrameLayout);
						landingHtmlDialog.show();

						imageView.setVisibility(View.VISIBLE);

					}catch(Exception e){}
				}else{
					String url = dalvavelAd.getLandingUrl();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				}
			}
		});
	}

	Dialog landingHtmlDialog;
	WebView landingWebView;
	int running = 0;

	/**
	 * Splash screens show only in the foreground. Banners fade or slide in over 3 s, and unknown
	 * types fade. Translate starts two heights below: a 50 px banner starts 100 px down.
	 */
	final void setStartAnimation(){
		if(adView == null && dalvavelSplashScreen != null){
			if(Tools.isAppOnForeground(getContext())) dalvavelSplashScreen.show();
		}else{
			if(adView != null){
				if(animationType.equals("defaultAnimation")|| animationType.equals("alpha")) {
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(3000);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					adView.startAnimation(anim);
				} else if(animationType.equals("translate")){
					Animation anim = new TranslateAnimation(0, 0
							, adView.getHeight()*2, 0);
					anim.setDuration(3000);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					adView.startAnimation(anim);
				} else {
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setDuration(3000);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					adView.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * Every branch ends by starting the interval timer: 500 ms after closing a splash or dropping
	 * an interstitial, or after the 3 s banner animation. With none of the three set, nothing is
	 * scheduled and the cycle stops.
	 */
	final void setHideAnimation(){
		if(adView == null && dalvavelSplashScreen != null){

			dalvavelSplashScreen.close();
			dalvavelSplashScreen = null;

			Handler animHandler = new Handler();
			animHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startIntervalTimer();
				}
			}, 500);

		}else if(adView == null && interstitialAd != null){

			// The interstitial is only released, not closed.
			interstitialAd = null;

			Handler animHandler = new Handler();
			animHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startIntervalTimer();
				}
			}, 500);

		}else if(adView != null){

			Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation current_animation) {
					if(dalvavelAd != null && dalvavelAd.isDebugMode()) ;

					// Posted to the main looper so the view and the interval Handler are touched
					// on the UI thread.
					Handler hideHandler = new Handler(Looper.getMainLooper());
					hideHandler.post(
							new Runnable() {
								public void run() {
									// The banner stays in place, hidden, so that placeAd can show it again
									if (adView != null) {
										adView.setVisibility(GONE);
									}
									startIntervalTimer();
								}
							}
					);
				}
			};

			if(animationType.equals("defaultAnimation")|| animationType.equals("alpha")) {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setAnimationListener(hideAnimationListener);
				anim.setDuration(3000);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(anim);
			} else if(animationType.equals("translate")){
				// Slides down by twice the banner height.
				Animation anim = new TranslateAnimation(0, 0,
						0, adView.getHeight()*2);
				anim.setAnimationListener(hideAnimationListener);
				anim.setDuration(3000);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(anim);
			} else {
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setAnimationListener(hideAnimationListener);
				anim.setDuration(3000);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(anim);
			}
		}
	}

	/**
	 * Each step waits one full cycle of interval plus show plus delay seconds, counting
	 * nrOfRepeats down, then reloads. E.g. 10 + 30 + 5 = 45 s; with repeats 2, createAd runs after
	 * three steps, 135 s. With repeat -1 it stops after one step without reloading.
	 */
	final void refreshDrawerAd(final DalvavelAd currentDalvavelAd, final int nrOfRepeats){
		Handler updateDrawerHandler = new Handler();

		updateDrawerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!isDestroying) {
					if (nrOfRepeats != -1) {
						if (nrOfRepeats > 0) {
							refreshDrawerAd(currentDalvavelAd, nrOfRepeats - 1);
						} else {
							createAd();
						}
					}
				}
			}
		}, (getIntervalTime() + getShowTime() + getDelayTime()) * 1000);
	}

	/**
	 * Hidden first so the delay passes with the banner gone; startDelayTimer shows it.
	 */
	final void placeAd(){
		if(adView != null) adView.setVisibility(GONE);
		startDelayTimer();
	}

	/**
	 * Allow the user to set a different type for animation
	 * the supported values are defaultAnimation, alpha and translate. Any other value uses the alpha animation
	 * @param animationType the animation type as String
	 */
	public void setAnimationType(String animationType){
		// Not checked; used by the next start or hide animation.
		this.animationType = animationType;
	}

	/**
	 * Allow the user to set a different type of this {@link DalvavelAd}
	 * the expected values are BANNER, DRAWER and SLIDER
	 * @param adType the adType as String
	 */
	public void setAdType(String adType){
		// Unlike the XML attribute, this is not checked; it is read when the next ad is shown.
		this.adType = adType;
	}

	/**
	 * The web view is reused and never added to the layout. The interface name HTMLOUT must match
	 * the script DalvavelWebViewClient runs after each page.
	 */
	private void runJavascriptInWebview(){
		if(dalvavelWebView == null){
			dalvavelWebView = new WebView(getContext());
		}
		dalvavelWebView.addJavascriptInterface(new DalvavelJavaScriptInterface(this), "HTMLOUT");
		dalvavelWebView.getSettings().setJavaScriptEnabled(true);
		dalvavelWebView.setWebViewClient(new DalvavelWebViewClient(this));
		if(dalvavelAd != null && !isDestroying) {
			dalvavelWebView.loadDataWithBaseURL(null, dalvavelAd.getJavascriptSource(), "text/html", "utf-8", null);
		}
	}
}
