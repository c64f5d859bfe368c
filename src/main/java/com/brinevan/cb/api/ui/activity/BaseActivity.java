package com.brinevan.cb.api.ui.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import core.App;

import dialog.AppDialog;

import java.util.Map;

/**
 * The app's screens: the application, the permission requests and the window set-up.
 */
public abstract class BaseActivity extends ComponentActivity {
    public App app;
    /**
     * Registered while the object is built, since a launcher must be registered before the
     * activity starts.
     */
    public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    onPermissionsResult(result);
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code that runs from it can already read app.
        app = (App) getApplication();
        super.onCreate(savedInstanceState);
    }

    /** A full window without a title, whose volume keys set the voice's volume */
    public void setupWindow() {
        // Must run before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        onAudioSettingsChanged();
    }

    /** The result of permissionLauncher */
    public void onPermissionsResult(Map map) {
    }

    public void onAudioSettingsChanged() {
        // Speaker mode 2 uses the music stream; every other mode uses the voice call stream.
        setVolumeControlStream(app.settings.speakerMode == 2 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
    }

    /** A progress dialog, not yet shown */
    public AppDialog createProgressDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.contentView = new ProgressBar(this);
        // It can't be cancelled by the user; the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }
}
