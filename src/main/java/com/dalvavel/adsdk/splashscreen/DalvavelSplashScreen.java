/*
 * Shows a full-screen ad in a Dialog: either a WebView that loads a landing URL or an HTML body,
 * or a Google AdMob interstitial when the parsed ad asks for one. requestAd() builds a DalvavelAd
 * on a worker thread and, if parsing succeeds, calls loadAd(), which on the main thread either
 * starts the interstitial or loads the WebView, whose client then reports completion or error to
 * the listener. show() displays a loaded ad and may schedule an automatic close, and close()
 * dismisses both dialogs and destroys the WebView. The flags isRequestingAdNow, isLoaded,
 * isLoadFailed, isDestroyed and isClosing are shared across these callbacks and threads, and they
 * decide which reports and actions still happen.
 */
package com.dalvavel.adsdk.splashscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.Assets;
import com.dalvavel.adsdk.SetAdSize;
import com.dalvavel.adsdk.Tools;
import com.dalvavel.adsdk.DalvavelAd;
import com.dalvavel.adsdk.DalvavelAdRequest;

import java.lang.ref.WeakReference;
import java.util.Date;

public class DalvavelSplashScreen {

	/**
	 * True from the moment requestAd() passes its checks until the load ends: in onPageFinished,
	 * onVisualCreateError, either AdMob callback, or a failed parse. While true, further
	 * requestAd() calls return at once.
	 */
	boolean isRequestingAdNow = false;
	/**
	 * Set on the first offline requestAd() call, so NO_INTERNET_CONNECTION is reported only once
	 * for a run of offline calls. It is reset when a request gets past the online check.
	 */
	private boolean isRequestInQueueAfterError = false;

	/**
	 * Set only by the WebView's first onPageFinished. show() needs it for the WebView path; the
	 * AdMob path never sets it.
	 */
	boolean isLoaded = false;
	/**
	 * Set by onReceivedError so that a later onPageFinished for the same load does not report
	 * success; loadAd() clears it.
	 */
	boolean isLoadFailed = false;
	/**
	 * Set by destroyWebView(); the touch-polling runnables check it and stop injecting script once
	 * the WebView is gone.
	 */
	boolean isDestroyed = false;

	/**
	 * Never reset, so close() runs its teardown at most once per instance.
	 */
	private boolean isClosing = false;

	Dialog dialog;
	/**
	 * Hosts the view that the page hands over in onShowCustomView, for example a full-screen HTML5
	 * video. It stays GONE otherwise.
	 */
	protected FrameLayout fullscreenView;
	WebChromeClient.CustomViewCallback mCustomViewCallback;
	protected RelativeLayout mainLayout;
	protected WebView webView;
	protected ImageButton closeButton;
	protected Context context;
	/**
	 * A dimmed overlay with a spinner, shown while a link opens inside the ad and dismissed at 90%
	 * progress or on error.
	 */
	Dialog progressDialog;
	DalvavelAd dalvavelAd;
	DalvavelSplashScreenListener listener;
	DalvavelAdRequest dalvavelAdRequest;
	boolean debugMode;
	InterstitialAd interstitialAd;
	/**
	 * Becomes true once the user opens an in-ad link or full-screen video, and is never cleared.
	 * The auto-close timer from show() then leaves the ad open.
	 */
	boolean preventCloseAfterUserActon = false;

	protected static final String TAG = "Dalvavel Splash Screen";
	/**
	 * Passed to startActivityForResult when a link is opened outside the ad.
	 */
	protected static final int REQUEST_CODE_FOR_BROWSER = 1111;

	/**
	 * Any value other than DEFAULT_TIME overrides the ad's own show time in getShowTime().
	 */
	private int forceShowTime = -1;

	/**
	 * Sentinel meaning "no forced time"; getShowTime() also returns it when there is no ad, and
	 * show() then schedules no auto-close.
	 */
	public static final int DEFAULT_TIME = -1;

	/**
	 * Delay in milliseconds used by the retry postDelayed calls and printed in the debug text;
	 * 1000 ms shows as 1000 / 1000 = 1 second.
	 */
	int inCaseErrorNextLoadTime = 1000;

