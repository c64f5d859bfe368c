package com.dorrarix.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalvavel.adsdk.PageLoadingWebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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

	static DorrarixBrowserActivity open(String type, String data) {
		Intent intent = new Intent();
		String packageName = "com.brinevan.cb.api";
		intent.setClassName(packageName, DorrarixBrowserActivity.class.getName()).putExtra(packageName + ".type", type).putExtra(packageName + ".data", data);
		DorrarixBrowserActivity activity = Robolectric.buildActivity(DorrarixBrowserActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void run() throws Exception {
		DorrarixBrowserActivity browser = open("browser", "{\"url\":\"http://www.example.com/\",\"browserType\":\"minimal\"}");
		System.out.println("browser loaded: " + ((DorrarixBrowserActivity.DorrarixBrowser) browser.view).getWebView().getUrl());

		DorrarixBrowserActivity expander = open("expander", "{\"html\":\"<html><body>Expanded ad</body></html>\"}");
		DorrarixWebView ad = ((DorrarixBrowserActivity.DorrarixExpander) expander.view).webview;
		System.out.println("expander loaded: " + ad.loaded + ", page script: " + shadowOf(ad).getLastLoadedUrl().substring(0, 50) + "...");

		View root = expander.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 480);
		Bitmap shot = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/dorrarix-example.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/dorrarix-example.png");
	}
}
