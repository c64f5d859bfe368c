package com.dorrarix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * NATIVE graphics makes BitmapFactory decode the real PNG and JPEG bytes, so the 40x30 size
 * checked below comes from actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DorrarixCameraTest {

	final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	/** The device's media store: it keeps the one photo the camera took */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static, so the test can set it without a handle on the instance Robolectric creates.
		 * query reads it when it is called, so it is set before the result is delivered.
		 */
		static String photoPath;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert gets id 1, whatever its values; query ignores the id anyway.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Any query gets this one row of photo path, id 1 and orientation 0, whatever its uri,
			// projection or selection.
			MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION });
			row.addRow(new Object[] { photoPath, 1, 0 });
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Before
	public void mediaStore() {
		// Registered under the media store's authority so media store calls reach this provider;
		// @Before registers it again ahead of every test.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** A web view of an inline ad that asked for a photo of the given size */
	DorrarixWebView waitingWebView(int width, int height) {
		DorrarixAdView adView = new DorrarixAdView(host, "300x50");
		adView.loadAd("<p>ad</p>", null);
		DorrarixWebView webview = (DorrarixWebView) adView.getChildAt(0);
		// The size the page asked for; the photo test expects the output at exactly this size.
		webview.getJavascriptInterface().photoWidth = width;
		webview.getJavascriptInterface().photoHeight = height;
		// The test expects this reference to be cleared once the page has been answered.
		Dorrarix.getInstance().cameraWebview = new SoftReference<DorrarixWebView>(webview);
		return webview;
	}

	ActivityController<DorrarixBrowserActivity> camera() {
		// The type extra is keyed by the package name plus ".type", and "camera" asks for the
		// capture flow. setup() runs the activity up to resumed, so the capture intent has already
		// started on return.
		Intent intent = new Intent().setClassName(host.getPackageName(), DorrarixBrowserActivity.class.getName())
				.putExtra(host.getPackageName() + ".type", "camera");
		return Robolectric.buildActivity(DorrarixBrowserActivity.class, intent).setup();
	}

	@Test
	public void photoReachesThePageScaledAsBase64Jpeg() throws Exception {
		DorrarixWebView webview = waitingWebView(40, 30);
		DorrarixBrowserActivity activity = camera().get();
		// The capture must be started for a result and told to write to the activity's imageUri.
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(activity.imageUri, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// An 80x80 PNG goes in and a 40x30 JPEG is expected back, so the output takes the
		// requested size exactly rather than staying square.
		File photo = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(PngBytes.square(80));
		}
		MediaStoreProvider.photoPath = photo.getAbsolutePath();
		// Result data is null, as camera apps may return when they have written to EXTRA_OUTPUT.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

		String call = shadowOf(webview).getLastLoadedUrl();
		assertTrue(call, call.contains("photoTaken("));
		// 11 is the length of "photoTaken(". Wrapping the argument in brackets lets JSONArray
		// parse and unescape the quoted string, and lastIndexOf finds the call's closing
		// parenthesis.
		String base64 = new JSONArray("[" + call.substring(call.indexOf("photoTaken(") + 11, call.lastIndexOf(')')) + "]").getString(0);
		// Base64 resolves to the class in this package, not android.util.Base64, which is not
		// imported.
		byte[] jpeg = Base64.decode(base64);
		// FF D8 opens every JPEG, so the PNG was re-encoded, not passed through.
		assertEquals(0xFF, jpeg[0] & 0xFF);
		assertEquals(0xD8, jpeg[1] & 0xFF);
		Bitmap scaled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(40, scaled.getWidth());
		assertEquals(30, scaled.getHeight());
		// Cleared, so a later capture result cannot reach this page.
		assertNull(Dorrarix.getInstance().cameraWebview);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledOrMissingCaptureTellsThePage() {
		// The size is 0x0 because the cancel path is expected to send no photo.
		DorrarixWebView webview = waitingWebView(0, 0);
		DorrarixBrowserActivity activity = camera().get();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(webview).getLastLoadedUrl().contains("photoCanceled(\"User canceled.\")"));
		assertTrue(activity.isFinishing());

		// A second camera activity, started after the first has answered the page, starts no
		// capture and finishes at once.
		DorrarixBrowserActivity unwanted = camera().get();
		assertNull(shadowOf(unwanted).getNextStartedActivityForResult());
		assertTrue(unwanted.isFinishing());
	}
}
