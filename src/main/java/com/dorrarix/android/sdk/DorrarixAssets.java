package com.dorrarix.android.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The close button's built-in images, shipped as Java resources beside this class.
 */
class DorrarixAssets {

	private static Bitmap load(String name) {
		// A missing image or a failed read gives null.
		try (InputStream in = DorrarixAssets.class.getResourceAsStream(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	static Bitmap closeBlankImage() {
		return load("close_blank.png");
	}

	static Bitmap closeIconImage() {
		return load("close_icon.png");
	}
}
