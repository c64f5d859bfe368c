package com.dorrarix.android.sdk;

import static com.dalvavel.adsdk.AdServerRule.seconds;
import static com.dalvavel.adsdk.AdServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.AdServerRule;
import com.dalvavel.adsdk.PageLoadingWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class DorrarixBrowserActivityTest {

	@Rule
	public AdServerRule server = new AdServerRule();

	final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	/** The intent that opens a surface, built as DorrarixWebView builds its one */
	Intent intent(String type, String data) {
		// Extras are keyed by package name: <package>.type picks the surface and <package>.data
		// carries its JSON. Null data leaves the data extra out.
		Intent intent = new Intent();
		String packageName = host.getPackageName();
		intent.setClassName(packageName, DorrarixBrowserActivity.class.getName()).putExtra(packageName + ".type", type);
		return data == null ? intent : intent.putExtra(packageName + ".data", data);
	}

	DorrarixBrowserActivity open(String type, String data) {
		DorrarixBrowserActivity activity = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent(type, data)).setup().get();
		// This runs the page loads posted during setup.
		seconds(0);
		return activity;
	}

	static boolean back(Activity activity) {
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static boolean menu(Activity activity, int id) {
		return activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void browserLoadsFollowsLinksAndHasItsMenu() {
		DorrarixBrowserActivity activity = open("browser", "{'url':'http://site.example/a'}".replace('\'', '"'));
		WebView web = ((DorrarixBrowserActivity.DorrarixBrowser) activity.view).getWebView();
		assertEquals("http://site.example/a", shadowOf(web).getLastLoadedUrl());

		// http(s) links and relative URLs stay in this web view.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://site.example/b");
		assertEquals("https://site.example/b", web.getUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "c.html");
		assertEquals("c.html", web.getUrl());
		// tel: leaves the web view as an intent for another app.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:555");
		assertEquals("tel:555", shadowOf(activity).getNextStartedActivity().getDataString());
		// With activity checks on, a scheme no app handles is still reported as handled.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "noapp:x"));

		// Back steps to the previous page instead of closing. Menu 1 goes forward and menu 2
		// finishes.
		assertTrue(back(activity));
		assertEquals("https://site.example/b", web.getUrl());
		assertTrue(menu(activity, 1));
		assertEquals("c.html", web.getUrl());
		assertTrue(menu(activity, 2));
		assertTrue(activity.isFinishing());

		// With cachedHTML the page comes from that data, with url as its base, instead of being
		// fetched.
		DorrarixBrowserActivity cached = open("browser", "{'url':'http://base.example/','cachedHTML':'<p>hi</p>','browserType':'minimal'}".replace('\'', '"'));
		DorrarixBrowserActivity.DorrarixBrowser browser = (DorrarixBrowserActivity.DorrarixBrowser) cached.view;
		assertEquals("http://base.example/", shadowOf(browser.getWebView()).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>hi</p>", shadowOf(browser.getWebView()).getLastLoadDataWithBaseURL().data);
		// In the minimal browser the second child closes it.
		tap(browser.getChildAt(1));
		assertTrue(cached.isFinishing());
	}

	@Test
	public void expanderShowsTheAdWithItsCloseButtonAndExits() {
		DorrarixBrowserActivity activity = open("expander", "{\"html\":\"<p>expanded</p>\"}");
		DorrarixBrowserActivity.DorrarixExpander expander = (DorrarixBrowserActivity.DorrarixExpander) activity.view;
		DorrarixWebView web = expander.webview;
		assertTrue(web.loaded);
		assertTrue(expander.open);
		assertSame(expander, expander.closeButton.getParent());

		// Progress under 100 animates the close icon; 100 stops the animation.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
		assertNotNull(expander.closeButton.iconImage.getAnimation());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertNull(expander.closeButton.iconImage.getAnimation());

		// The script's answer is [image, orientations, null]: a base64 PNG of 48 px becomes the
		// custom close image.
		String image = android.util.Base64.encodeToString(PngBytes.square(48), android.util.Base64.NO_WRAP);
		shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("[\"" + image + "\",\"Portrait, LandscapeLeft\",null]");
		assertNotNull(expander.closeButton.customImage);
		// At 270 degrees the button sits at the top right.
		expander.orientationListener.onOrientationChanged(270);
		int[] rules = ((RelativeLayout.LayoutParams) expander.closeButton.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);

		// Screen off and on reach the page as adWillBecomeHidden() and adDidReturnFromHidden();
		// seconds(0) delivers the broadcasts.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		seconds(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("adWillBecomeHidden()"));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		seconds(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("adDidReturnFromHidden()"));

		// Back is consumed and closing takes 0.5 s: the surface is not finishing at 0.4 s and is
		// finishing by 0.5 s.
		assertTrue(back(activity));
		seconds(0.4);
		assertFalse(activity.isFinishing());
		seconds(0.1);
		assertTrue(activity.isFinishing());

		DorrarixBrowserActivity tapped = open("expander", "{\"html\":\"<p>expanded</p>\"}");
		// A tap on the surface closes it the same way.
		tap(tapped.view);
		seconds(0.5);
		assertTrue(tapped.isFinishing());
	}

	@Test
	public void expanderHearsHiddenAndReturnedWhenTheAdOpenedAnApp() {
		SensorManager sensors = host.getSystemService(SensorManager.class);
		// An accelerometer must exist for the expander to register its one listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<DorrarixBrowserActivity> controller = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent("expander", "{\"html\":\"<p>x</p>\"}")).setup();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		seconds(0);
		DorrarixBrowserActivity.DorrarixExpander expander = (DorrarixBrowserActivity.DorrarixExpander) controller.get().view;
		DorrarixWebView web = expander.webview;
		web.onDraw(new android.graphics.Canvas());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:555");
		// After the ad opened another app, stopping reports hidden and unregisters the sensor.
		// Restarting reports the return and registers it again, without finishing.
		assertTrue(expander.wasAdActivity);
		controller.pause().stop();
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("adWillBecomeHidden()"));
		assertEquals(0, shadowOf(sensors).getListeners().size());
		controller.restart().start().resume();
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("adDidReturnFromHidden()"));
		assertEquals(1, shadowOf(sensors).getListeners().size());
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void fullScreenAdShowsItsWebViewOnceLoaded() {
		DorrarixFullScreenAdView ad = new DorrarixFullScreenAdView(host);
		// The fullscreen surface is started once the page has loaded on the looper.
		ad.loadAd("<p>interstitial</p>");
		seconds(0);
		Intent opened = shadowOf(host).getNextStartedActivity();
		assertEquals("fullscreen", opened.getStringExtra(host.getPackageName() + ".type"));
		DorrarixBrowserActivity activity = Robolectric.buildActivity(DorrarixBrowserActivity.class, opened).setup().get();
		DorrarixBrowserActivity.DorrarixFullScreenAd surface = (DorrarixBrowserActivity.DorrarixFullScreenAd) activity.view;
		// The surface takes over the ad's own web view and becomes its bridge's expander activity.
		assertSame(ad.webview, surface.webview);
		assertSame(surface, ad.webview.getParent());
		assertSame(surface, ad.webview.getJavascriptInterface().expanderActivity);
		ad.webview.onDraw(new Canvas());
		// This scheme is consumed by the web view, not loaded.
		assertTrue(shadowOf(ad.webview).getWebViewClient().shouldOverrideUrlLoading(ad.webview, "mobclix://open"));

		ad.webview.loadUrl("http://landing.example/1");
		seconds(0);
		// goBack goes to the data page, and menu 1 then returns to landing/1.
		ad.webview.goBack();
		assertTrue(menu(activity, 1));
		assertEquals("http://landing.example/1", ad.webview.getUrl());
		// Here back is consumed without finishing; menu 2 closes after a looper turn.
		assertTrue(back(activity));
		assertFalse(activity.isFinishing());
		assertTrue(menu(activity, 2));
		seconds(0);
		assertTrue(activity.isFinishing());

		DorrarixFullScreenAdView second = new DorrarixFullScreenAdView(host);
		second.loadAd("<p>again</p>");
		seconds(0);
		DorrarixBrowserActivity backed = Robolectric.buildActivity(DorrarixBrowserActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// With no page history, back finishes the surface after a looper turn.
		assertTrue(back(backed));
		seconds(0);
		assertTrue(backed.isFinishing());
	}

	@Test
	public void videoLoadsItsImagesOneByOneThenPlays() throws Exception {
		String data = ("{'videoUrl':'http://video.example/ad.mp4','backgroundImageUrl':'" + server.image("/bg.png")
				+ "','bannerImageUrl':'" + server.image("/banner.png") + "','landingUrl':'http://landing.example/video'}").replace('\'', '"');
		// Only created, so the hidden video view can be checked before loading starts.
		ActivityController<DorrarixBrowserActivity> controller = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent("video", data)).create();
		DorrarixBrowserActivity activity = controller.get();
		DorrarixBrowserActivity.DorrarixVideoView video = (DorrarixBrowserActivity.DorrarixVideoView) activity.view;
		assertEquals(View.INVISIBLE, video.mVideoView.getVisibility());
		// The local server may answer within the start: the dialog was shown, and is gone once loaded
		controller.start().postCreate(null).resume().visible();
		assertTrue(ShadowDialog.getShownDialogs().contains(video.mProgressDialog));
		waitFor(() -> video.loadComplete);
		// Exactly two requests, background image first: the images load one after the other,
		// before playing.
		assertEquals(2, server.server.requests().size());
		assertTrue(server.server.requests().get(0).uri.endsWith("/bg.png"));
		assertFalse(video.mProgressDialog.isShowing());
		assertNotNull(video.mBackgroundImage.getDrawable());
		assertSame(video, video.mBannerImage.getParent());
		assertEquals(View.VISIBLE, video.mVideoView.getVisibility());
		assertTrue(video.mVideoView.isPlaying());
		tap(video.mBannerImage);
		assertEquals("http://landing.example/video", shadowOf(activity).getNextStartedActivity().getDataString());
		back(activity);
		assertTrue(activity.isFinishing());

		DorrarixBrowserActivity cancelled = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent("video", data)).setup().get();
		((DorrarixBrowserActivity.DorrarixVideoView) cancelled.view).mProgressDialog.cancel();
		seconds(0);
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void html5VideoGoesThroughTheUiAndTheSurfaceStopsIt() {
		DorrarixFullScreenAdView ad = new DorrarixFullScreenAdView(host);
		ad.loadAd("<p>video</p>");
		seconds(0);
		DorrarixBrowserActivity activity = Robolectric.buildActivity(DorrarixBrowserActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		ad.webview.onDraw(new android.graphics.Canvas());
		FrameLayout custom = new FrameLayout(activity);
		boolean[] hidden = new boolean[1];
		WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;
		// Page video goes fullscreen into mFrame; back hides it through the callback and keeps the
		// activity open.
		shadowOf(ad.webview).getWebChromeClient().onShowCustomView(custom, callback);
		assertTrue(activity.getDorrarixUI().isFullscreen());
		assertSame(activity.mFrame, custom.getParent());
		assertTrue(back(activity));
		assertTrue(hidden[0]);
		assertNull(custom.getParent());
		assertFalse(activity.isFinishing());

		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(page);
		android.widget.VideoView playing = new android.widget.VideoView(page);
		playing.setFocusable(true);
		frame.addView(playing);
		page.setContentView(frame);
		playing.requestFocus();
		Object[] stopped = new Object[1];
		// The html5Video surface plays the focused VideoView of the stored secondary view.
		// Stopping pauses and drops it, hides the custom view through this callback, clears the
		// callback and finishes.
		ad.webview.mCustomViewCallback = (WebChromeClient.CustomViewCallback) () -> stopped[0] = "hidden";
		Dorrarix.getInstance().cameraWebview = new java.lang.ref.SoftReference<>(ad.webview);
		Dorrarix.getInstance().secondaryView = new java.lang.ref.SoftReference<View>(frame);
		ActivityController<DorrarixBrowserActivity> controller = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent("html5Video", null)).setup();
		DorrarixBrowserActivity.DorrarixHTML5Video surface = (DorrarixBrowserActivity.DorrarixHTML5Video) controller.get().view;
		assertSame(playing, surface.video);
		assertTrue(playing.isPlaying());
		controller.pause().stop();
		assertFalse(playing.isPlaying());
		assertNull(surface.video);
		assertEquals("hidden", stopped[0]);
		assertNull(ad.webview.mCustomViewCallback);
		assertTrue(controller.get().isFinishing());
	}
}
