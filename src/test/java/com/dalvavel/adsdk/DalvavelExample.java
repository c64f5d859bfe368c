package com.dalvavel.adsdk;

import static com.dalvavel.adsdk.AdServerRule.seconds;
import static com.dalvavel.adsdk.AdServerRule.waitFor;
import static testing.Screens.tap;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testing.Screens;

/**
 * The Dalvavel example: a host screen with the banner of its layout, served by the ad server
 * stand-in. Prints what the ad did and saves the screen to target/dalvavel-example.png.
 * Run: mvn -q test -Dtest=DalvavelExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DalvavelExample {

	@Rule
	public AdServerRule ads = new AdServerRule();

	@Test
	public void run() throws Exception {
		// The banner, hit and click URLs all point at the local server, so each of these requests
		// is recorded.
		ads.ad("example", "{'type':1,'close':1,'delay':1,'show':30,'landing_html':0,'landing':'http://landing.example/',"
				+ "'banners':{'portrait':'" + ads.image("/banner.png") + "'},'hit':['" + ads.server.url("/hit?ad=example") + "'],"
				+ "'click':['" + ads.server.url("/click?ad=example") + "']}");
		AdHostActivity host = Robolectric.buildActivity(AdHostActivity.class).setup().get();
		AdDisplay display = host.adDisplay;
		// The ad view exists only after the background fetch, so the test waits for it.
		waitFor(() -> display.adView != null);
		System.out.println("fetched: " + ads.server.requests("/vm/json/").get(0));
		// The ad's delay is 1, so one second of looper time should bring the banner up.
		seconds(1);
		System.out.println("shown: " + (display.adView.getVisibility() == View.VISIBLE));
		waitFor(() -> !ads.server.requests("/hit").isEmpty());
		System.out.println("hits: " + ads.server.requests("/hit"));
		// A tap should send the click URL and start the landing page, printed below.
		tap(display);
		waitFor(() -> !ads.server.requests("/click").isEmpty());
		System.out.println("click: " + ads.server.requests("/click"));
		System.out.println("landing opened: " + org.robolectric.Shadows.shadowOf(host).getNextStartedActivity());

		// Real pixels are drawn only because the class runs in native graphics mode.
		Screens.save(host, 320, 480, "target/dalvavel-example.png");
	}
}
