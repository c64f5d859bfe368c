package com.dorrarix.android.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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

/**
 * Hosts each ad or browser surface in one activity, choosing the content view from the ".type"
 * extra and dispatching every lifecycle and key event by that type.
 */
public class DorrarixBrowserActivity extends Activity {
    // Identifiers for the different Activity types
	private final static int TYPE_VIDEO = 0;
    private final static int TYPE_BROWSER = 2;
    private final static int TYPE_EXPANDER = 3;
	private final static int TYPE_CAMERA = 4;
    private final static int TYPE_FULLSCREEN = 9;
    private final static int TYPE_HTML5_VIDEO = 10;

    // Device orientation constants
    final static String ORIENTATION_PORTRAIT = "Portrait";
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
    FrameLayout mFrame;
	Uri imageUri;

    String TAG = "dorrarix-browser";

    private String data = "";

	// Used by dp(size)
    private float scale = 1.0f;

    // Used for WebResource responses
    ResourceResponseHandler handler = new ResourceResponseHandler(this);

    // The list of AsyncResourceThreads threads
    /* package */LinkedList<Thread> asyncRequestThreads = new LinkedList<Thread>();

    private Intent forwardingIntent = null;

    DorrarixUI ui;
	
    private final int MENU_BOOKMARK = 0;
    private final int MENU_FORWARD = 1;
    private final int MENU_CLOSE = 2;
	
	// Skips the return-from-hidden notification on the first resume
	boolean firstOpen = true;
	
