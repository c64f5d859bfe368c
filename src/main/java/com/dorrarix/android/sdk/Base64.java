package com.dorrarix.android.sdk;

/**
 * Standard Base64, as the ad pages send images and as photos go back to them.
 */
class Base64 {

	static byte[] decode(String s) {
		// The MIME decoder skips line breaks, so wrapped input decodes.
		return java.util.Base64.getMimeDecoder().decode(s);
	}

	static String encodeBytes(byte[] source) {
		// Output has no line breaks.
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
