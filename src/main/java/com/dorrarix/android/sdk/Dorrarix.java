package com.dorrarix.android.sdk;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * The SDK's shared state: the web view waiting for a photo or an HTML5 video, and when ads last
 * played on their own.
 */
public class Dorrarix {
	private static Dorrarix instance = null;

	// Least time between two autoplays of the same ad size, in ms
	static final long AUTOPLAY_INTERVAL = 60 * 1000;

	/**
	 * Soft references may be cleared when memory runs low; get() can return null.
	 */
	SoftReference<DorrarixWebView> cameraWebview = null;
	SoftReference<View> secondaryView = null;

	/**
	 * Synchronized, so every thread gets the same instance.
	 */
	static synchronized Dorrarix getInstance() {
		if (instance == null) {
			instance = new Dorrarix();
		}
		return instance;
	}

	boolean hasBeenIntervalSinceLastAutoplay(String adSize) {
		// A size that never autoplayed counts as due.
		Long last = DorrarixAdView.lastAutoplayTime.get(adSize);
		// Exactly 60000 ms after the last autoplay already counts as due.
		return last == null || System.currentTimeMillis() - last >= AUTOPLAY_INTERVAL;
	}

	/** The MRAID script the stub loads: the stub file that getMRAIDStub writes beside the cached ad */
	String getMraidBootLoaderUrl() {
		return "mraid.js";
	}

	/** Requests each tracking pixel in the background */
	static void firePixels(List<String> urls) {
		for (String url : urls) {
			// Each pixel gets its own thread, so the requests run in no fixed order.
			new Thread(new FetchImageThread(url, new BitmapHandler())).start();
		}
	}

	/**
	 * A dialog button listener that carries the objects its click needs.
	 */
	static abstract class ObjectOnClickListener implements DialogInterface.OnClickListener {
		Object obj1;
		Object obj2;

		ObjectOnClickListener(Object obj1) {
			// The second object is null.
			this(obj1, null);
		}

		ObjectOnClickListener(Object obj1, Object obj2) {
			this.obj1 = obj1;
			this.obj2 = obj2;
		}
	}

	/**
	 * Fetches an image, or just requests a tracking URL, and hands the bitmap (null when there is
	 * none) to its handler.
	 */
	static class FetchImageThread implements Runnable {
		final String url;
		final BitmapHandler handler;

		FetchImageThread(String url, BitmapHandler handler) {
			this.url = url;
			this.handler = handler;
		}

		public void run() {
			Bitmap bitmap = null;
			try {
				// Any failure leaves the bitmap null; the handler is told either way.
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try {
					InputStream in = connection.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) { }
			// Message 0 carries the bitmap, or null.
			handler.sendMessage(handler.obtainMessage(0, bitmap));
		}
	}

	/**
	 * Receives a fetched bitmap on the main thread.
	 */
	static class BitmapHandler extends Handler {
		BitmapHandler() {
			// Messages are handled on the main thread, whatever thread sends them.
			super(Looper.getMainLooper());
		}
	}
}
