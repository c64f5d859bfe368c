package com.dorrarix.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalvavel.adsdk.PageLoadingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testing.Screens;

/**
 * The Dorrarix example: opens the browser surface on a page and the expander on an ad page, as
 * the SDK's intents do, prints what each loaded and saves the expander's screen to
 * target/dorrarix-example.png.
 * Run: mvn -q test -Dtest=DorrarixExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DorrarixExample {

	/**
	 * Builds the intent as the SDK does: a type extra and a JSON data extra, both named after the
	 * component's package.
	 */
	static DorrarixBrowserActivity open(String type, String data) {
		Intent intent = new Intent();
		String packageName = "com.brinevan.cb.api";
		intent.setClassName(packageName, DorrarixBrowserActivity.class.getName()).putExtra(packageName + ".type", type).putExtra(packageName + ".data", data);
		DorrarixBrowserActivity activity = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent).setup().get();
		// Runs the tasks posted to the main looper, so the loads printed below have already
		// happened.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void run() throws Exception {
		DorrarixBrowserActivity browser = open("browser", "{\"url\":\"http://www.example.com/\",\"browserType\":\"minimal\"}");
		System.out.println("browser loaded: " + ((DorrarixBrowserActivity.DorrarixBrowser) browser.view).getWebView().getUrl());

		DorrarixBrowserActivity expander = open("expander", "{\"html\":\"<html><body>Expanded ad</body></html>\"}");
		DorrarixWebView ad = ((DorrarixBrowserActivity.DorrarixExpander) expander.view).webview;
		// substring(0, 50) throws if the last loaded url is shorter than 50 characters or absent.
		System.out.println("expander loaded: " + ad.loaded + ", page script: " + shadowOf(ad).getLastLoadedUrl().substring(0, 50) + "...");

		// FileOutputStream creates no folders, so target/ must already exist, as it does in a
		// Maven build.
		Screens.save(expander, 320, 480, "target/dorrarix-example.png");
	}
}
