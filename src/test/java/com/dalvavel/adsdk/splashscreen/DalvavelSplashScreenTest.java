package com.dalvavel.adsdk.splashscreen;

import static com.dalvavel.adsdk.AdServerRule.seconds;
import static com.dalvavel.adsdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.dalvavel.adsdk.AdServerRule;
import com.dalvavel.adsdk.PageLoadingWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every WebView here loads its page on the next looper turn through PageLoadingWebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class DalvavelSplashScreenTest {

	@Rule
	public AdServerRule ads = new AdServerRule();

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Completions, errors and closes are kept in the order they arrive, and the tests compare
	 * whole lists.
	 */
	final List<Object> events = new ArrayList<>();
	final DalvavelSplashScreenListener listener = new DalvavelSplashScreenListener() {
		@Override
		public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
			events.add("complete");
		}

		@Override
		public void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError dalvavelError) {
			// Errors must reach the listener on the main thread, though the fetch runs in the
			// background.
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			events.add(dalvavelError);
		}
	};

	/** A splash screen of the hash that was requested, loaded and shown */
	DalvavelSplashScreen shown(DalvavelSplashScreen splash) {
		// Each close adds "closed", which the tests count.
		splash.setDalvavelButtonsListener(s -> events.add("closed"));
		splash.requestAd();
		waitFor(splash::isLoaded);
		splash.show();
		assertTrue(splash.dialog.isShowing());
		return splash;
	}

	@Test
	public void splashLoadsItsLandingShowsAndClosesByButton() {
		// Type 4 loads its landing URL in the web view, and show_close_button 1 makes the close
		// button visible.
		ads.ad("s4", "{'type':4,'landing':'http://landing.example/s4','show_close_button':1,'hit':['" + ads.server.url("/hit?s4") + "']}");
		DalvavelSplashScreen splash = shown(new DalvavelSplashScreen(activity, "s4", listener, false, false, false));
		assertEquals("http://landing.example/s4", splash.webView.getUrl());
		// Exactly one hit request follows showing.
		waitFor(() -> ads.server.requests("/hit").size() == 1);
		// A second request on a loaded splash completes again, which makes two events.
		splash.requestAd();
		waitFor(() -> events.size() == 2);
		tap(splash.closeButton);
		// Closing drops the dialog and the web view.
		assertNull(splash.dialog);
		assertNull(splash.webView);
		assertEquals(List.of("complete", "complete", "closed"), events);
	}

	@Test
	public void splashClosesByBackKeyPageAndShowTime() throws Exception {
		// \\' becomes \" in the served JSON, so the body holds plain double quotes. show is 3.
		ads.ad("s11", "{'type':11,'body':'<div id=\\'adrads11\\'>ad</div>','show':3}");
		DalvavelSplashScreen back = shown(new DalvavelSplashScreen(activity, "s11", listener, false, false, false));
		assertEquals("<div id=\"adrads11\">ad</div>", shadowOf(back.webView).getLastLoadData().data);
		// This ad has no show_close_button, so only the back key, the page or the timer can close
		// it.
		assertEquals(android.view.View.GONE, back.closeButton.getVisibility());
		back.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNull(back.dialog);

		DalvavelSplashScreen page = shown(new DalvavelSplashScreen(activity, "s11", listener, false, false, false));
		// The page's dalvavelSDK bridge is called through reflection, as a script would call it:
		// "block" keeps the dialog and "none" closes it.
		Object sdk = shadowOf(page.webView).getJavascriptInterface("dalvavelSDK");
		Method get = sdk.getClass().getMethod("get", String.class);
		get.setAccessible(true);
		get.invoke(sdk, "block");
		// This runs what the bridge call posted to the main looper.
		seconds(0);
		assertTrue(page.dialog.isShowing());
		get.invoke(sdk, "none");
		seconds(0);
		assertNull(page.dialog);

		DalvavelSplashScreen timed = shown(new DalvavelSplashScreen(activity, "s11", listener, false, false, false));
		// show is 3: at 2.9 s the dialog is still up, and at 3.0 s it is gone.
		seconds(2.9);
		assertTrue(timed.dialog.isShowing());
		seconds(0.1);
		assertNull(timed.dialog);
		// One close each from the back key, the page and the timer.
		assertEquals(3, events.stream().filter("closed"::equals).count());
	}

	@Test
	public void splashReportsWhyItCouldNotLoad() {
		// The body stops mid-object, so it is not valid JSON.
		ads.server.put("/vm/json/broken.json", "application/json", "{'type':".getBytes());
		// Each failure adds exactly one error, and the final list pins which error each cause
		// gives.
		new DalvavelSplashScreen(activity, "missing", listener, false, false, false).requestAd();
		waitFor(() -> events.size() == 1);
		new DalvavelSplashScreen(activity, "broken", listener, false, false, false).requestAd();
		waitFor(() -> events.size() == 2);
		ads.ad("fails", "{'type':4,'landing':'http://fail.example/s'}");
		DalvavelSplashScreen failed = new DalvavelSplashScreen(activity, "fails", listener, false, false, false);
		failed.requestAd();
		// fail.example makes the web view report a host lookup error. seconds(0) lets the later
		// callbacks run, and the splash must still not count as loaded.
		waitFor(() -> events.size() == 3);
		seconds(0);
		assertFalse(failed.isLoaded());
		// Offline, the error is reported at once, inside requestAd, so there is no wait before the
		// check.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new DalvavelSplashScreen(activity, "offline", listener, false, false, false).requestAd();
		assertEquals(List.of(DalvavelError.SERVER_ANSWER_IS_INCORRECT, DalvavelError.RECEIVED_DATA_IS_INCORRECT, DalvavelError.ERROR_CREATING_VISUAL_AD,
				DalvavelError.NO_INTERNET_CONNECTION), events);
	}

	@Test
	public void interstitialLoadedInTheBackgroundLetsTheNextRequestRun() {
		ads.ad("i5", "{'type':5,'publisher_id':'pub-5'}");
		DalvavelSplashScreen splash = new DalvavelSplashScreen(activity, "i5", listener, false, false, false);
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The process list is copied so it can be restored; an empty list puts the app in the
		// background.
		List<ActivityManager.RunningAppProcessInfo> foreground = new ArrayList<>(manager.getRunningAppProcesses());
		shadowOf(manager).setProcesses(List.of());
		splash.requestAd();
		waitFor(() -> splash.interstitialAd != null && splash.interstitialAd.isLoaded());
		// An interstitial loaded in the background reports nothing.
		seconds(0);
		assertTrue(events.isEmpty());

		shadowOf(manager).setProcesses(foreground);
		// Back in the foreground, the next request completes.
		splash.requestAd();
		waitFor(() -> events.contains("complete"));
	}

	@Test
	public void navigationBarGoesBackNextRefreshesOpensAndIsDone() {
		ads.ad("nav", "{'type':4,'landing_html':3,'landing':'http://landing.example/one'}");
		DalvavelSplashScreen splash = shown(new DalvavelSplashScreenWithNavigationBar(activity, "nav", listener, false, false, false));
		// The bar's children are 0 back, 1 next, 2 refresh, 3 open in browser and 5 done.
		ViewGroup bar = splash.mainLayout.findViewById(101010101);
		// A second page makes back possible; the listener still saw only one completion.
		splash.webView.loadUrl("http://landing.example/two");
		seconds(0);
		assertEquals(List.of("complete"), events);
		assertTrue(bar.getChildAt(0).isEnabled());

		tap(bar.getChildAt(0));
		assertEquals("http://landing.example/one", splash.webView.getUrl());
		// Back reloads on the looper; running it settles the history before next.
		seconds(0);
		tap(bar.getChildAt(1));
		assertEquals("http://landing.example/two", splash.webView.getUrl());
		tap(bar.getChildAt(2));
		assertEquals(1, shadowOf(splash.webView).getReloadInvocations());

		// Opening hands the current URL to a browser and closes the splash.
		tap(bar.getChildAt(3));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://landing.example/two", browser.getDataString());
		assertNull(splash.dialog);

		DalvavelSplashScreen done = shown(new DalvavelSplashScreenWithNavigationBar(activity, "nav", listener, false, false, false));
		ViewGroup doneBar = done.mainLayout.findViewById(101010101);
		// A fresh splash on its first page has back disabled.
		assertFalse(doneBar.getChildAt(0).isEnabled());
		assertEquals("Gotowe", ((android.widget.Button) doneBar.getChildAt(5)).getText().toString());
		tap(doneBar.getChildAt(5));
		assertNull(done.dialog);
	}
}
