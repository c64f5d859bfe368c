package com.dalvavel.adsdk;

import static com.dalvavel.adsdk.AdServerRule.seconds;
import static com.dalvavel.adsdk.AdServerRule.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
		ads.ad("example", "{'type':1,'close':1,'delay':1,'show':30,'landing_html':0,'landing':'http://landing.example/',"
				+ "'banners':{'portrait':'" + ads.image("/banner.png") + "'},'hit':['" + ads.server.url("/hit?ad=example") + "'],"
				+ "'click':['" + ads.server.url("/click?ad=example") + "']}");
		AdHostActivity host = Robolectric.buildActivity(AdHostActivity.class).setup().get();
		AdDisplay display = host.adDisplay;
		waitFor(() -> display.adView != null);
		System.out.println("fetched: " + ads.server.requests("/vm/json/").get(0));
		seconds(1);
		System.out.println("shown: " + (display.adView.getVisibility() == View.VISIBLE));
		waitFor(() -> !ads.server.requests("/hit").isEmpty());
		System.out.println("hits: " + ads.server.requests("/hit"));
		display.performClick();
		waitFor(() -> !ads.server.requests("/click").isEmpty());
		System.out.println("click: " + ads.server.requests("/click"));
		System.out.println("landing opened: " + org.robolectric.Shadows.shadowOf(host).getNextStartedActivity());

		View root = host.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		Bitmap shot = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/dalvavel-example.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/dalvavel-example.png");
	}
}
