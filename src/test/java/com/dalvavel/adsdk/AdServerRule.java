package com.dalvavel.adsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import adserver.AdServer;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/** Runs the ad server stand-in as the SDK's proxy for one test, with the helpers the tests share. */
public class AdServerRule extends ExternalResource {

	public AdServer server;

	@Override
	protected void before() throws Exception {
		server = new AdServer();
		// Each test gets a new server, so served ads and recorded requests never carry over
		// between tests.
		server.useAsProxy();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Serves the ad; single quotes in json stand for double quotes */
	public void ad(String hash, String json) {
		// For example {'type':1} is served as {"type":1}, so a JSON string holding a real single
		// quote can't be written this way.
		server.putAd(hash, json.replace('\'', '"'));
	}

	/** A served PNG image under path */
	public String image(String path) throws Exception {
		// Every path serves the same nav_next.png bytes, whatever its name says.
		try (InputStream in = Assets.class.getResourceAsStream("nav_next.png")) {
			server.put(path, "image/png", in.readAllBytes());
		}
		return server.url(path);
	}

	public AdHostActivity host(String hash, String adType) {
		Intent intent = new Intent().putExtra(AdHostActivity.EXTRA_HASH, hash).putExtra(AdHostActivity.EXTRA_AD_TYPE, adType);
		return Robolectric.buildActivity(AdHostActivity.class, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while background threads work */
	public static void waitFor(BooleanSupplier condition) {
		// The ten-second limit runs on the wall clock, because background threads are not driven
		// by the looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Idling between polls delivers what background work posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the given seconds pass on the main looper */
	public static void seconds(double seconds) {
		// Fractions are cut to whole milliseconds, so 2.9 gives 2900 ms. Passing 0 only runs what
		// is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}
}
