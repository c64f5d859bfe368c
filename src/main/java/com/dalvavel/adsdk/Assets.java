package com.dalvavel.adsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Built-in images of the SDK. They ship as Java resources beside this class, since the SDK has no
 * resources of its own and no Context here.
 */
public final class Assets {

	private Assets() {
	}

	private static Bitmap load(String name) {
		// The name is resolved beside this class; a missing file leaves the bitmap null.
		try (InputStream in = Assets.class.getResourceAsStream(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** Background of the splash screen's close button */
	public static Drawable closeButtonDrawable() {
		// System resources stand in for a Context to give the bitmap a density.
		return new BitmapDrawable(Resources.getSystem(), load("close_button.png"));
	}

	public static Bitmap navBackButtonBitmap() {
		return load("nav_back.png");
	}

	public static Bitmap navNextButtonBitmap() {
		return load("nav_next.png");
	}

	public static Bitmap navRefreshButtonBitmap() {
		return load("nav_refresh.png");
	}

	public static Bitmap navOpenBrowserButtonBitmap() {
		return load("nav_open_browser.png");
	}
}