	/**
	 * Builds every view at once from the constructors: the transparent full-screen ad dialog, the
	 * WebView under a close button, an overlay for custom views, and the separate progress dialog.
	 * It needs context to be set first.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void createAd() {
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// A ColorDrawable of 0 is fully transparent, so only the WebView's own tinted background
		// shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Because the dialog is not cancelable, back does not dismiss it on its own; the key
		// listener below decides what back does.
		dialog.setCancelable(false);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Only the key-up is handled, so one press acts once rather than for both down and
				// up. Back first collapses a visible full-screen video and tells the page through
				// the callback; otherwise it closes the ad.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if ((fullscreenView != null) && (fullscreenView.getVisibility() == View.VISIBLE) && (mCustomViewCallback != null)) {
						fullscreenView.removeAllViews();
						fullscreenView.setVisibility(View.GONE);
						mCustomViewCallback.onCustomViewHidden();
					} else {
						if ((webView != null) && (webView.canGoBack())) {											
							close();
						} else {
							// If the web view cannot go back then we close the
							// ad.
							close();
						}
						
					}
				}

				// The event is left unconsumed, but the non-cancelable dialog ignores back by
				// itself, so the only effect is what the listener did above.
				return false;
			}
		});

		mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.TRANSPARENT);

		closeButton = new ImageButton(context);
		setBackgroundToImageButton(closeButton, Assets.closeButtonDrawable());
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		// Built with the default cancelable setting, so back while the spinner is up cancels it
		// and triggers the listener below.
		progressDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ProgressBar progressBar = new ProgressBar(context);
		RelativeLayout relativeProgress = new RelativeLayout(context);
		relativeProgress.setBackgroundColor(0xaa000000);
		RelativeLayout.LayoutParams relativeProgressLayoutParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		relativeProgressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeProgress.addView(progressBar, relativeProgressLayoutParams);
		RelativeLayout.LayoutParams relativeProgressMainLayoutParams = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		progressDialog.setContentView(relativeProgress, relativeProgressMainLayoutParams);
		// Forwards the cancel to the ad dialog as a synthetic back key-up, which
		// Dialog.dispatchKeyEvent passes to the key listener above. Back during an in-ad page load
		// therefore also collapses video or closes the ad.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (DalvavelSplashScreen.this.dialog != null) {
					DalvavelSplashScreen.this.dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
				}
			}
		});

		webView = createWebView();

		// Starts GONE; onShowCustomView makes it visible and onHideCustomView, back or close()
		// hide it again.
		fullscreenView = new FrameLayout(context);
		fullscreenView.setBackgroundColor(Color.BLACK);
		fullscreenView.setVisibility(View.GONE);

		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Views are added as WebView, close button, then fullscreenView. In a RelativeLayout later
		// children draw on top, so a visible custom view covers the close button.
		mainLayout.addView(webView, webViewLayoutParams);

		// A square button of Tools.pxToDp(context, 30) on each side, pinned to the top-right
		// corner.
		RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(Tools.pxToDp(context, 30), Tools.pxToDp(context, 30));
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mainLayout.addView(closeButton, closeButtonLayoutParams);

		android.widget.FrameLayout.LayoutParams fullscreenViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mainLayout.addView(fullscreenView, fullscreenViewLayoutParams);

		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		dialog.setContentView(mainLayout, mainLayoutParams);

		int requestedWidthValue = Tools.getScreenWidth(context);
		int requestedHeightValue = Tools.getScreenHeight(context);

		int widthPxNew = requestedWidthValue;
		int heightPxNew = requestedHeightValue;

		// Measures and lays out the content at full screen size before the dialog is shown, so
		// the WebView already has its size while the page loads. The decor view itself is left
		// alone: laying it out before it has a window crashes on newer Android versions.
		mainLayout.measure(View.MeasureSpec.makeMeasureSpec(widthPxNew, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightPxNew, View.MeasureSpec.EXACTLY));
		mainLayout.layout(0, 0, widthPxNew, heightPxNew);
		dialog.getWindow().getDecorView().invalidate();
		dialog.getWindow().getDecorView().requestLayout();
	}

	/**
	 * Creates the ad WebView with JavaScript and DOM storage on and zoom off. It also adds a
	 * JavaScript bridge plus a touch listener that together let the page close the ad by hiding
	 * its own element.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView() {
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Exposed to page script as window.dalvavelSDK. Bridge methods run on a WebView background
		// thread, so close() is posted to the main looper, because it touches dialogs and views.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void get(final String state) {
			    if (state.equals("none")) {
			        new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {	
							close();
						}
					});
			    }
			}
		}, "dalvavelSDK");
		webView.setWebViewClient(createWebViewClient());
		webView.setWebChromeClient(createWebChromeClient());
		webView.setBackgroundColor(Color.parseColor("#BB000000"));
		// On each finger lift, starts a check 100 ms later that repeats every 100 ms while less
		// than 1000 ms have passed since the lift, so about ten checks. Each check calls get()
		// with the display style of the element whose id is 'adrad' plus the ad hash; a value of
		// "none" closes the ad.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					final long time = new Date().getTime();
					final Handler handler = new Handler();
					// Polls the ad element's display style for one second; the page hides it to request closing
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {	
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {	
									// Stops once destroyWebView() has run or if the view is not a
									// WebView; with no hash there is no element id to query, so
									// polling ends.
									if (!isDestroyed && view != null && view instanceof WebView) {
										if (dalvavelAd.getHash() != null) {
											((WebView) view).loadUrl("javascript:window.dalvavelSDK.get(document.getElementById('adrad"+ dalvavelAd.getHash() +"').style.display);");
											if (new Date().getTime() - time < 1000) {
												handler.postDelayed(this, 100);
											}
										}
									}
								}
							});
						}
					}, 100);
				}
				// Returning false lets the WebView still handle the touch normally, such as
				// following a tapped link.
				return false;
			}
		});
		return webView;
	}

	/**
	 * Sends every navigation to the overridable shouldOverrideUrlLoading() of the outer class, and
	 * turns page events into listener reports.
	 */
	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (debugMode) {
					String iLoveU = "Should override url: " + url;
				}

