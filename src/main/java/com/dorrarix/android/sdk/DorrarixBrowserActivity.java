/*
 * Hosts every full-screen surface the SDK opens, chosen by the intent's ".type" extra: a video ad,
 * an in-app browser, an expanded ad, an interstitial, a camera capture or an HTML5 video. onCreate
 * builds the matching nested view, mostly from the ".data" JSON, and places it in mFrame. The
 * lifecycle, key and menu callbacks then switch on type and cast view to that class, so type and
 * view must agree. Video ads download their images one at a time through asyncRequestThreads and
 * ResourceResponseHandler before playback. Ad pages get hide and return notices, and a captured
 * photo goes back to a waiting web view as Base64.
 */
package com.dorrarix.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TableLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class DorrarixBrowserActivity extends Activity {
    // Identifiers for the different Activity types
	private final static int TYPE_VIDEO = 0;
    private final static int TYPE_BROWSER = 2;
    private final static int TYPE_EXPANDER = 3;
	/**
	 * Also the camera request code: onResume starts the capture with requestCode TYPE_CAMERA (4),
	 * and onActivityResult only processes a result carrying that value.
	 */
	private final static int TYPE_CAMERA = 4;
    /**
     * onPause matches this type by its literal value 9 rather than by name.
     */
    private final static int TYPE_FULLSCREEN = 9;
    private final static int TYPE_HTML5_VIDEO = 10;

    // Device orientation constants
    final static String ORIENTATION_PORTRAIT = "Portrait";
    /**
     * These names are the same strings DorrarixCloseButton compares against as literals.
     */
    final static String ORIENTATION_LANDSCAPE_LEFT = "LandscapeLeft";
    final static String ORIENTATION_LANDSCAPE_RIGHT = "LandscapeRight";
    final static String ORIENTATION_PORTRAIT_UPSIDE_DOWN = "PortraitUpsideDown";
    final static String ORIENTATION_FACE_UP = "FaceUp";

	// The type of Activity
    private int type;
    // Used by expander and fullscreen ads for detecting screen state
    ScreenReceiver screenReceiver;
    // The content view for the current type
    View view;
    /**
     * Root content view: the type's view is its first child, and DorrarixUI stacks a web video's
     * custom view over it.
     */
    FrameLayout mFrame;
	/**
	 * MediaStore row reserved in onCreate for the camera type; the capture app writes the photo
	 * there and onActivityResult reads it back from this URI.
	 */
	Uri imageUri;

    String TAG = "dorrarix-browser";

    /**
     * Raw ".data" extra, a JSON string parsed by the browser, expander and video views; the
     * fullscreen, camera and HTML5 video types do not read it.
     */
    private String data = "";

	// Used by dp(size)
    private float scale = 1.0f;

    // Used for WebResource responses
    ResourceResponseHandler handler = new ResourceResponseHandler(this);

    // The list of AsyncResourceThreads threads
    /* package */LinkedList<Thread> asyncRequestThreads = new LinkedList<Thread>();

    /**
     * Capture intent prepared by onCreate for the camera type; it stays null if the MediaStore
     * insert failed, which makes onResume finish instead of launching the camera.
     */
    private Intent forwardingIntent = null;

    DorrarixUI ui;
	
    /**
     * Item ids for the options menu shared by the browser and fullscreen types;
     * onOptionsItemSelected switches on them.
     */
    private final int MENU_BOOKMARK = 0;
    private final int MENU_FORWARD = 1;
    private final int MENU_CLOSE = 2;
	
	// Skips the return-from-hidden notification on the first resume
	boolean firstOpen = true;
	
    /**
     * Reads the ".data" and ".type" extras and builds the view for the type. Window features are
     * requested inside each branch because requestWindowFeature must run before setContentView,
     * which comes last. Any throwable, such as a JSONException from a view constructor, ends in
     * finish().
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            scale = getResources().getDisplayMetrics().density;
            Bundle bundle = getIntent().getExtras();
            data = bundle.getString(getPackageName() + ".data");
            // DorrarixUI is only created on API 12 and later. Below that ui stays null, so every use
            // must check for null first.
            if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                ui = new DorrarixUI(this);
            }
			
            if (bundle.getString(getPackageName() + ".type").equals("video")) {
                type = TYPE_VIDEO;
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                view = new DorrarixVideoView(this, this, data);
            } else if (bundle.getString(getPackageName() + ".type").equals("browser")) {
                type = TYPE_BROWSER;
                requestWindowFeature(Window.FEATURE_PROGRESS);
                view = new DorrarixBrowser(this, this, data);
            } else if (bundle.getString(getPackageName() + ".type").equals("expander")) {
                type = TYPE_EXPANDER;
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                view = new DorrarixExpander(this, this, data);

                // Screen on and off broadcasts go to ScreenReceiver, which passes them to the ad
                // page; onDestroy unregisters it.
                IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new ScreenReceiver(this);
                registerReceiver(screenReceiver, screenStateFilter);
            } else if (bundle.getString(getPackageName() + ".type").equals("fullscreen")) {
                type = TYPE_FULLSCREEN;
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // Takes no data: this view reuses the web view of the interstitial that is already
                // showing.
                view = new DorrarixFullScreenAd(this, this);

                IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new ScreenReceiver(this);
                registerReceiver(screenReceiver, screenStateFilter);
            } else if (bundle.getString(getPackageName() + ".type").equals("camera")) {
                // The camera type has no content view: it reserves a MediaStore image row, builds
                // a capture intent aimed at it and returns before mFrame is built; onResume
                // launches the intent.
                type = TYPE_CAMERA;
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "camera.jpg");
                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                try {
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    // Without a row to write into, forwardingIntent stays null and the next
                    // onResume finishes the activity.
                    return;
                }
                forwardingIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                forwardingIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                forwardingIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                return;
            } else if (bundle.getString(getPackageName() + ".type").equals("html5Video")) {
                type = TYPE_HTML5_VIDEO;
                // The lock keeps the current physical orientation: rotations 1 to 3 pick the
                // reverse variants, which exist only from Gingerbread on.
                int orientation = getResources().getConfiguration().orientation;
                // Example: a device held upside down reports portrait with rotation 2, so on
                // Gingerbread or later REVERSE_PORTRAIT is locked; landscape with rotation 3 gives
                // REVERSE_LANDSCAPE, while landscape with rotation 1 gives plain LANDSCAPE.
                int rotation = getWindowManager().getDefaultDisplay().getOrientation();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD && rotation != 0 && rotation != 3) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD && rotation != 1 && rotation != 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                view = new DorrarixHTML5Video(this, this);

            }

            // mFrame rather than view is the content view so that DorrarixUI can lay a full-screen
            // custom view over view and remove it again.
            mFrame = new FrameLayout(this);
            mFrame.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            setContentView(mFrame);
            mFrame.addView(view);

        } catch (Throwable ex) {
            finish();
        }

    }


    /**
     * Returns null below API 12; DorrarixFullScreen.show hands the value on to the web view's
     * chrome client as it is.
     */
    DorrarixUI getDorrarixUI()
    {
        return ui;
    }


    /**
     * Converts a size in dp to pixels.
     * 
     * @param value The size in dp. 
     * @return The size in pixels. 
     */
    final int dp(int value) {
        // The cast truncates toward zero: at density 1.5, dp(25) is 37 and dp(5) is 7.
        return (int) (scale * value);
    }

    /**
     * The Android Activity method that starts the activity
     */
    public void onStart() {
        // Only the video type does anything here; the other cases are empty.
        super.onStart();

        try {
            switch (type) {
                case TYPE_VIDEO:
                    // If the video is not already loaded, display the ProgressDialog and complete any remaining AsyncResourceThreads
                    if (!((DorrarixVideoView) view).loadComplete) {
                        // The first queued download starts before the dialog exists. Each
                        // completion reaches runNextAsyncRequest as a message on the main looper,
                        // handled only after onStart returns, so mProgressDialog is set before the
                        // final call dismisses it.
                        runNextAsyncRequest();

                        ((DorrarixVideoView) view).mProgressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
                        ((DorrarixVideoView) view).mProgressDialog.setOnCancelListener(new OnCancelListener() {
                            // Cancelling the loading dialog, for example with Back, closes the
                            // whole ad.
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                    // Otherwise, start the already loaded video
                    else {
                        ((DorrarixVideoView) view).mBackgroundImage.setVisibility(View.VISIBLE);
                        ((DorrarixVideoView) view).mVideoView.start();
                    }

                    break;
                case TYPE_BROWSER:
                    break;
                case TYPE_EXPANDER:
                    break;
                case TYPE_CAMERA:
                    break;
            }
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Called when the activity resumes from the background or from a finishing Activity
     */
    public void onResume() {
        super.onResume();

        try {
            switch (type) {
				// The expander falls through to the fullscreen handling, so its view must also be
				// an DorrarixFullScreen.
				case TYPE_EXPANDER:
                case TYPE_FULLSCREEN:
                    ((DorrarixFullScreen) view).webview.getJavascriptInterface().resumeListeners();
                    ((DorrarixFullScreen) view).wasAdActivity = false;
                    // Skipped on the first resume after onCreate, when the ad was never hidden;
                    // later resumes pair with the hidden notice that onStop or ScreenReceiver may
                    // have sent.
                    if (!firstOpen) {
                        ((DorrarixFullScreen) view).webview.getJavascriptInterface().adDidReturnFromHidden();
                    }
                    firstOpen = false;
                    break;
                case TYPE_CAMERA:
                    // After a capture, onActivityResult runs before this resume and clears
                    // cameraWebview, so the repeated onResume reaches finish() instead of
                    // relaunching the camera.
                    if (Dorrarix.getInstance().cameraWebview != null && Dorrarix.getInstance().cameraWebview.get() != null) {
                        if (forwardingIntent != null) {
                            startActivityForResult(forwardingIntent, type);
                        } else {
                            finish();
                        }
                    } else {
                        finish();
                    }
                    break;
            }

        } catch (Exception ex) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Turns the capture result into a call on the waiting web view's script interface:
        // photoTaken with a Base64 JPEG, or photoCanceled with a reason. Afterwards cameraWebview
        // is cleared and the activity finishes.
        try {
            if (Dorrarix.getInstance().cameraWebview == null || Dorrarix.getInstance().cameraWebview.get() == null) {
                finish();
            }

            DorrarixWebView webview = Dorrarix.getInstance().cameraWebview.get();

            if (requestCode == TYPE_CAMERA) {
                try {
                    if (resultCode == RESULT_OK) {
                        File file = convertImageUriToFile(imageUri, this);
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // Scaling happens only when the page set both photoWidth and photoHeight,
                        // and the aspect ratio is not kept: a 3000x4000 photo requested as 320x240
                        // comes out 320x240.
                        if (webview.getJavascriptInterface().photoHeight != 0 && webview.getJavascriptInterface().photoWidth != 0) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, webview.getJavascriptInterface().photoWidth, webview.getJavascriptInterface().photoHeight, true);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Quality 10 of 100 gives a heavily compressed JPEG, which keeps the
                        // Base64 string handed to the page short.
                        bitmap.compress(CompressFormat.JPEG, 10, baos);

                        webview.getJavascriptInterface().photoTaken(Base64.encodeBytes(baos.toByteArray()));

                        baos.close();

                        System.gc();
                    } else if (resultCode == RESULT_CANCELED) {
                        webview.getJavascriptInterface().photoCanceled("User canceled.");
                    }

                } catch (Exception e) {
                    // On failure the webview is told once, with a fixed message.
                    webview.getJavascriptInterface().photoCanceled("Error processing photo.");
                }
            }

            // Cleared so the onResume that follows finishes instead of starting another capture.
            Dorrarix.getInstance().cameraWebview = null;

            finish();
        } catch (Exception ex) {
            finish();
        }
    }


    /**
     * Gets the file path from an image URI
     */
    public String getPath(Uri uri) {
        // Returns the DATA column of the first row, the file path of a MediaStore image; returns
        // null only when the query yields no cursor.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }

    /**
     * Resolves a MediaStore image URI to its file through the DATA column; returns null when the
     * URI matches no row. The other projected columns are not read, and any cursor obtained is
     * closed in the finally block.
     */
    public static File convertImageUriToFile(Uri imageUri, Activity activity) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION };
            cursor = activity.managedQuery(imageUri, proj, null, null, null);
            int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                return new File(cursor.getString(file_ColumnIndex));
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Record the image path if the Activity gets destroyed
        if (imageUri != null) {
            outState.putParcelable("imageUri", imageUri);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {

        // Restore the image path if the Activity has been previously destroyed
        if (state.containsKey("imageUri")) {
            imageUri = state.getParcelable("imageUri");
        }
    }


    /**
     * The Android Activity method that stops the activity
     */
    public void onStop() {
        // Sends hide notices to expanded and interstitial ad pages and tears down an HTML5 video;
        // the browser, video and camera types do nothing.
        super.onStop();

        try {
            switch (type) {
                case TYPE_VIDEO:
                    break;
                case TYPE_BROWSER:
                    break;
                case TYPE_EXPANDER:
                    // When leaving was the ad's own doing, the page is only told it is hidden.
                    // Otherwise an open expander is closed first (exit clears open and finishes
                    // after 1 ms), while an open interstitial is only told and stays alive.
                    if (((DorrarixFullScreen) view).wasAdActivity) {
                        ((DorrarixFullScreen) view).webview.getJavascriptInterface().adWillBecomeHidden();
                    } else {
                        if (((DorrarixFullScreen) view).open) {
                            ((DorrarixFullScreen) view).exit(1);
                        ((DorrarixFullScreen) view).webview.getJavascriptInterface().adWillBecomeHidden();
                        }
                    }
                    break;
                case TYPE_FULLSCREEN:
                    if (((DorrarixFullScreen) view).wasAdActivity) {
                        ((DorrarixFullScreen) view).webview.getJavascriptInterface().adWillBecomeHidden();
                    } else {
                        if (((DorrarixFullScreen) view).open) {
                            ((DorrarixFullScreen) view).webview.getJavascriptInterface().adWillBecomeHidden();
                        }
                    }
                    break;
                case TYPE_HTML5_VIDEO:
                    // An HTML5 video does not outlive a stop: playback ends, the web view's
                    // custom-view callback is told the view is hidden, and the activity finishes.
                    // Each step has its own empty catch, so a failure in one does not skip the
                    // next.
                    DorrarixHTML5Video html5Video = (DorrarixHTML5Video) view;

                    // Stop the Video from playing
                    try {
                        html5Video.video.stopPlayback();
                        html5Video.video = null;
                    } catch (Exception e) {
                    }

                    try {
                        // The callback's public onCustomViewHidden method is looked up and invoked
                        // by reflection on the stored callback object.
                        Method m = html5Video.webview.mCustomViewCallback.getClass().getMethod("onCustomViewHidden");
                        m.invoke(html5Video.webview.mCustomViewCallback);
                        html5Video.webview.mCustomViewCallback = null;
                    } catch (Exception e) {
                    }

                    finish();

                    break;
                case TYPE_CAMERA:
                    break;
            }

        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * The Android Activity method that finishes and clears the activity
     */
    public void onDestroy() {
        // Only the expander and fullscreen types register screenReceiver; any exception from
        // unregistering is swallowed.
        super.onDestroy();
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * The Android Activity method that pauses the activity
     */
    public void onPause() {
        // Video dismisses its loading dialog; expander and fullscreen stop the close button's
        // orientation tracking and pause the page's listeners, which onResume resumes.
        super.onPause();
        try {
            switch (type) {
                case TYPE_VIDEO:
                    ((DorrarixVideoView) view).mProgressDialog.dismiss();
                    break;
                case TYPE_BROWSER:
                    break;
                case TYPE_EXPANDER:
                    ((DorrarixFullScreen) view).orientationListener.disable();
                    ((DorrarixFullScreen) view).webview.getJavascriptInterface().pauseListeners();
                    break;
                case TYPE_CAMERA:
                    break;
                // 9 is TYPE_FULLSCREEN written as a literal.
                case 9:
                    ((DorrarixFullScreen) view).orientationListener.disable();
                    ((DorrarixFullScreen) view).webview.getJavascriptInterface().pauseListeners();
                    break;
            }
        } catch (Exception ex) {
            finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {

            // While DorrarixUI shows a custom fullscreen view, Back only closes that view.
            if (ui != null && ui.isFullscreen() && keyCode == KeyEvent.KEYCODE_BACK) {
                ui.onHideCustomView();
                return true;
            }

            // Set when a type has handled Back itself; otherwise the key goes on to Activity's
            // default handling.
            boolean stopBack = false;

            switch (type) {
                case TYPE_VIDEO:
                    // Back finishes a video ad directly and is still passed to the default
                    // handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                    break;
                case TYPE_BROWSER:
                    // Back walks the browser history; on the first page it is not consumed, so the
                    // default handling applies.
                    if (keyCode == KeyEvent.KEYCODE_BACK && ((DorrarixBrowser) view).getWebView().canGoBack()) {
                        ((DorrarixBrowser) view).getWebView().goBack();
                        stopBack = true;
                    }
                    break;
                case TYPE_EXPANDER:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Both branches close the expander after 500 ms; when the web view has
                        // history, loadAd is run on it first.
                        if (!(((DorrarixExpander) view).webview.canGoBack())) {
                            ((DorrarixExpander) view).exit(500);
                        } else {
                            ((DorrarixExpander) view).webview.loadAd();
                            ((DorrarixExpander) view).exit(500);
                        }
                        stopBack = true;
                    }
                    break;
                case TYPE_CAMERA:
                    break;
                case TYPE_FULLSCREEN:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Back walks the interstitial page's history first and closes the ad at
                        // once only from its first page.
                        if (((DorrarixFullScreenAd) view).webview.canGoBack()) {
                            ((DorrarixFullScreenAd) view).webview.goBack();
                        } else {
                            ((DorrarixFullScreenAd) view).exit(0);
                        }
                        stopBack = true;
                    }
                    break;
            }

            if (stopBack) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } catch (Exception ex) {
            // Any failure above falls back to the default key handling instead of finishing.
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Browser and fullscreen get Bookmark, Forward and Close; every other type returns false, so
     * no menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            switch (type) {
                case TYPE_VIDEO:
                    break;
                case TYPE_BROWSER:
                case TYPE_FULLSCREEN:
                    super.onCreateOptionsMenu(menu);
                    menu.add(0, MENU_BOOKMARK, 0, "Bookmark").setIcon(android.R.drawable.ic_menu_add);
                    menu.add(0, MENU_FORWARD, 0, "Forward").setIcon(android.R.drawable.ic_menu_directions);
                    menu.add(0, MENU_CLOSE, 0, "Close").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                    return true;
            }

            return false;
        } catch (Exception ex) {
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Browser Close finishes at once, while fullscreen Close goes through exit(0), which
        // clears open and posts finish. Forward does nothing without forward history. Bookmark
        // saves the page's current title and URL through Browser.saveBookmark.
        try {

            switch (type) {
                case TYPE_VIDEO:
                    break;
                case TYPE_BROWSER:
                    switch (item.getItemId()) {
                        case MENU_BOOKMARK:
                            Browser.saveBookmark(this, ((DorrarixBrowser) view).getWebView().getTitle(), ((DorrarixBrowser) view).getWebView().getUrl());
                            return true;
                        case MENU_FORWARD:
                            if (((DorrarixBrowser) view).getWebView().canGoForward()) {
                                ((DorrarixBrowser) view).getWebView().goForward();
                            }
                            return true;
                        case MENU_CLOSE:
                            finish();
                            return true;
                    }
                    return super.onContextItemSelected(item);
                case TYPE_FULLSCREEN:
                    switch (item.getItemId()) {
                        case MENU_BOOKMARK:
                            Browser.saveBookmark(this, ((DorrarixFullScreen) view).webview.getTitle(), ((DorrarixFullScreen) view).webview.getUrl());
                            return true;
                        case MENU_FORWARD:
                            if (((DorrarixFullScreen) view).webview.canGoForward()) {
                                ((DorrarixFullScreen) view).webview.goForward();
                            }
                            return true;
                        case MENU_CLOSE:
                            ((DorrarixFullScreen) view).exit(0);
                            return true;
                    }
                    return super.onContextItemSelected(item);
            }

        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Starts the next thread in the asyncRequestThreads queue, or shows the video once the queue is empty
     */
    public void runNextAsyncRequest() {
        // Downloads run strictly one at a time: the first queued thread is removed and started,
        // and the next starts only when that thread's completion message reaches
        // ResourceResponseHandler. With two images queued, the third call finds the queue empty
        // and starts the video.
        try {
            if (!asyncRequestThreads.isEmpty()) {
                asyncRequestThreads.removeFirst().start();
            }
            // The Queue is complete, the ad may begin to show
            else {
                switch (type) {
                    // Only the video type has work for an empty queue.
                    case TYPE_VIDEO:
                        ((DorrarixVideoView) view).loadComplete = true;
                        // Dismiss the progress dialog
                        ((DorrarixVideoView) view).mProgressDialog.dismiss();
                        // Add the ad button banner
                        ((DorrarixVideoView) view).createAdButtonBanner();
                        // Show the video ad and start playback
                        ((DorrarixVideoView) view).mVideoView.setVisibility(View.VISIBLE);
                        ((DorrarixVideoView) view).mVideoView.start();
                        break;
                }
            }
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * In-app browser built from the ".data" JSON keys "url", "cachedHTML" and "browserType". A
     * missing key falls back to its default, and data that is not JSON leaves the default url with
     * no cached HTML and the standard type.
     */
    static class DorrarixBrowser extends RelativeLayout
    {
        Activity activity = null;
        private WebView mWebView;
        private String url;
        private String cachedHTML = "";
        private String browserType = "standard";
        final DorrarixBrowserActivity outer;

        DorrarixBrowser(final DorrarixBrowserActivity browserActivity, Activity activity, String data)
        {
            super(activity);
            outer = browserActivity;
            try
            {
                this.activity = activity;
                try
                {
                    JSONObject jsonobject = new JSONObject(data);
                    try
                    {
                        url = jsonobject.getString("url");
                    }
                    catch(Exception e)
                    {
                        url = "http://www.sdk-vendor.example";
                    }
                    try
                    {
                        cachedHTML = jsonobject.getString("cachedHTML");
                    }
                    catch(Exception e)
                    {
                        cachedHTML = "";
                    }
                    try
                    {
                        browserType = jsonobject.getString("browserType");
                    }
                    catch(Exception e)
                    {
                        browserType = "standard";
                    }
                }
                catch(JSONException jsonexception)
                {
                    url = "http://www.sdk-vendor.example";
                }
                mWebView = new WebView(activity);
                // The window's progress bar exists because onCreate requested FEATURE_PROGRESS for
                // the browser type; DorrarixBrowserChromeClient keeps it updated.
                browserActivity.setProgressBarVisibility(true);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.setWebViewClient(new DorrarixBrowserWebViewClient(this, browserActivity));
                mWebView.setWebChromeClient(new DorrarixBrowserChromeClient(this, browserActivity));
                mWebView.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                // Cached HTML is shown with url as its base, so relative links and resources in it
                // resolve against url; without cached HTML, url itself is fetched.
                if(cachedHTML.equals(""))
                    mWebView.loadUrl(url);
                else
                    mWebView.loadDataWithBaseURL(url, cachedHTML, "text/html", "utf-8", null);
                addView(mWebView);
                // The minimal type overlays a 30dp close image 5dp from the top-left corner; a tap
                // finishes the activity through DorrarixBrowserCloseListener.
                if(browserType.equals("minimal"))
                {
                    android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(browserActivity.dp(30), browserActivity.dp(30));
                    layoutparams.setMargins(browserActivity.dp(5), browserActivity.dp(5), 0, 0);
                    ImageView imageview = new ImageView(browserActivity);
                    imageview.setLayoutParams(layoutparams);
                    imageview.setImageResource(android.R.drawable.ic_notification_clear_all);
                    ShapeDrawable shapedrawable = new ShapeDrawable(new ArcShape(0.0F, 360F));
                    shapedrawable.setPadding(browserActivity.dp(-7), browserActivity.dp(-7), browserActivity.dp(-7), browserActivity.dp(-7));
                    imageview.setBackgroundDrawable(shapedrawable);
                    imageview.setOnClickListener(new DorrarixBrowserCloseListener(this, browserActivity));
                    addView(imageview);
                }
            }
            catch(Exception exception)
            {
                activity.finish();
            }
        }

        final WebView getWebView()
        {
            return mWebView;
        }
    }

    /**
     * Close button for full-screen ads: a 30dp background with a 10dp icon inset at (16,14)dp, or
     * a custom Base64 image that replaces both. It either follows the device orientation to a
     * matching corner or sits at a fixed position; setPosition refuses once automatic orientation
     * is on.
     */
    static class DorrarixCloseButton extends RelativeLayout
    {
        ImageView backgroundImage = null;
        ImageView iconImage = null;
        Bitmap customImage = null;
        boolean scaledCustomImage = false;
        boolean autoHandleOrientation = false;
        boolean autoPortrait = false;
        boolean autoPortraitUpsideDown = false;
        boolean autoLandscapeLeft = false;
        boolean autoLandscapeRight = false;
        int orientationOffset = 0;
        String currentOrientation = "";
        /**
         * DEFAULT_BACKGROUND_WIDTH and DEFAULT_MARGIN equal the literal 30 and 6 used in the
         * layout code, and the MINIMAL sizes equal the 25dp limit in setBackgroundImage.
         */
        static final int DEFAULT_BACKGROUND_WIDTH = 30;
        static final int DEFAULT_MARGIN = 6;
        static final int MINIMAL_HEIGHT = 25;
        static final int MINIMAL_WIDTH = 25;
        final DorrarixBrowserActivity outer;

        public DorrarixCloseButton(DorrarixBrowserActivity browserActivity, Context context, String orientation)
        {
            super(context);
            outer = browserActivity;
            if(orientation != null)
                currentOrientation = orientation;
            // The starting orientation sets the offset added to sensor readings:
            // PortraitUpsideDown 180, LandscapeLeft 90, LandscapeRight 270, anything else 0.
            if(currentOrientation.equals("PortraitUpsideDown"))
                orientationOffset = 180;
            else
            if(currentOrientation.equals("LandscapeLeft"))
                orientationOffset = 90;
            else
            if(currentOrientation.equals("LandscapeRight"))
                orientationOffset = 270;
            backgroundImage = new ImageView(outer);
            android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(browserActivity.dp(30), browserActivity.dp(30));
            layoutparams.setMargins(browserActivity.dp(6), browserActivity.dp(6), 0, 0);
            backgroundImage.setLayoutParams(layoutparams);
            if(DorrarixAssets.closeBlankImage() != null)
                backgroundImage.setImageBitmap(DorrarixAssets.closeBlankImage());
            addView(backgroundImage);
            iconImage = new ImageView(outer);
            android.widget.RelativeLayout.LayoutParams iconParams = new android.widget.RelativeLayout.LayoutParams(browserActivity.dp(10), browserActivity.dp(10));
            iconParams.setMargins(browserActivity.dp(16), browserActivity.dp(14), 0, 0);
            iconImage.setLayoutParams(iconParams);
            // A missing icon asset means the icon is never added and iconImage becomes null, which
            // also turns startRotating and stopRotating into no-ops.
            if(DorrarixAssets.closeIconImage() != null)
            {
                iconImage.setImageBitmap(DorrarixAssets.closeIconImage());
                addView(iconImage);
            } else
            {
                iconImage = null;
            }
        }

        public void setAutoHandleOrientation(String orientations)
        {
            // Parses a comma list case-insensitively with spaces dropped: " portrait,
            // LandscapeLeft" sets autoPortrait and autoLandscapeLeft, and unknown names are
            // ignored. Flags are only ever set, never cleared, and any recognised name turns on
            // autoHandleOrientation.
            String parts[] = orientations.toLowerCase().split(",");
            for(int i = 0; i < parts.length; i++)
            {
                parts[i] = parts[i].replaceAll(" ", "");
                if(parts[i].equals("Portrait".toLowerCase()))
                    autoPortrait = true;
                else
                if(parts[i].equals("PortraitUpsideDown".toLowerCase()))
                    autoPortraitUpsideDown = true;
                else
                if(parts[i].equals("LandscapeLeft".toLowerCase()))
                    autoLandscapeLeft = true;
                else
                if(parts[i].equals("LandscapeRight".toLowerCase()))
                    autoLandscapeRight = true;
            }

            if(autoPortrait || autoPortraitUpsideDown || autoLandscapeLeft || autoLandscapeRight)
                autoHandleOrientation = true;
        }

        public void setOrientation(int degrees)
        {
            // Maps an OrientationEventListener reading in degrees to the nearest of four
            // orientations and re-anchors the button when that changes; -1, the listener's value
            // for an unknown orientation, is ignored.
            if(autoHandleOrientation && degrees != -1)
            {
                // Example: with an offset of 90, a reading of 300 becomes 30, which is Portrait,
                // and a reading of 100 becomes 190, which is PortraitUpsideDown.
                degrees = (degrees + orientationOffset) % 360;
                String orientation = "";
                if(degrees > 45 && degrees <= 135)
                    orientation = "LandscapeRight";
                else
                if(degrees > 135 && degrees <= 225)
                    orientation = "PortraitUpsideDown";
                else
                if(degrees > 225 && degrees <= 315)
                    orientation = "LandscapeLeft";
                else
                    orientation = "Portrait";
                if(!orientation.equals(currentOrientation))
                {
                    int angle = 0;
                    // The new params keep only the current width and height, so margins from
                    // setPosition are dropped. For an orientation not enabled by
                    // setAutoHandleOrientation no rule is added and the angle stays 0, yet
                    // currentOrientation is still updated.
                    android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height);
                    if(orientation.equals("Portrait") && autoPortrait)
                    {
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    } else
                    if(orientation.equals("PortraitUpsideDown") && autoPortraitUpsideDown)
                    {
                        angle = 180;
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else
                    if(orientation.equals("LandscapeLeft") && autoLandscapeLeft)
                    {
                        angle = 90;
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    } else
                    if(orientation.equals("LandscapeRight") && autoLandscapeRight)
                    {
                        angle = -90;
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    setLayoutParams(layoutparams);
                    if(customImage != null)
                        rotateCustomImage(angle, 6);
                    currentOrientation = orientation;
                }
            }
        }

        /**
         * Puts the button's top-left at (x, y) pixels, pulled back so it fits on the display, and
         * turns a custom image by rotation degrees. Returns false without moving when orientation
         * is handled automatically or when anything throws.
         */
        public boolean setPosition(int x, int y, int rotation)
        {
            boolean positioned = false;
            try
            {
                if(autoHandleOrientation)
                {
                    return false;
                }
                rotation %= 360;
                int width;
                int height;
                if(customImage != null)
                {
                    int size[] = getCustomImageSize(customImage);
                    width = size[0];
                    height = size[1];
                } else
                {
                    width = height = outer.dp(36);
                }
                DisplayMetrics displaymetrics = new DisplayMetrics();
                ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Example: display 1080px wide, density 2, no custom image: width is dp(36) = 72,
                // so x = 1050 is clamped to 1008.
                if(x + width > displaymetrics.widthPixels)
                    x = displaymetrics.widthPixels - width;
                if(y + height > displaymetrics.heightPixels)
                    y = displaymetrics.heightPixels - height;
                // The existing params are edited in place, so alignment rules set earlier stay in
                // effect.
                android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams)getLayoutParams();
                layoutparams.leftMargin = x;
                layoutparams.topMargin = y;
                setLayoutParams(layoutparams);
                if(customImage != null)
                    rotateCustomImage(rotation, 0);
                positioned = true;
            }
            catch(Exception exception)
            {
                return positioned;
            }
            return positioned;
        }

        /**
         * Always rotates the original customImage, so angles do not add up across calls. A 90
         * degree turn of a 40x60 bitmap gives a 60x40 one, and the button is resized around it
         * with a margin of margin dp.
         */
        void rotateCustomImage(int angle, int margin)
        {
            int width = customImage.getWidth();
            int height = customImage.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap bitmap = Bitmap.createBitmap(customImage, 0, 0, width, height, matrix, true);
            int size[] = getCustomImageSize(bitmap);
            setCustomImageLayoutParams(size[0], size[1], margin);
            backgroundImage.setImageBitmap(bitmap);
        }

        /**
         * Size in pixels: the bitmap size times density when setBackgroundImage chose to scale the
         * image, otherwise the bitmap's own pixel size.
         */
        int[] getCustomImageSize(Bitmap bitmap)
        {
            int size[] = {
                0, 0
            };
            if(scaledCustomImage)
            {
                size[0] = outer.dp(bitmap.getWidth());
                size[1] = outer.dp(bitmap.getHeight());
            } else
            {
                size[0] = bitmap.getWidth();
                size[1] = bitmap.getHeight();
            }
            return size;
        }

        /**
         * Replaces the default background and icon with a decoded Base64 image. An image under
         * 25dp on either side is scaled by density if that brings both sides to 25dp; otherwise
         * the call returns and nothing changes. At density 2 (25dp is 50px), 30x40 becomes 60x80
         * and is used, while 20x40 becomes 40x80 and is rejected.
         */
        public void setBackgroundImage(String base64Image)
        {
            try
            {
                byte bytes[] = Base64.decode(base64Image);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                scaledCustomImage = false;
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                if(height < outer.dp(25) || width < outer.dp(25))
                {
                    height = outer.dp(height);
                    width = outer.dp(width);
                    if(height >= outer.dp(25) && width >= outer.dp(25))
                        scaledCustomImage = true;
                    else
                        return;
                }
                setCustomImageLayoutParams(width, height, 6);
                backgroundImage.setImageBitmap(bitmap);
                // stopRotating runs before customImage is set, because it acts only while no
                // custom image is present.
                stopRotating();
                removeView(iconImage);
                iconImage = null;
                customImage = bitmap;
            }
            catch(Exception exception)
            {
                customImage = null;
                scaledCustomImage = false;
            }
        }

        /**
         * Sizes the button to the image plus margin dp on every side and insets the image by that
         * margin; -1 selects 6. Example at density 2 with margin 6: a 60x80 image gives an 84x104
         * button with the image at (12,12).
         */
        void setCustomImageLayoutParams(int width, int height, int margin)
        {
            if(margin == -1)
                margin = 6;
            android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams)getLayoutParams();
            layoutparams.width = outer.dp(margin * 2) + width;
            layoutparams.height = outer.dp(margin * 2) + height;
            setLayoutParams(layoutparams);
            android.widget.RelativeLayout.LayoutParams imageParams = (android.widget.RelativeLayout.LayoutParams)backgroundImage.getLayoutParams();
            imageParams.width = width;
            imageParams.height = height;
            imageParams.leftMargin = outer.dp(margin);
            imageParams.topMargin = outer.dp(margin);
        }

        public void startRotating()
        {
            if(iconImage != null && customImage == null)
            {
                // The pivot at (5,5)dp is the centre of the 10dp icon; the icon spins forever at
                // one turn per 700 ms.
                RotateAnimation rotateanimation = new RotateAnimation(0.0F, 360F, outer.dp(5), outer.dp(5));
                rotateanimation.setInterpolator(new LinearInterpolator());
                rotateanimation.setRepeatCount(-1);
                rotateanimation.setDuration(700L);
                iconImage.startAnimation(rotateanimation);
            }
        }

        public void stopRotating()
        {
            if(iconImage != null && customImage == null)
                iconImage.setAnimation(null);
        }
    }

    /**
     * Shows a web view's full-screen video over the activity's content, on Android 3.1 and later.
     */
    static class DorrarixUI {
        final DorrarixBrowserActivity activity;
        View customView = null;
        WebChromeClient.CustomViewCallback customViewCallback = null;

        DorrarixUI(DorrarixBrowserActivity activity) {
            this.activity = activity;
        }

        boolean isFullscreen() {
            return customView != null;
        }

        void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            // Only one video is shown at a time; another one is ended at once.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            // -1 leaves the activity's requested orientation unchanged.
            if (requestedOrientation != -1) {
                activity.setRequestedOrientation(requestedOrientation);
            }
            activity.mFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        void onHideCustomView() {
            // The view is removed and customView cleared before the callback runs, so isFullscreen
            // already returns false during it.
            if (customView == null) {
                return;
            }
            activity.mFrame.removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    /**
     * Tells the ad page of an expander or fullscreen ad when the screen goes off and on again.
     */
    static class ScreenReceiver extends BroadcastReceiver {
        final DorrarixBrowserActivity activity;

        ScreenReceiver(DorrarixBrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast holds because onCreate registers this receiver only for the expander and
            // fullscreen types, whose views extend DorrarixFullScreen.
            DorrarixJavascriptInterface jsInterface = ((DorrarixFullScreen) activity.view).webview.getJavascriptInterface();
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                jsInterface.adWillBecomeHidden();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                jsInterface.adDidReturnFromHidden();
            }
        }
    }

    /**
     * Each finished resource request sends a message here; the next one then starts on the UI
     * thread.
     */
    static class ResourceResponseHandler extends Handler {
        final DorrarixBrowserActivity activity;

        ResourceResponseHandler(DorrarixBrowserActivity activity) {
            // Bound to the main looper, so runNextAsyncRequest, which touches views and the thread
            // queue, runs on the UI thread whatever thread sends the message.
            super(Looper.getMainLooper());
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            activity.runNextAsyncRequest();
        }
    }

    /**
     * A full-screen ad surface: the ad's web view with the close button, whose image, corner and
     * orientations the ad page sets through its meta tags.
     */
    static class DorrarixFullScreen extends RelativeLayout {
        final DorrarixBrowserActivity activity;
        DorrarixWebView webview = null;
        DorrarixCloseButton closeButton;
        // Set when the ad opened another app, so the stop only hides it
        boolean wasAdActivity = false;
        // True while the surface is shown
        boolean open = false;
        OrientationEventListener orientationListener;

        /**
         * The close button starts 42dp square and, when tapped, closes with no delay. The
         * orientation listener is enabled at once and passes each sensor reading to the close
         * button; onPause disables it.
         */
        DorrarixFullScreen(DorrarixBrowserActivity outer, Activity activity) {
            super(activity);
            this.activity = outer;
            closeButton = new DorrarixCloseButton(outer, activity, null);
            closeButton.setLayoutParams(new RelativeLayout.LayoutParams(outer.dp(42), outer.dp(42)));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exit(0);
                }
            });
            orientationListener = new OrientationEventListener(activity) {
                @Override
                public void onOrientationChanged(int orientation) {
                    closeButton.setOrientation(orientation);
                }
            };
            orientationListener.enable();
        }

        /**
         * Shows the web view full screen with the close button on top.
         */
        void show(DorrarixWebView webview) {
            this.webview = webview;
            // A view can have only one parent, so the web view is detached from wherever it was
            // shown before it is added here.
            if (webview.getParent() != null) {
                ((ViewGroup) webview.getParent()).removeView(webview);
            }
            addView(webview, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Added after the web view, so it is drawn on top of it.
            addView(closeButton);
            webview.getJavascriptInterface().expanderActivity = this;
            // The web view had no parent when its chrome client was made, so it gets the UI here.
            if (webview.dorrarixWebChromeClient != null) {
                webview.dorrarixWebChromeClient.setDorrarixUI(activity.getDorrarixUI());
            }
            open = true;
        }

        /**
         * Closes the surface and, after the delay in ms, the activity.
         */
        void exit(int delay) {
            // open turns false at once, so onStop's open check no longer sees the surface as
            // shown; even with delay 0, finish runs on a later pass of the main loop.
            open = false;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, delay);
        }

        /**
         * Reads the close button's settings from the page's meta tags "closeButtonImage" (a Base64
         * image), "closeButtonOrientations" (such as "Portrait, LandscapeLeft") and
         * "closeButtonPosition" ("x,y" or "x,y,rotation").
         */
        void checkCloseWidgetButtonMetaTags() {
            // The script's three-element array arrives as a JSON string, and a null element leaves
            // that setting alone. A position tag " 10, 20, 90" gives x 10, y 20 and rotation 90,
            // while "10,20" uses rotation 0. The image is applied before the position so
            // setPosition measures the custom image, and any orientations make setPosition a
            // no-op. A parse error skips every setting after it.
            webview.evaluateJavascript("[mAdViewObjectGetMetaContents('closeButtonImage'),mAdViewObjectGetMetaContents('closeButtonOrientations'),mAdViewObjectGetMetaContents('closeButtonPosition')]", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        JSONArray tags = new JSONArray(value);
                        if (!tags.isNull(0)) {
                            closeButton.setBackgroundImage(tags.getString(0));
                        }
                        if (!tags.isNull(1)) {
                            closeButton.setAutoHandleOrientation(tags.getString(1));
                        }
                        if (!tags.isNull(2)) {
                            String[] position = tags.getString(2).replaceAll(" ", "").split(",");
                            closeButton.setPosition(Integer.parseInt(position[0]), Integer.parseInt(position[1]), position.length > 2 ? Integer.parseInt(position[2]) : 0);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        void startLoading() {
            closeButton.startRotating();
        }

        void stopLoading() {
            closeButton.stopRotating();
        }
    }

    /**
     * An expanded ad: the ad page of the ".data" JSON ("html") full screen.
     */
    static class DorrarixExpander extends DorrarixFullScreen {

        DorrarixExpander(final DorrarixBrowserActivity outer, Activity activity, String data) throws JSONException {
            super(outer, activity);
            // show runs before loadAd, so the web view is already attached and its chrome client
            // has the UI when the ad loads.
            DorrarixWebView adWebView = new DorrarixWebView(this, "expander");
            adWebView.setAdHtml(new JSONObject(data).getString("html"));
            show(adWebView);
            adWebView.loadAd();
            // A click on the surface itself closes it after 500 ms, the same delay that Back uses.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exit(500);
                }
            });
        }
    }

    /**
     * An interstitial: the web view of the full-screen ad that is being shown.
     */
    static class DorrarixFullScreenAd extends DorrarixFullScreen {

        DorrarixFullScreenAd(DorrarixBrowserActivity outer, Activity activity) {
            super(outer, activity);
            // DorrarixFullScreenAdView.showing must be set before this activity starts; show moves
            // its web view here from its previous parent.
            show(DorrarixFullScreenAdView.showing.webview);
        }
    }

    /**
     * A video ad from the ".data" JSON: "videoUrl", "backgroundImageUrl" and the ad button banner's
     * "bannerImageUrl" and "landingUrl". The images load first, one request at a time.
     */
    static class DorrarixVideoView extends RelativeLayout {
        final DorrarixBrowserActivity activity;
        boolean loadComplete = false;
        ProgressDialog mProgressDialog = null;
        ImageView mBackgroundImage;
        VideoView mVideoView;
        ImageView mBannerImage;
        String landingUrl;

        /**
         * A JSON without "videoUrl" or "backgroundImageUrl" throws, and onCreate turns that into
         * finish(); "bannerImageUrl" and "landingUrl" are optional.
         */
        DorrarixVideoView(DorrarixBrowserActivity outer, Activity activity, String data) throws JSONException {
            super(activity);
            this.activity = outer;
            JSONObject json = new JSONObject(data);
            landingUrl = json.optString("landingUrl", null);

            mBackgroundImage = new ImageView(activity);
            mBackgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(mBackgroundImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mVideoView = new VideoView(activity);
            mVideoView.setVideoURI(Uri.parse(json.getString("videoUrl")));
            // Stays hidden until runNextAsyncRequest finds the image queue empty; the background
            // image fills the layout until then.
            mVideoView.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mVideoView, videoParams);

            mBannerImage = new ImageView(activity);
            // The background image is always requested, so the queue is never empty at the start.
            queueImage(json.getString("backgroundImageUrl"), mBackgroundImage);
            if (json.has("bannerImageUrl")) {
                queueImage(json.getString("bannerImageUrl"), mBannerImage);
            }
        }

        private void queueImage(String url, final ImageView image) {
            // Only queues the thread, which runNextAsyncRequest starts. Its bitmap handler shows
            // the image, then signals activity.handler, which starts the next queued download.
            activity.asyncRequestThreads.add(new Thread(new Dorrarix.FetchImageThread(url, new Dorrarix.BitmapHandler() {
                @Override
                public void handleMessage(Message msg) {
                    image.setImageBitmap((Bitmap) msg.obj);
                    activity.handler.sendEmptyMessage(0);
                }
            })));
        }

        /**
         * Adds the ad button banner at the bottom; a tap on it opens the landing page.
         */
        void createAdButtonBanner() {
            // 50dp high across the bottom and added after the video, so it is drawn over the
            // video's lower edge.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(50));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mBannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a "landingUrl" in the JSON, a tap does nothing.
                    if (landingUrl != null) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)));
                    }
                }
            });
            addView(mBannerImage, params);
        }
    }

    /**
     * The web view's HTML5 video full screen, on Android before 3.1: the custom view that the
     * web view handed over, whose focused child is the video.
     */
    static class DorrarixHTML5Video extends RelativeLayout {
        DorrarixWebView webview;
        VideoView video;

        DorrarixHTML5Video(DorrarixBrowserActivity outer, Activity activity) {
            super(activity);
            // Takes from the Dorrarix singleton the web view and the custom-view frame it handed
            // over. The frame's focused child must be a VideoView, or construction throws and
            // onCreate finishes the activity.
            webview = Dorrarix.getInstance().cameraWebview.get();
            FrameLayout frame = (FrameLayout) Dorrarix.getInstance().secondaryView.get();
            video = (VideoView) frame.getFocusedChild();
            // The frame is detached from its current parent, because a view can be added to only
            // one parent.
            if (frame.getParent() != null) {
                ((ViewGroup) frame.getParent()).removeView(frame);
            }
            addView(frame, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            video.start();
        }
    }
}
