/*
 * Hosts an HTML ad inside a WebView in one of three modes, inline or interstitial, full screen, or
 * expanded, chosen by the constructor and later read from whichever of parentCreative,
 * fullScreenAdView or fullScreen is non-null. initialize() sets up the settings, the JavaScript
 * bridge, the web view client for the API level and a download listener, then tries to repoint the
 * view's context at the hosting activity. setAdHtml writes the ad to a cache file and loadAd loads
 * it. The first onDraw marks the ad displayed, and the first tap or autoplay goes through
 * checkClick. reset() clears this state so the view can be reused.
 */
package com.dorrarix.android.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

class DorrarixWebView extends WebView implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "DorrarixWebView";

	DorrarixCreative parentCreative = null;
	DorrarixFullScreenAdView fullScreenAdView = null;
	DorrarixBrowserActivity.DorrarixFullScreen fullScreen = null;
	String adUnitType = "";

	/**
	 * Lifecycle flags. loaded is set by the web view client after the first finished non-blank
	 * page, displayed and shouldInjectMRAIDStub are set by the first onDraw, and touched is set by
	 * checkClick; reset() clears all four.
	 */
	boolean loaded = false;
	boolean displayed = false;
	boolean shouldInjectMRAIDStub = false;
	boolean touched = false;

	DorrarixJavascriptInterface jsInterface = null;
	DorrarixWebChromeClient dorrarixWebChromeClient = null;
	private File cachedAd = null;

	/**
	 * Custom view callback from the chrome client, kept as Object and hidden by calling
	 * onCustomViewHidden through reflection.
	 */
	Object mCustomViewCallback = null;
	FrameLayout frame = null;
	VideoView video = null;
	boolean failedVideoAttempt = false;
	
	/**
	 * Pixel distance a finger may drift and still count as a tap: 20 dp scaled by display density,
	 * e.g. 40 px at density 2.0.
	 */
	private final float MOVE_THRESHOLD_DP = 20 * this.getResources().getDisplayMetrics().density;  
    private boolean mMoveOccured = false;
    private float mDownPosX=0;
    private float mDownPosY=0;

	//cstr for inline and interstitial
	@SuppressWarnings("deprecation")
	public DorrarixWebView(DorrarixCreative parentCreative) {
		// The WebView is built on the application context; initialize() then tries to point its
		// context fields at the activity instead.
		super(parentCreative.parentAdView.getContext().getApplicationContext());

		this.parentCreative = parentCreative;
		this.jsInterface = new DorrarixJavascriptInterface(this, false);
		this.adUnitType = parentCreative.parentAdView.getSize();
		initialize();

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
	//cstr for fullscreen ads
	@SuppressWarnings("deprecation")
	public DorrarixWebView(DorrarixFullScreenAdView fullScreenAdView) {
		super(fullScreenAdView.getActivity().getApplicationContext());

		this.fullScreenAdView = fullScreenAdView;
		this.jsInterface = new DorrarixJavascriptInterface(this, (true));
		this.adUnitType = "fullscreen";
		initialize();
	}
	//cstr for expanded ads
	@SuppressWarnings("deprecation")
	public DorrarixWebView(DorrarixBrowserActivity.DorrarixFullScreen fullScreen,  String adUnitType) {
		super(fullScreen.getContext().getApplicationContext());

		this.fullScreen = fullScreen;
		this.jsInterface = new DorrarixJavascriptInterface(this, (true));
		this.jsInterface.expanderActivity = fullScreen;
		this.adUnitType = adUnitType;
		initialize();

		WebSettings settings = this.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);

		setDorrarixWebChromeClient();
	}

	@SuppressWarnings("deprecation")
	void initialize() {
		// The web view client syncs cookies through CookieSyncManager, which needs an instance
		CookieSyncManager.createInstance(getContext());
		// Build.VERSION.SDK is a string, so it is parsed before comparing. Below 12 the chrome
		// client is installed here; otherwise onDraw (full screen), checkClick (inline) or the
		// expanded constructor installs it later.
		int apiLevel = Integer.parseInt(Build.VERSION.SDK);
		if (apiLevel < 12) {
			setDorrarixWebChromeClient();
		}
		setOnClickListener(this);
		setOnTouchListener(this);
		setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// Exposes jsInterface to page scripts under the name MOBCLIX.
		addJavascriptInterface(jsInterface, "MOBCLIX");
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// WebSettings' nested classes are searched by name below, so that PluginState is used only
		// on API levels that have it.
		Class<?>[] webSettingsClasses = WebSettings.class.getClasses();

		//attempt:settings.setDomStorageEnabled(true);InvokeMethod, uses reflection.
		//If the method doesn't exist, just ignore
		try
		{
			WebSettings.class.getMethod("setDomStorageEnabled", boolean.class).invoke(settings, true);
		}
		catch (Exception e) {}

		//attempt:settings.setGeolocationEnabled(true); InvokeMethod
		try
		{
			WebSettings.class.getMethod("setGeolocationEnabled", boolean.class).invoke(settings, true);
		}
		catch (Exception e) {}
		
		//Attempt:settings.setPluginState(WebSettings.PluginState.OFF) via reflection, skipped where PluginState doesn't exist
		if (webSettingsClasses!=null) {
			Class<?> myPluginState = null;
			for (int i = 0; i < webSettingsClasses.length; i++) {
				if (webSettingsClasses[i].getName().equals("android.webkit.WebSettings$PluginState")) {
					myPluginState = webSettingsClasses[i];
				}
			}
			
			if (myPluginState!=null){
				try{
					final Object myPlugin = myPluginState.getField("OFF").get(null);//PluginState.OFF
					final java.lang.reflect.Method method = WebSettings.class.getMethod("setPluginState", myPluginState);//settings.setPluginState
					method.invoke(settings, myPlugin);//invoke method
				}
				catch (Exception e) {}
			}	
		}
		
		setFocusable(true);
		requestDisallowInterceptTouchEvent(true);
	
		//if versions less than 11
		if (apiLevel< 11){
			setWebViewClient(new DorrarixWebViewClient(this));
		}
		else{
			try {
				// From API 11 the client class is loaded by name; any reflection failure is
				// ignored and no client is set here.
				setWebViewClient((WebViewClient) Class.forName("com.dorrarix.android.sdk.DorrarixWebViewClientSdk11").asSubclass(WebViewClient.class).getConstructor(DorrarixWebView.class).newInstance(this));
			} catch (Exception e) {}
		}

		setDownloadListener(new DownloadListener() {
			// Acts only after the ad has been drawn. An untouched inline ad counts as an autoplay:
			// it stops unless autoplay is allowed and the per-size interval has passed, otherwise
			// it is treated as a click and the autoplay time for that size is recorded. The listed
			// video MIME types then go to an external viewer.
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {	
				try {						
					if(displayed) {
						if (!touched && parentCreative != null) {
							if (!parentCreative.parentAdView.allowAutoplay() || !Dorrarix.getInstance().hasBeenIntervalSinceLastAutoplay(parentCreative.parentAdView.getSize())){
								return;
							}
							parentCreative.hasAutoplayed = true;
							onClick(DorrarixWebView.this);
							DorrarixAdView.lastAutoplayTime.put(parentCreative.parentAdView.getSize(), System.currentTimeMillis());
						}
						
						if ((mimetype.equals("video/mp4"))||(mimetype.equals("video/3gp"))||(mimetype.equals("video/m4v"))||(mimetype.equals("video/quicktime"))) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "video/*");
							getWorkingActivity().startActivity(intent);
						}
					}
				} catch (Exception e) { }
			}
		});
		// Point the view's (and the underlying WebViewClassic's) context at the
		// hosting activity instead of the application context.
		try {
			// Private-field reflection; if any step fails, the context that is already set stays
			// in place.
			Field mContext = View.class.getDeclaredField("mContext");
			mContext.setAccessible(true);
			mContext.set(this, getWorkingActivity());
		} catch (Exception e){}
		try {
			Field mProvider = WebView.class.getDeclaredField("mProvider");
			mProvider.setAccessible(true);
			Object WebViewClassic = mProvider.get(this);
			Field myWebView = Class.forName("android.webkit.WebViewClassic").getDeclaredField("mContext");
			myWebView.setAccessible(true);
			myWebView.set(WebViewClassic, getWorkingActivity());
		} catch (Exception e){}
	}

	@Override
	public void loadUrl(String url) {
		// Below API 11 the MRAID stub is injected after each non-javascript: URL, but only once
		// the first draw has set shouldInjectMRAIDStub. The stub is built either way, which also
		// rewrites mraid.js. The inner call carries a javascript: URL, so it loads directly
		// without building another stub.
		try {
			if(Integer.parseInt(Build.VERSION.SDK) < 11) {			
				String mraidStub = null;
				if(!url.contains("javascript:")) {
					mraidStub = "javascript:" + getMRAIDStub();
				}
				super.loadUrl(url);
				if (mraidStub != null && shouldInjectMRAIDStub) {
					loadUrl(mraidStub);
				}
			}
			else {
				super.loadUrl(url);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Priority: the inline ad view's context, then the full-screen ad's activity, then the
	 * expanded view's context, each cast to Activity; one of the three owners must be set.
	 */
	public Activity getWorkingActivity(){
		return parentCreative != null ? (Activity) parentCreative.parentAdView.getContext() :
			fullScreenAdView != null ? fullScreenAdView.getActivity() : 
				(Activity) fullScreen.getContext();
	}
	
	//Prefers the expander activity's context over getWorkingActivity() when there is one
	public Context getTopContext() { 
		Context topActivity = getWorkingActivity();
		return jsInterface != null && jsInterface.expanderActivity != null ? jsInterface.expanderActivity.getContext() : topActivity;
	}
	
	/**
	 * Switches to inline mode; clearing the other two owners makes every owner check pick
	 * parentCreative.
	 */
	public void setParentCreative(DorrarixCreative parentCreative) {
		this.parentCreative = parentCreative;
		this.fullScreenAdView = null;
		this.fullScreen = null;
	}
	public void setJavascriptInterface(DorrarixJavascriptInterface jsInterface) {
		this.jsInterface = jsInterface;
	}
	public DorrarixJavascriptInterface getJavascriptInterface() {
		return jsInterface;
	}
	
	/**
	 * Builds the chrome client once, picking it by API level (below 5 the base class, below 7 the
	 * Sdk5 subclass, otherwise Sdk7, both loaded by name). For full-screen or expanded views it
	 * then links the client to the UI of the DorrarixBrowserActivity that owns the parent
	 * RelativeLayout. Each call installs the client with setWebChromeClient.
	 */
	public void setDorrarixWebChromeClient() {
		if (dorrarixWebChromeClient == null) {
			int apiLevel = Integer.parseInt(Build.VERSION.SDK);
			if (apiLevel < 5) {
				dorrarixWebChromeClient = new DorrarixWebChromeClient(this, parentCreative);
			} else if (apiLevel < 7) {
				try {
					dorrarixWebChromeClient = (DorrarixWebChromeClient) Class.forName("com.dorrarix.android.sdk.DorrarixWebChromeClientSdk5").asSubclass(DorrarixWebChromeClient.class).getConstructor(DorrarixWebView.class, DorrarixCreative.class).newInstance(this, parentCreative);
				} catch (Exception e) {}
			} else {
				try {
					dorrarixWebChromeClient = (DorrarixWebChromeClient) Class.forName("com.dorrarix.android.sdk.DorrarixWebChromeClientSdk7").asSubclass(DorrarixWebChromeClient.class).getConstructor(DorrarixWebView.class, DorrarixCreative.class).newInstance(this, parentCreative);
				} catch (Exception e) {}
			} 
			// Any failure here, such as a parent that is not a RelativeLayout in that activity, is
			// ignored and leaves the client without that UI.
			try {
				if (fullScreenAdView != null){
					dorrarixWebChromeClient.setDorrarixUI(((DorrarixBrowserActivity)((RelativeLayout)getParent()).getContext()).getDorrarixUI());
				}
				else if (fullScreen != null){
					dorrarixWebChromeClient.setDorrarixUI(((DorrarixBrowserActivity)((RelativeLayout)getParent()).getContext()).getDorrarixUI());
				}
			} catch (Exception e) {}
		}
		setWebChromeClient(dorrarixWebChromeClient);
	}
	
	/**
	 * Clearing the field lets the next setDorrarixWebChromeClient call build a fresh client.
	 */
	public void removeDorrarixWebChromeClient() {
		setWebChromeClient(null);
		dorrarixWebChromeClient = null;
	}
	
	String getAdUnitType() {
		return adUnitType;
	}

	/**
	 * Builds a window.mraid placeholder that reports the expanded state and ad unit type and
	 * answers getState with loading. On the first getState or addEventListener it adds a script
	 * tag for the boot loader URL, with jsLoading stopping a second tag, and queues listeners in
	 * tmpListeners. Expanded is true for full-screen and expanded views, or when jsInterface
	 * reports expanded. The stub is also saved as mraid.js.
	 */
	public synchronized String getMRAIDStub() {

		StringBuffer mraidStub = new StringBuffer("window.mraid={jsLoading:false,tmpListeners:{},_mcIsExpanded:");

		if(fullScreenAdView != null || fullScreen!=null || jsInterface.expanded) {		
			mraidStub.append("true");
		}
		else {
			mraidStub.append("false");
		}
		mraidStub.append(",mcAdUnitType:'");
		mraidStub.append(adUnitType);
		mraidStub.append("',getState:function(){this.loadjs();return \"loading\";},loadjs:function(){if (!this.jsLoading){this.jsLoading = true;var objJS = document.createElement('script'); objJS.setAttribute('type', 'text/javascript');objJS.setAttribute('src', '");
		mraidStub.append(Dorrarix.getInstance().getMraidBootLoaderUrl());
		mraidStub.append("');document.getElementsByTagName('head')[0].appendChild(objJS);}},addEventListener:function(event, func){if (event && func){if (!this.tmpListeners[event]) this.tmpListeners[event] = new Array();this.tmpListeners[event].push(func);}this.loadjs();}};window.isMobclix=true;");

		createFileWithData("mraid.js", mraidStub.toString());
		return mraidStub.toString();
	}

	/**
	 * Each call writes a new timestamped file and keeps only the latest in cachedAd, which reset()
	 * deletes; if the write fails, cachedAd becomes null.
	 */
	public void setAdHtml(String adHtml) {
		cachedAd = createFileWithData("dorrarix_temp_" + System.currentTimeMillis() + ".html", adHtml);
	}
	/**
	 * Writes the default-charset bytes into cacheDir/dorrarix, creating the folder if needed and
	 * overwriting a file of the same name; returns null on any I/O failure.
	 */
	public File createFileWithData(String fileName, String data) {
		File toReturn = null;
		try {
			File demoFile = new File(getContext().getCacheDir(), "dorrarix");
			if (!demoFile.exists()) {
				demoFile.mkdir();
			}
			toReturn = new File(demoFile, fileName);
			FileOutputStream fos = new FileOutputStream(toReturn);
			try {
				fos.write(data.getBytes());
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException fnf) { 
			toReturn = null;
		} catch (IOException ioe) {
			toReturn = null;
		}
		return toReturn;
	}

	/**
	 * An override URL from the inline ad view or the full-screen ad takes precedence over the
	 * cached file; any exception, including one from a null cachedAd, is swallowed and nothing
	 * loads.
	 */
	public void loadAd() {
		try {
			if (parentCreative != null && parentCreative.parentAdView.getOverrideAdUrlForAdView() != null) {
				loadUrl(parentCreative.parentAdView.getOverrideAdUrlForAdView());
			} else if (fullScreenAdView != null && fullScreenAdView.getOverrideAdUrlForAdView() != null) {
				loadUrl(fullScreenAdView.getOverrideAdUrlForAdView());
			} else {
				loadUrl("file://" + cachedAd.getAbsolutePath());
			}
		} catch (Exception e) { }
	}


	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Runs once per ad until reset: marks it displayed, allows MRAID injection, installs the
		// chrome client for full-screen ads and tells the JS interface that the ad appeared.
		if (!displayed) {
			displayed = true;
			shouldInjectMRAIDStub = true;
			try {
				if (fullScreenAdView != null) {
					setDorrarixWebChromeClient();
				}
			} catch (Exception e) {}
			if (jsInterface != null) {
				jsInterface.adDidDisplay();
			}	
		}
	}

    /**
     * A DOWN then UP counts as a tap unless a MOVE went past MOVE_THRESHOLD_DP on either axis.
     * With a 40 px threshold, a 30 px drift still clicks and a 50 px drift does not. Returning
     * false leaves the event to the WebView for scrolling and links.
     */
    public boolean onTouch(View v, MotionEvent event) { 
        switch (event.getAction()) {    
            case MotionEvent.ACTION_DOWN: { 
                mMoveOccured=false; 
                mDownPosX = event.getX();
                mDownPosY = event.getY();
                break; 
            } 
            case MotionEvent.ACTION_MOVE: { 
                float curX= event.getX();
                float curY= event.getY();
                
                if(Math.abs(curX - mDownPosX) > MOVE_THRESHOLD_DP ||
                   Math.abs(curY - mDownPosY) > MOVE_THRESHOLD_DP) 
                	mMoveOccured=true; 
                break; 
            } 
            case MotionEvent.ACTION_UP:{ 
                if(!mMoveOccured)
                	onClick(this);
                break; 
            } 
        } 
        return false; 
    }

	@Override
	public void onClick(View v) {
		checkClick();
	}

	/**
	 * Only the first click fires touch pixels and runs parentCreative's action. touched is set
	 * afterwards even if something threw, so later clicks do nothing until reset.
	 */
	void checkClick() {
		try {
			if (!touched) {
				if (fullScreenAdView != null) {
					fullScreenAdView.fireOnTouchTrackingPixels();
				} else if (parentCreative != null) {
					parentCreative.fireOnTouchTrackingPixels();
					setDorrarixWebChromeClient();
				}
				parentCreative.action.act();
			}
		} catch (Exception e) {}
		touched = true;
	}

	@SuppressLint("NewApi")
	void showCustomViewVideo(View view, Object callback) {
		if (Integer.parseInt(Build.VERSION.SDK) < 12) {
			// Hand this webview and the custom view over to the activity.
			Dorrarix.getInstance().cameraWebview = new SoftReference<DorrarixWebView>(this);
			Dorrarix.getInstance().secondaryView = new SoftReference<View>(view);
			// Start the Activity there...
			Intent intent = new Intent();
			String packageName = getContext().getPackageName();
			intent.setClassName(packageName, DorrarixBrowserActivity.class.getName()).putExtra(packageName + ".type", "html5Video");
			getContext().startActivity(intent);
		}
		else {			
			// Dismiss the custom view right away.
			try {
				java.lang.reflect.Method method = callback.getClass().getMethod("onCustomViewHidden");
				method.invoke(callback);
			} catch (Exception customViewHiddenException) {} 
		}
		mCustomViewCallback = callback;
	}

	@SuppressLint("NewApi")
	void killCustomViewVideo(View view, Object callback) {
		frame = (FrameLayout) view;
		video = (VideoView) frame.getFocusedChild();

		if (Integer.parseInt(Build.VERSION.SDK) < 9) {
			video.stopPlayback();
			try {
				java.lang.reflect.Method method = mCustomViewCallback.getClass().getMethod("onCustomViewHidden");
				method.invoke(mCustomViewCallback);
				mCustomViewCallback = null;
			} catch (Exception e) {}
			return;
		} else {

			video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try { video.stopPlayback(); } catch (Exception e) { }
					try {
						java.lang.reflect.Method method = mCustomViewCallback.getClass().getMethod("onCustomViewHidden");
						method.invoke(mCustomViewCallback);
						mCustomViewCallback = null;
					} catch (Exception e) {e.toString();}

					try {
						WindowManager wm = (WindowManager) getWorkingActivity().getSystemService(Context.WINDOW_SERVICE);
						wm.removeView(frame);
						video = null;
						frame = null;
					}
					catch (Exception e) {}
					return true;
				}
			});

			video.setVideoURI(Uri.parse("http://ads.example/fail"));
			frame.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
			WindowManager wm = (WindowManager) getWorkingActivity().getSystemService(Context.WINDOW_SERVICE);
			wm.addView(frame, new android.view.WindowManager.LayoutParams(1, 1));

			video.setMediaController(null);                    
			failedVideoAttempt = true;
		}
	}
	
	void pause() {
		pauseHTML5Video();
	}

	/**
	 * Clears scroll position, history, cache, memory, the chrome client (API 12+), the JS bridge
	 * and the flags before loading about:blank. The web view client skips about:blank when it sets
	 * loaded, so the next ad's first page is still counted. The cached ad file is then deleted.
	 */
	void reset() {
		this.scrollTo(0, 0);
		this.clearHistory();
		this.clearCache(false);
		try {
			WebView.class.getMethod("freeMemory").invoke(this);
		}
		catch (Exception e) {}
		if (Integer.parseInt(Build.VERSION.SDK) >= 12){
			removeDorrarixWebChromeClient();
		}		
		jsInterface.reset();
		loaded = false;
		displayed = false;
		shouldInjectMRAIDStub = false;
		touched = false;
		loadUrl("about:blank");
		if (cachedAd != null && cachedAd.exists()) {
			cachedAd.delete();
		}
	}
	
	//attempt:pauseHTML5Video(); ---uses reflection.
	//Ignored where the internal video proxy doesn't exist
	void pauseHTML5Video() {
		// The private proxy field and class are reached by reflection; if they are absent the call
		// does nothing.
		try {
			Field proxyField = WebView.class.getDeclaredField("mHTML5VideoViewProxy");
			proxyField.setAccessible(true);
			Object viewProxy = proxyField.get(this);
			Method method = Class.forName("android.webkit.HTML5VideoViewProxy").getDeclaredMethod("pause");
			method.setAccessible(true);
			method.invoke(viewProxy);
			
		}
		catch (Exception e) {}
	}
	
	/**
	 * Records the current time as the last autoplay for this ad view's size; does nothing when
	 * parentCreative is not set.
	 */
	void setLastAutoplayTime(){
		if (parentCreative != null) {
			DorrarixAdView.lastAutoplayTime.put(parentCreative.parentAdView.getSize(), System.currentTimeMillis());
		}
	}
}