				return DalvavelSplashScreen.this.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Only the first page of each load completes the request, and not after its error;
				// pages opened inside the shown ad report nothing.
				if (!isLoaded && !isLoadFailed) {
					isLoaded = true;
					isRequestingAdNow = false;

					listener.onLoadRequestComplete(DalvavelSplashScreen.this);
				}

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Marks this load as failed before anything else, so the onPageFinished that may
				// still follow does not report success. The spinner is dismissed only while the
				// Activity is alive and not finishing.
				isLoadFailed = true;
				if ((progressDialog != null) && progressDialog.isShowing()) {
					if (context instanceof Activity) {
						WeakReference<Activity> ref = new WeakReference<Activity>((Activity) context);
						if ((ref.get() != null) && !ref.get().isFinishing()) {
							progressDialog.dismiss();
						}
					}
				}

				onVisualCreateError();

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
	}

	/**
	 * Dismisses the spinner near the end of each page load, and moves page-requested full-screen
	 * views into fullscreenView while adjusting the host Activity's window.
	 */
	protected WebChromeClient createWebChromeClient() {
		return new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// From 90% progress on, the page counts as loaded enough to drop the spinner.
				if (newProgress > 89) {
					if ((progressDialog != null) && progressDialog.isShowing()) {
						if (context instanceof Activity) {
							WeakReference<Activity> ref = new WeakReference<Activity>((Activity) context);
							if ((ref.get() != null) && !ref.get().isFinishing()) {
								progressDialog.dismiss();
							}
						}
					}
				}

				// Each progress update also goes to the subclass hook, after the spinner check.
				DalvavelSplashScreen.this.onProgressChanged(view, newProgress);

				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Opening full-screen video counts as user interaction, so the auto-close timer
				// will not close the ad during playback.
				preventCloseAfterUserActon = true;

				mCustomViewCallback = callback;
				fullscreenView.addView(view);
				fullscreenView.setVisibility(View.VISIBLE);

				// Keeps the screen on and dims the system bars on the host Activity's window while
				// the video is full screen; onHideCustomView reverses both.
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					android.view.WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
					attrs.flags |= android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					activity.getWindow().setAttributes(attrs);

					if (android.os.Build.VERSION.SDK_INT >= 14) {
						activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				}

				// After the view is moved, playback is restarted: a focused VideoView is resumed,
				// otherwise the first video element of the page is told to play by script.
				if (view instanceof FrameLayout) {
					FrameLayout frameLayout = (FrameLayout) view;
					View focusedChild = frameLayout.getFocusedChild();

					if (focusedChild instanceof VideoView) {
						((VideoView) focusedChild).resume();
					} else {
						String script = "javascript:";
						script += "_ytrp_html5_video = document.getElementsByTagName('video')[0];";
						script += "if (_ytrp_html5_video !== undefined) {";
						script += "_ytrp_html5_video.play();";
						script += "}";

						webView.loadUrl(script);
					}
				}
			}

			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
				onShowCustomView(view, callback);
			}

			@Override
			public void onHideCustomView() {
				fullscreenView.setVisibility(View.GONE);
				fullscreenView.removeAllViews();
				// Needs the callback saved by onShowCustomView; the page is told the full-screen
				// view has been dismissed.
				mCustomViewCallback.onCustomViewHidden();

				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					android.view.WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					activity.getWindow().setAttributes(attrs);

					if (android.os.Build.VERSION.SDK_INT >= 14) {
						activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}
			}

			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
		};
	}

	/**
	 * Called on every progress update, after the spinner handling, for subclasses to override.
	 */
	protected void onProgressChanged(WebView view, int newProgress) {
		// nothing here
	}

	/**
	 * Wraps an ad that has already been parsed. dalvavelAdRequest stays null, so requestAd() and
	 * the AdMob path of loadAd() must not be used with this constructor.
	 */
	public DalvavelSplashScreen(Context context, DalvavelAd dalvavelAd, DalvavelSplashScreenListener listener, boolean debugMode) {
		this.context = context;
		this.listener = listener;
		this.debugMode = debugMode;
		this.dalvavelAd = dalvavelAd;
		createAd();
	}

	/**
	 * Wraps the request string in a DalvavelAdRequest with a 0 by 0 size. dalvavelAd stays null
	 * until requestAd() builds it, so requestAd() must come before loadAd() or show().
	 */
	public DalvavelSplashScreen(Context context, String dalvavelAdRequest, DalvavelSplashScreenListener listener, boolean showProgressDialog, boolean useAppGeneratedRequestId, boolean debugMode) {
		this.context = context;
		this.listener = listener;

		this.dalvavelAdRequest = new DalvavelAdRequest(dalvavelAdRequest, new SetAdSize(0, 0), showProgressDialog, useAppGeneratedRequestId, debugMode, false);

		this.debugMode = debugMode;
		createAd();
	}

	/**
	 * This method creates a request for loading an ad. It parse response from
	 * server and do some check to see if everything is ok.
	 */
	public final void requestAd() {
		// While offline, the listener hears NO_INTERNET_CONNECTION only on the first such call;
		// later offline calls return silently until a call gets through online.
		if (!Tools.isDeviceOnline(context)) {
			if (!isRequestInQueueAfterError) {
				isRequestInQueueAfterError = true;

				listener.onLoadRequestError(this, DalvavelError.NO_INTERNET_CONNECTION);

				if ((dalvavelAd != null) && dalvavelAd.isDebugMode()) {
					String iLoveU = "Error: " + DalvavelError.NO_INTERNET_CONNECTION + ". Scheduling re-download after " + (inCaseErrorNextLoadTime / 1000) + " seconds.";
				}

				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, inCaseErrorNextLoadTime);

				return;
			}

			return;
		}

		if (isRequestingAdNow) {
			return;
		}

		isRequestInQueueAfterError = false;
		isRequestingAdNow = true;

		// The DalvavelAd is built on a worker thread, so listener reports from here are posted to
		// the main looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean loadAdStarted = false;
				dalvavelAd = new DalvavelAd(context, dalvavelAdRequest);

				// On success, isRequestingAdNow stays true; it is cleared later by the page or
				// AdMob callbacks, or by onVisualCreateError.
				if ((dalvavelAd != null) && dalvavelAd.isParseCompletedSuccessfully && (webView != null)) {
					loadAd();
					loadAdStarted = true;
				} else {
					// An empty or null server answer is reported as SERVER_ANSWER_IS_INCORRECT;
					// any other parse failure is reported as RECEIVED_DATA_IS_INCORRECT.
					if ((dalvavelAd != null) && dalvavelAd.isJsonEqualsNullOrEmpty) {
						isLoaded = false;

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.SERVER_ANSWER_IS_INCORRECT);
							}
						});

						if ((dalvavelAd != null) && dalvavelAd.isDebugMode()) {
							String iLoveU = "Error: " + DalvavelError.SERVER_ANSWER_IS_INCORRECT + ". Scheduling re-download after " + (inCaseErrorNextLoadTime / 1000) + " seconds.";
						}
					} else {
						isLoaded = false;

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.RECEIVED_DATA_IS_INCORRECT);
							}
						});

						if ((dalvavelAd != null) && dalvavelAd.isDebugMode()) {
							String iLoveU = "Error: " + DalvavelError.RECEIVED_DATA_IS_INCORRECT + ". Scheduling re-download after " + (inCaseErrorNextLoadTime / 1000) + " seconds.";
						}
					}
				}

				// Reached on both failure paths, since isLoaded was just cleared and no load
				// started. Clearing the flag lets the next requestAd() run.
				if (!isLoaded && !loadAdStarted) {
					isRequestingAdNow = false;

					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
						}
					}, inCaseErrorNextLoadTime);
				}
			}
		}).start();
	}

	/**
	 * Requires dalvavelAd to be set, either by the first constructor or by requestAd(). The AdMob
	 * branch also requires dalvavelAdRequest, which only the second constructor sets.
	 */
	public final void loadAd() {
		// Unlike requestAd(), this reports on whatever thread called loadAd(); requestAd() calls
		// it from its worker thread.
		if (!Tools.isDeviceOnline(context)) {
			listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.NO_INTERNET_CONNECTION);

			if ((dalvavelAd != null) && dalvavelAd.isDebugMode()) {
				String iLoveU = "Error: " + DalvavelError.NO_INTERNET_CONNECTION + ". Scheduling re-download after " + (inCaseErrorNextLoadTime / 1000) + " seconds.";
			}

			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, inCaseErrorNextLoadTime);

			return;
		}

		// All loading runs on the main thread, because it creates or drives views and the
		// interstitial.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// For the AdMob type, the ad's publisher id is used as the ad unit id, and test
				// mode registers the emulator as a test device.
				if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_INTERSTITIAL_TYPE) {
					interstitialAd = new InterstitialAd(context);
					interstitialAd.setAdUnitId(dalvavelAd.getPublisherId());

					AdRequest.Builder builder = new AdRequest.Builder();
					if (dalvavelAdRequest.isAdMobTestMode()) {
						builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
					}

					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							super.onAdLoaded();

							// Completion is reported only while the app is in the foreground; the
							// request ends either way, so requestAd() can be called again.
							isRequestingAdNow = false;
							if (interstitialAd.isLoaded()) {
								if (Tools.isAppOnForeground(context)) {
									listener.onLoadRequestComplete(DalvavelSplashScreen.this);
								}
							}
						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);

							if ((dalvavelAd != null) && dalvavelAd.isDebugMode()) {
								String iLoveU = "Ad filed to load: " + errorCode;
							}

							// Any AdMob failure code is reported to the listener as
							// ERROR_CREATING_VISUAL_AD.
							listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.ERROR_CREATING_VISUAL_AD);

							isRequestingAdNow = false;
						}
					});
					AdRequest adRequest = builder.build();
					interstitialAd.loadAd(adRequest);
				} else {
					// The ad itself decides whether the close button is shown; it is hidden only
					// when that flag is off.
					if ((dalvavelAd != null) && !dalvavelAd.isShowCloseButton()) {
						if (closeButton != null) {
							closeButton.setVisibility(View.GONE);
						}
					}

					if (webView != null) {
						// A new load completes the request again, once
						isLoaded = false;
						isLoadFailed = false;
						// A tapped banner opens its landing URL here too
						if ((dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE || dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_AD_TYPE) && (dalvavelAd.getLandingUrl() != null)) {
							webView.loadUrl(dalvavelAd.getLandingUrl());
						} else if ((dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_HTML_SPLASHSCREEN_TYPE) && (dalvavelAd.getBodyHtml() != null)) {
							webView.loadData(dalvavelAd.getBodyHtml(), "text/html", "UTF-8");
						} else {
							onVisualCreateError();
						}
					} else {
						onVisualCreateError();
					}
				}
			}
		});
	}

	/**
	 * Reports ERROR_CREATING_VISUAL_AD and ends the current request so requestAd() can run again.
	 * It reads isRequestingAdNow before clearing it to learn whether a request was in progress.
	 */
	final void onVisualCreateError() {
		boolean needToMakeNewRequest = isRequestingAdNow;

		isLoaded = false;
		isRequestingAdNow = false;

		listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.ERROR_CREATING_VISUAL_AD);

		if ((dalvavelAd != null) && dalvavelAd.isDebugMode()) {
			String iLoveU = "Error: " + DalvavelError.ERROR_CREATING_VISUAL_AD + ". Scheduling re-download after " + (inCaseErrorNextLoadTime / 1000) + " seconds.";
		}

		if (needToMakeNewRequest) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, inCaseErrorNextLoadTime);
		}
	}

	/**
	 * Decides where a link clicked in the ad opens. When getLandingHtml() is 0, the ad closes and
	 * the URL goes to an external ACTION_VIEW activity; returning true keeps the WebView from
	 * loading it. Otherwise the WebView loads the link itself behind the spinner, and this counts
	 * as user interaction.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		if (dalvavelAd.getLandingHtml() == 0) {
			close();

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			((Activity) context).startActivityForResult(intent, REQUEST_CODE_FOR_BROWSER);
			result = true;
		} else {
			preventCloseAfterUserActon = true;

			if ((progressDialog != null) && !progressDialog.isShowing()) {
				if (context instanceof Activity) {
					WeakReference<Activity> ref = new WeakReference<Activity>((Activity) context);
					if ((ref.get() != null) && !ref.get().isFinishing()) {

						progressDialog.show();

					}
				}
			}
		}
		return result;
	}

	/**
	 * Read by the auto-close timer scheduled in show().
	 */
	public final boolean isPreventCloseAfterUserActon() {
		return preventCloseAfterUserActon;
	}

	/**
	 * A forced time wins, then the ad's own value, then DEFAULT_TIME. For example, with no forced
	 * time and an ad show value of 5, show() closes the ad after 5 * 1000 = 5000 ms.
	 */
	private final int getShowTime() {
		int returnValue = DEFAULT_TIME;
		if (forceShowTime != DEFAULT_TIME) {
			returnValue = forceShowTime;
		} else {
			if (dalvavelAd != null) {
				returnValue = dalvavelAd.getShow();
			}
		}

		return returnValue;
	}

	/**
	 * The listener is told about every close, so set it before show() to hear about it.
	 */
	public final void setDalvavelButtonsListener(DalvavelButtonsListener dalvavelButtonsListener) {
		this.dalvavelButtonsListener = dalvavelButtonsListener;
	}

	/**
	 * With a non-Activity context nothing is shown. The AdMob path needs a loaded interstitialAd;
	 * the WebView path needs isLoaded, a dialog not already showing, and a live Activity. Each
	 * path sends a hit report before showing.
	 */
	public final void show() {
		if ((dalvavelAd.getAdType() == DalvavelAd.ADMOB_INTERSTITIAL_TYPE) && (context instanceof Activity)) {
			Tools.sendHitReportInThread(context, dalvavelAd, debugMode);
			interstitialAd.show();
		} else {
			if (isLoaded && (dialog != null) && !dialog.isShowing()) {
				if (context instanceof Activity) {
					WeakReference<Activity> ref = new WeakReference<Activity>((Activity) context);
					if ((ref.get() != null) && !ref.get().isFinishing()) {

						Tools.sendHitReportInThread(context, dalvavelAd, debugMode);
						dialog.show();

						// Show times of -1 and 0 both mean the ad stays until closed; any other
						// value closes it that many seconds later, unless the user has interacted.
						if ((getShowTime() != -1) && (getShowTime() != 0)) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!isPreventCloseAfterUserActon()) {
										close();
									}
								}
							}, getShowTime() * 1000);
						}
					}
				}
			}
		}
	}

	/**
	 * Shared by the close button, back key, page bridge, timer and external links. The buttons
	 * listener hears about it first, then the custom view, dialogs and WebView are torn down.
	 * Later calls return at once.
	 */
	public final void close() {
		if (isClosing) {
			return;
		}

		isClosing = true;

		if (dalvavelButtonsListener != null) {
			dalvavelButtonsListener.onCloseClick(this);
		}

		if (fullscreenView != null) {
			if ((fullscreenView.getVisibility() == View.VISIBLE) && (mCustomViewCallback != null)) {
				fullscreenView.removeAllViews();
				fullscreenView.setVisibility(View.GONE);
			}
		}

		WeakReference<Activity> ref = new WeakReference<Activity>((Activity) context);

		if (dialog != null) {
			if (ref.get() != null) {
				try {
					// Dismissal errors are swallowed, and the finally block drops both dialog
					// references either way, so this instance cannot show again.
					dialog.dismiss();

					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (IllegalArgumentException e) {
				} catch (Exception e) {
				} finally {
					dialog = null;
					progressDialog = null;
				}
			}
		}

		// The dialogs are dismissed even while the Activity is finishing, so no window leaks, and
		// the WebView is always torn down.
		destroyWebView(webView);
	}

	/**
	 * Sets isDestroyed first so pending touch polling stops. It then stops and clears the WebView,
	 * points it at about:blank, detaches it from its parent before destroy(), and drops the field
	 * only if it refers to the same WebView.
	 */
	private final void destroyWebView(WebView webView) {
		isDestroyed = true;
		if (webView != null) {
			webView.stopLoading();
			webView.clearView();
			webView.clearCache(true);
			webView.clearHistory();
			webView.loadUrl("about:blank");
			webView.freeMemory();

			if (webView.getParent() != null) {
				if (webView.getParent() instanceof ViewGroup) {
					ViewGroup parent = (ViewGroup) webView.getParent();
					parent.removeView(webView);
				}
			}

			webView.destroy();

			if ((webView != null) && webView.equals(this.webView)) {
				this.webView = null;
			}
		}
	}

	/**
	 * Reports only the WebView path; an AdMob interstitial that has loaded still reads false here.
	 */
	public final boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * setBackground exists only from API 16, so older devices use the earlier
	 * setBackgroundDrawable.
	 */
	@SuppressLint("NewApi")
	protected void setBackgroundToImageButton(ImageButton imageButton, Drawable drawable) {

		if (Build.VERSION.SDK_INT < 16) {
			imageButton.setBackgroundDrawable(drawable);
		} else {
			imageButton.setBackground(drawable);
		}
	}

	@SuppressLint("NewApi")
	protected void setBackgroundToButton(Button button, Drawable drawable) {

		if (Build.VERSION.SDK_INT < 16) {
			button.setBackgroundDrawable(drawable);
		} else {
			button.setBackground(drawable);
		}
	}

	/**
	 * Callback fired from close() before any teardown, whatever caused the close.
	 */
	public interface DalvavelButtonsListener {
		void onCloseClick(DalvavelSplashScreen dalvavelSplashScreen);
	}

	/**
	 * May stay null, in which case close() skips the callback.
	 */
	private DalvavelButtonsListener dalvavelButtonsListener;
}