    /**
     * Any failure while reading the extras or building the view ends the activity. A missing
     * ".type" extra throws here and falls into that same finish.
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

                // Expander and fullscreen ads register a screen on/off receiver. onDestroy
                // unregisters it inside a try, because other types never register one.
                IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new ScreenReceiver(this);
                registerReceiver(screenReceiver, screenStateFilter);
            } else if (bundle.getString(getPackageName() + ".type").equals("fullscreen")) {
                type = TYPE_FULLSCREEN;
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                view = new DorrarixFullScreenAd(this, this);

                IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new ScreenReceiver(this);
                registerReceiver(screenReceiver, screenStateFilter);
            } else if (bundle.getString(getPackageName() + ".type").equals("camera")) {
                // The camera type builds no view and returns early, so mFrame and view stay unset.
                // The capture intent is launched from onResume instead.
                type = TYPE_CAMERA;
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "camera.jpg");
                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                try {
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    // If the MediaStore insert fails, forwardingIntent stays null, and onResume
                    // then finishes the activity.
                    return;
                }
                forwardingIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                forwardingIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                forwardingIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                return;
            } else if (bundle.getString(getPackageName() + ".type").equals("html5Video")) {
                type = TYPE_HTML5_VIDEO;
                // The lock keeps the current physical orientation. Configuration orientation 1 is
                // portrait, and rotations 1 to 3 pick the reverse variants, which exist only from
                // Gingerbread on.
                int orientation = getResources().getConfiguration().orientation;
                int rotation = getWindowManager().getDefaultDisplay().getOrientation();
                if (orientation == 1) {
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

            // The content view is wrapped in a full-size frame. If no type matched, view is null
            // and addView throws, which finishes the activity.
            mFrame = new FrameLayout(this);
            mFrame.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            setContentView(mFrame);
            mFrame.addView(view);

        } catch (Throwable ex) {
            finish();
        }

    }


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
        // The result is truncated, not rounded. For example, 10 dp at density 1.5 gives 15 px, and
        // 3 dp at density 1.5 gives 4 px, truncated from 4.5.
        return (int) (scale * value);
    }

    /**
     * The Android Activity method that starts the activity
     */
    public void onStart() {
        super.onStart();

        try {
            switch (type) {
                case TYPE_VIDEO:
                    // If the video is not already loaded, display the ProgressDialog and complete any remaining AsyncResourceThreads
                    if (!((DorrarixVideoView) view).loadComplete) {
                        runNextAsyncRequest();

                        ((DorrarixVideoView) view).mProgressDialog = ProgressDialog.show(this, "", "Loading...", true, true);
                        ((DorrarixVideoView) view).mProgressDialog.setOnCancelListener(new OnCancelListener() {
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
                    // Skipping the first resume means adDidReturnFromHidden fires only when the
                    // activity comes back after being hidden.
                    if (!firstOpen) {
                        ((DorrarixFullScreen) view).webview.getJavascriptInterface().adDidReturnFromHidden();
                    }
                    firstOpen = false;
                    break;
                case TYPE_CAMERA:
                    // The capture is launched only while the requesting webview is still alive.
                    // Using the type as the request code lets onActivityResult recognise the
                    // result.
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
        try {
            // There is no return after this finish. A null reference throws on the next line, and
            // the outer catch finishes the activity again.
            if (Dorrarix.getInstance().cameraWebview == null || Dorrarix.getInstance().cameraWebview.get() == null) {
                finish();
            }

            DorrarixWebView webview = Dorrarix.getInstance().cameraWebview.get();

            if (requestCode == TYPE_CAMERA) {
                try {
                    if (resultCode == RESULT_OK) {
                        File file = convertImageUriToFile(imageUri, this);
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // The photo is scaled only when both a width and a height were requested.
                        // If either is 0, the camera's original size is kept.
                        if (webview.getJavascriptInterface().photoHeight != 0 && webview.getJavascriptInterface().photoWidth != 0) {
                            bitmap = Bitmap.createScaledBitmap(bitmap, webview.getJavascriptInterface().photoWidth, webview.getJavascriptInterface().photoHeight, true);
                        }
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // JPEG quality 10 keeps the Base64 payload passed to the webview small.
                        bitmap.compress(CompressFormat.JPEG, 10, baos);

                        webview.getJavascriptInterface().photoTaken(Base64.encodeBytes(baos.toByteArray()));

                        baos.close();

                        System.gc();
                    } else if (resultCode == RESULT_CANCELED) {
                        webview.getJavascriptInterface().photoCanceled("User canceled.");
                    }

                } catch (Exception e) {
                    // On failure the webview is told twice: first with the exception text, then
                    // with a fixed message.
                    webview.getJavascriptInterface().photoCanceled(e.toString());
                    webview.getJavascriptInterface().photoCanceled("Error processing photo.");
                }
            }

            // The webview reference is cleared whatever the outcome, so a later camera request has
            // to set it again.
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
     * Returns null when the query has no row. The caller's getAbsolutePath then throws, which is
     * reported as a photo error.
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
        super.onStop();

        try {
            switch (type) {
                case TYPE_VIDEO:
                    break;
                case TYPE_BROWSER:
                    break;
                case TYPE_EXPANDER:
                    // When the ad opened another activity, it is only reported as hidden.
                    // Otherwise an open expander is also exited.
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
                    // An HTML5 video activity never survives being stopped: playback is stopped,
                    // the custom view is hidden, and the activity finishes.
                    DorrarixHTML5Video html5Video = (DorrarixHTML5Video) view;

                    // Stop the Video from playing
                    try {
                        html5Video.video.stopPlayback();
                        html5Video.video = null;
                    } catch (Exception e) {
                    }

                    try {
                        // Reflection is used to call onCustomViewHidden, and any failure is
                        // ignored so that finish still runs.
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
                // 9 is TYPE_FULLSCREEN. It pauses the same listeners as the expander, matching the
                // resume done in onResume.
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

            boolean stopBack = false;

            switch (type) {
                case TYPE_VIDEO:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                    }
                    break;
                case TYPE_BROWSER:
                    if (keyCode == KeyEvent.KEYCODE_BACK && ((DorrarixBrowser) view).getWebView().canGoBack()) {
                        ((DorrarixBrowser) view).getWebView().goBack();
                        stopBack = true;
                    }
                    break;
                case TYPE_EXPANDER:
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Both branches exit after 500. When there is history, the ad is reloaded
                        // first rather than navigated back.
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
                        if (((DorrarixFullScreenAd) view).webview.canGoBack()) {
                            ((DorrarixFullScreenAd) view).webview.goBack();
                        } else {
                            ((DorrarixFullScreenAd) view).exit(0);
                        }
                        stopBack = true;
                    }
                    break;
            }

            // Back is consumed only when a case handled it. Otherwise the default action runs,
            // which finishes the activity.
            if (stopBack) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } catch (Exception ex) {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            switch (type) {
                case TYPE_VIDEO:
                    break;
                case TYPE_BROWSER:
                // The fullscreen type shares the browser menu. Item ids 0 to 2 match the MENU_
                // constants handled in onOptionsItemSelected.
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
        try {
            if (!asyncRequestThreads.isEmpty()) {
                // Requests run one at a time. Each finished request is expected to call this
                // again, until the empty queue triggers playback.
                asyncRequestThreads.removeFirst().start();
            }
            // The Queue is complete, the ad may begin to show
            else {
                switch (type) {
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

}
