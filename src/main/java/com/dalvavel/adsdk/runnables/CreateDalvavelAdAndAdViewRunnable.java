package com.dalvavel.adsdk.runnables;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.Tools;
import com.dalvavel.adsdk.DalvavelAd;
import com.dalvavel.adsdk.DalvavelAdRequest;
import com.dalvavel.adsdk.DalvavelAdView;
import com.dalvavel.adsdk.DalvavelLandingHtml;
import com.dalvavel.adsdk.splashscreen.DalvavelError;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreen;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenListener;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenWithNavigationBar;

/**
 * Runs on a background thread: it parses a DalvavelAd and builds the view that matches its ad
 * type. Other view work and the view callbacks are posted to the main looper, so those callbacks
 * arrive on the main thread.
 */
public class CreateDalvavelAdAndAdViewRunnable implements Runnable {
	
	private static final String TAG = "Dalvavel - Create Thread";
	
	//-------------------------------------------------------------------------
	// POLA
	//-------------------------------------------------------------------------
	
	// Wewnetrzne
	Context context;
	DalvavelAdRequest dalvavelAdRequest;
	DalvavelAd dalvavelAd;
	View adView;
	DalvavelLandingHtml forceLandingHtml;
	
	//-------------------------------------------------------------------------
	// KONSTRUKTOR
	//-------------------------------------------------------------------------
	/**
	 * Tworzy AdView i Ad.
	 */
	public CreateDalvavelAdAndAdViewRunnable(Context context, DalvavelAdRequest dalvavelAdRequest, DalvavelLandingHtml forceLandingHtml) {
		this.context = context;
		this.dalvavelAdRequest = dalvavelAdRequest;
		this.forceLandingHtml = forceLandingHtml;
	}
	
	//-------------------------------------------------------------------------
	// CALLBACK-I
	//-------------------------------------------------------------------------
	/**
	 * Wywolywane, po utworzeniu objektu DalvavelAd
	 */
	public void onDalvavelAdCreated(DalvavelAd dalvavelAd) {
	}
	
	/**
	 * Wywolywane, po utworzeniu objektu AdView
	 */
	public void onAdViewCreated(View adView) {
		dalvavelAdRequest.isDebugMode();
	}
	
	/**
	 * Wywolywane, po utworzeniu objektu Interstitial
	 */
	public void onInterstitialAdCreated(InterstitialAd interstitialAd) {
		dalvavelAdRequest.isDebugMode();
	}
	
	/**
	 * Wywolywane, po utworzeniu objektu DalvavelSplashScreen
	 */
	public void onDalvavelSplashScreenCreated(DalvavelSplashScreen dalvavelSplashScreen) {
		dalvavelAdRequest.isDebugMode();
	}
	
	/**
	 * Wywolywane, gdy wystapi jakis blad w trakcie tworzenia dalvavel
	 */
	public void onDalvavelAdParseError() {
	}
	
	/**
	 * Wywolywane, gdy appka jest w tle
	 */
	public void onDalvavelAdInBackground() {
		dalvavelAdRequest.isDebugMode();
	}
	
	//-------------------------------------------------------------------------
	// RUN
	//-------------------------------------------------------------------------
	@Override
	public void run() {
		// Sprawdzamy czy aplikacja jest w trybie backgroundu
		if( !Tools.isAppOnForeground(context) ) {
			onDalvavelAdInBackground();
			return;
		}
		
		dalvavelAd = new DalvavelAd(context, dalvavelAdRequest);
		
		// A parse failure skips every type branch and ends in onDalvavelAdParseError.
		if(dalvavelAd.isParseCompletedSuccessfully) {
			onDalvavelAdCreated(dalvavelAd);
			
			// An ad type that matches none of these branches gets no further callback after
			// onDalvavelAdCreated.
			if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_AD_TYPE) {
				dalvavelAdRequest.isDebugMode();
				// The view downloads its bitmaps while it is built, so it is built on this thread;
				// onAdViewCreated is then called through the main looper.
				adView = new DalvavelAdView(context, 
						dalvavelAd.getPortraitUrl(), 
						dalvavelAd.getLandscapeUrl(), 
						dalvavelAd.getPrelandinglandscapeUrl(), 
						dalvavelAd.getPrelandingportraitUrl(),
						dalvavelAd.getLandingHtml(),
						dalvavelAd.isDebugMode());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onAdViewCreated(adView);
					}
				});
			} else if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE || dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE) {
				dalvavelAdRequest.isDebugMode();
				// The splash screen is built on the main thread. onDalvavelSplashScreenCreated
				// fires only after onLoadRequestComplete, and a load error calls
				// onDalvavelAdParseError.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DalvavelSplashScreenListener vsl = new DalvavelSplashScreenListener() {
							@Override
							public void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError dalvavelError) {
								onDalvavelAdParseError();
							}
							
							@Override
							public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
								onDalvavelSplashScreenCreated(dalvavelSplashScreen);
							}
						};

						// Co zostanie uzyte: DalvavelSplashScreen czy DalvavelSplashScreenWithNavigationBar
						// (landingHtml == 3 oznacza przegladarke wewnatrz aplikacji)
						if(
								(!forceLandingHtml.equals(DalvavelLandingHtml.SHOW_DEFAULT) && forceLandingHtml.equals(DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER)) 
								||
								(forceLandingHtml.equals(DalvavelLandingHtml.SHOW_DEFAULT) && dalvavelAd.getLandingHtml() == 3)
								) {
							DalvavelSplashScreenWithNavigationBar dalvavelSplashScreenWithNavigationBar = new DalvavelSplashScreenWithNavigationBar(context, dalvavelAd, vsl, dalvavelAdRequest.isDebugMode());
							dalvavelSplashScreenWithNavigationBar.loadAd();
						} else {
							DalvavelSplashScreen dalvavelSplashScreen = new DalvavelSplashScreen(context, dalvavelAd, vsl, dalvavelAdRequest.isDebugMode());
							dalvavelSplashScreen.loadAd();
						}
					}
				});
			} else if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_AD_TYPE) {
				dalvavelAdRequest.isDebugMode();
				// AdView tworzymy na watku glownym
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The cast requires context to be an Activity for AdMob banners. A plain
						// Context throws ClassCastException on the main thread.
						adView = new AdView((Activity)context);
						((AdView)adView).setAdSize(dalvavelAdRequest.getAdSize().getAdmobSize());
						((AdView)adView).setAdUnitId(dalvavelAd.getPublisherId());
						onAdViewCreated(adView);
					}
				});
			} else if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_INTERSTITIAL_TYPE) {
				dalvavelAdRequest.isDebugMode();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						InterstitialAd interstitialAd;
						interstitialAd = new InterstitialAd(context);
						interstitialAd.setAdUnitId(dalvavelAd.getPublisherId());

				        AdRequest.Builder builder = new AdRequest.Builder();
					    // In test mode only the emulator is registered as a test device.
					    if (dalvavelAdRequest.isAdMobTestMode()) {
					        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
					    }
					    interstitialAd.loadAd(builder.build());
						// The callback fires right after loadAd is started, before the
						// interstitial has finished loading.
						onInterstitialAdCreated(interstitialAd);
					}
				});
			}
		} else {
			onDalvavelAdParseError();
		}
	}
	
}
