package com.dalvavel.adsdk;

import static com.dalvavel.adsdk.AdServerRule.seconds;
import static com.dalvavel.adsdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.dalvavel.adsdk.runnables.CreateDalvavelAdAndAdViewRunnable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * PageLoadingWebView makes the shadowed WebView behave like a page load for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class AdDisplayTest {

	@Rule
	public AdServerRule ads = new AdServerRule();

	/** The page of the ad's js hands its body to the SDK, as the WebView does */
	static void finishJs(AdDisplay display, String body) {
		// Reports the page as finished, then delivers the body through the "HTMLOUT" interface, in
		// the order a real page would.
		WebView webView = display.dalvavelWebView;
		shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
		((DalvavelJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(body);
	}

	/** A host whose type 1 banner with the given keys is shown */
	AdHostActivity shownBanner(String hash, String keys) throws Exception {
		// Shows for 30 s, so the banner is still up while a test taps it. keys is spliced in as
		// extra JSON fields.
		ads.ad(hash, "{'type':1,'close':1,'show':30,'banners':{'portrait':'" + ads.image("/" + hash + ".png") + "'},"
				+ "'landing':'http://landing.example/" + hash + "','click':['" + ads.server.url("/click?c=" + hash) + "']," + keys + "}");
		AdHostActivity host = ads.host(hash, null);
		waitFor(() -> host.adDisplay.adView != null);
		// Runs what is due now, which makes the banner visible.
		seconds(0);
		assertEquals(View.VISIBLE, host.adDisplay.adView.getVisibility());
		return host;
	}

	@Test
	public void bannerFromXmlShowsHidesAndRepeats() throws Exception {
		// delay 2, show 5, interval 10, repeat 1: hidden for 2 s, shown for 5, then shown again 10
		// + 2 s later. Each showing reports one hit.
		ads.ad("example", "{'type':1,'close':1,'delay':2,'show':5,'interval':10,'repeat':1,'js':'<body>{\\'url\\':\\'src=x\\'}</body>',"
				+ "'banners':{'portrait':'" + ads.image("/p.png") + "','landscape':'" + ads.image("/l.png") + "'},"
				+ "'hit':['" + ads.server.url("/hit?n=1") + "']}");
		AdDisplay display = Robolectric.buildActivity(AdHostActivity.class).setup().get().adDisplay;

		waitFor(() -> display.adView != null);
		assertTrue(display.adView instanceof DalvavelAdView);
		// The request carries a 320×50 size. Only the portrait image is fetched.
		assertTrue(ads.server.requests("/vm/json/").get(0).uri.startsWith("http://mob.dalvavel.pl/vm/json/example.json?sizex=320&sizey=50&"));
		assertEquals(1, ads.server.requests("/p.png").size());
		assertTrue(ads.server.requests("/l.png").isEmpty());
		// The escaped quotes of the js value reach the WebView unescaped.
		assertEquals("<body>{\"url\":\"src=x\"}</body>", shadowOf(display.dalvavelWebView).getLastLoadDataWithBaseURL().data);
		finishJs(display, "{\"url\":\"src=x\"}");
		assertEquals("src=x", display.webViewParams);

		assertEquals(View.GONE, display.adView.getVisibility());
		seconds(2);
		assertEquals(View.VISIBLE, display.adView.getVisibility());
		waitFor(() -> ads.server.requests("/hit").size() == 1);

		seconds(5);
		waitFor(() -> display.adView.getVisibility() == View.GONE);
		seconds(10 + 2);
		assertEquals(View.VISIBLE, display.adView.getVisibility());
		waitFor(() -> ads.server.requests("/hit").size() == 2);
	}

	@Test
	public void bannerMovesOnToThePreloadedAd() throws Exception {
		// show 20, interval 5. The second ad must be fetched before the first hides.
		ads.ad("next", "{'type':1,'close':1,'show':20,'interval':5,'banners':{'portrait':'" + ads.image("/first.png") + "'}}");
		AdDisplay display = ads.host("next", null).adDisplay;
		waitFor(() -> display.adView != null);
		View first = display.adView;
		ads.ad("next", "{'type':1,'close':1,'show':20,'interval':5,'banners':{'portrait':'" + ads.image("/second.png") + "'}}");

		// By 16 s the next ad waits in tempAdView while the first is still visible. The first
		// hides at 20 s. After the 5 s interval the new one takes its place and the old view is
		// detached.
		seconds(16);
		waitFor(() -> display.tempAdView != null);
		assertEquals(View.VISIBLE, first.getVisibility());
		seconds(4);
		waitFor(() -> first.getVisibility() == View.GONE);
		seconds(5);
		waitFor(() -> display.adView != first);
		assertEquals(1, ads.server.requests("/second.png").size());
		assertEquals(View.VISIBLE, display.adView.getVisibility());
		assertNull(first.getParent());
	}

	@Test
	public void tapReportsTheClickOnceAndOpensTheLanding() throws Exception {
		AdHostActivity outside = shownBanner("tap0", "'landing_html':0");
		tap(outside.adDisplay);
		// A second tap must not report the click again.
		tap(outside.adDisplay);
		Intent view = shadowOf(outside).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://landing.example/tap0", view.getDataString());
		waitFor(() -> ads.server.requests("/click").size() == 1);
		Thread.sleep(200);
		assertEquals(1, ads.server.requests("/click").size());
		// With no webViewParams the click URL ends in "&null". Set params are appended instead.
		assertTrue(ads.server.requests("/click").get(0).uri.endsWith("/click?c=tap0&null"));

		// landing_html 1 opens an in-app dialog. Its prelanding image covers the page until the
		// next step runs.
		AdHostActivity inside = shownBanner("tap1", "'landing_html':1,'prelanding':{'portrait':'" + ads.image("/pre.png") + "'}");
		assertEquals(1, ads.server.requests("/pre.png").size());
		inside.adDisplay.webViewParams = "src=x";
		tap(inside.adDisplay);
		waitFor(() -> ads.server.requests("/click").get(ads.server.requests("/click").size() - 1).uri.endsWith("/click?c=tap1&src=x"));
		Dialog dialog = inside.adDisplay.landingHtmlDialog;
		assertTrue(dialog.isShowing());
		assertEquals("http://landing.example/tap1", shadowOf((WebView) dialog.findViewById(101)).getLastLoadedUrl());
		assertNotNull(((ImageView) dialog.findViewById(102)).getDrawable());
		seconds(0);
		assertNull(dialog.findViewById(102));
		View close = ((android.view.ViewGroup) dialog.findViewById(101).getParent()).getChildAt(1);
		assertEquals("X", ((android.widget.Button) close).getText().toString());
		tap(close);
		assertFalse(dialog.isShowing());

		// landing_html 3 shows a splash dialog with the page's WebView beside it.
		AdHostActivity browser = shownBanner("tap3", "'landing_html':3");
		tap(browser.adDisplay);
		seconds(0);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertNotNull(splash.findViewById(101010101));
		assertEquals("http://landing.example/tap3", ((WebView) ((android.view.ViewGroup) splash.findViewById(101010101).getParent()).getChildAt(0)).getUrl());
	}

	@Test
	public void drawerShowsTheLandingPageAndRefreshes() throws Exception {
		// landing_html 2 in a "DRAWER" host shows the landing page in a WebView inside the
		// display.
		ads.ad("drawer", "{'type':1,'close':1,'landing_html':2,'landing':'http://landing.example/drawer','delay':1,'show':1,'interval':1,'repeat':1,"
				+ "'banners':{'portrait':'" + ads.image("/d.png") + "'},'hit':['" + ads.server.url("/hit?d") + "']}");
		AdHostActivity host = ads.host("drawer", "DRAWER");
		AdDisplay display = host.adDisplay;
		waitFor(() -> display.drawerWebView != null);
		assertEquals("http://landing.example/drawer", shadowOf(display.drawerWebView).getLastLoadedUrl());
		assertEquals(display, display.drawerWebView.getParent());
		waitFor(() -> ads.server.requests("/hit").size() == 1);

		WebView web = display.drawerWebView;
		// target=_blank links open outside the app. Other links load in the same WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://landing.example/more?target=_blank");
		assertEquals("http://landing.example/more?target=_blank", shadowOf(host).getNextStartedActivity().getDataString());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://landing.example/inside");
		assertEquals("http://landing.example/inside", shadowOf(web).getLastLoadedUrl());

		// The refetch comes after 6 s, not 5.5 s. Another follows 6 s later, and the same WebView
		// is kept.
		seconds(3 * 2 - 0.5);
		assertEquals(1, ads.server.requests("/vm/json/").size());
		seconds(0.5);
		waitFor(() -> ads.server.requests("/vm/json/").size() == 2);
		waitFor(() -> ads.server.requests("/hit").size() == 2);
		assertEquals(web, display.drawerWebView);
		seconds(3 * 2);
		waitFor(() -> ads.server.requests("/vm/json/").size() == 3);

		// An ad without landing_html 2 shows as a normal banner even in a drawer host.
		ads.ad("banner", "{'type':1,'close':1,'landing_html':0,'landing':'http://landing.example/b','banners':{'portrait':'" + ads.image("/b.png") + "'}}");
		AdHostActivity banner = ads.host("banner", "DRAWER");
		waitFor(() -> banner.adDisplay.adView != null && banner.adDisplay.adView.getParent() == banner.adDisplay);
		assertNull(banner.adDisplay.drawerWebView);
		tap(banner.adDisplay);
		assertEquals("http://landing.example/b", shadowOf(banner).getNextStartedActivity().getDataString());
	}

	@Test
	public void createdBannerComesOnTheMainThreadAndAFailedSplashReportsItsError() throws Exception {
		List<Object> calls = new ArrayList<>();
		ads.ad("made", "{'type':1,'banners':{'portrait':'" + ads.image("/made.png") + "'}}");
		ads.ad("fails", "{'type':4,'landing':'http://fail.example/s'}");
		for (String hash : List.of("made", "fails")) {
			int before = calls.size();
			// Started on a background thread. The created view must still be handed over on the
			// main looper. The type 4 ad must end in a parse error.
			new Thread(new CreateDalvavelAdAndAdViewRunnable(Robolectric.buildActivity(Activity.class).setup().get(), new DalvavelAdRequest(hash, SetAdSize.XX_LARGE, false, false, false, false), DalvavelLandingHtml.SHOW_DEFAULT) {
				@Override
				public void onAdViewCreated(View adView) {
					calls.add(Looper.myLooper() == Looper.getMainLooper());
				}

				@Override
				public void onDalvavelAdParseError() {
					calls.add("error");
				}
			}).start();
			waitFor(() -> calls.size() > before);
		}
		assertEquals(List.of(true, "error"), calls);
	}

	@Test
	public void adMobBannerAndInterstitialLoadThroughTheAdLibrary() throws Exception {
		ads.ad("admob", "{'type':2,'close':1,'delay':3,'show':10,'publisher_id':'pub-1'}");
		AdDisplay display = ads.host("admob", null).adDisplay;
		waitFor(() -> display.adView != null);
		assertTrue(display.adView instanceof AdView);
		// delay 3: not loaded at 2.5 s, loaded at 3 s.
		seconds(2.5);
		assertFalse(logged("banner pub-1 320x50 loaded"));
		seconds(0.5);
		assertTrue(logged("banner pub-1 320x50 loaded"));

		ads.ad("inter", "{'type':5,'close':1,'show':10,'publisher_id':'pub-5'}");
		AdDisplay interstitial = ads.host("inter", null).adDisplay;
		waitFor(() -> interstitial.interstitialAd != null);
		seconds(0);
		assertTrue(logged("interstitial pub-5 shown"));
	}

	@Test
	public void hostCallsReachTheAd() throws Exception {
		ads.ad("host", "{'type':2,'close':1,'show':10,'publisher_id':'pub-h'}");
		AdHostActivity host = ads.host("host", null);
		AdDisplay display = host.adDisplay;
		waitFor(() -> display.adView != null);
		display.pause();
		display.resume();
		assertTrue(logged("banner pub-h paused"));
		assertTrue(logged("banner pub-h resumed"));

		display.refreshAd();
		waitFor(() -> ads.server.requests("/vm/json/").size() == 2);

		View adView = display.adView;
		display.destroy();
		assertNull(adView.getParent());
		assertTrue(logged("banner pub-h destroyed"));

		// destroyAd removes the display from its parent only once the main looper runs.
		display.destroyAd();
		seconds(0);
		assertTrue(display.isDestroying);
		assertNull(display.getParent());
		assertNull(display.adView);
	}

	@Test
	public void closeDrawerButtonClosesItsDrawer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MultiDirectionSlidingDrawer drawer = new MultiDirectionSlidingDrawer(activity);
		CloseDrawerButton button = new CloseDrawerButton(activity);
		button.setmDrawer(drawer);
		drawer.addView(button);
		FrameLayout root = new FrameLayout(activity);
		root.addView(drawer);
		activity.setContentView(root);
		tap(button);
		// The drawer closes with an animation, so it is still visible right after the tap and gone
		// after 0.5 s.
		assertEquals(View.VISIBLE, drawer.getVisibility());
		seconds(0.5);
		assertEquals(View.GONE, drawer.getVisibility());
	}

	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdMobStandIn")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
