package core;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import billing.BillingManager;

import com.brinevan.cb.api.NotificationService;

import strings.StringDecoder;

import text.Strings;

/**
 * The application: its settings, the radio session and billing, and the main-thread handler.
 */
public class App extends Application {
    public static App instance;
    public static Handler mainHandler;
    public static String versionName;

    public AppSettings settings;
    public RadioSession session;
    public BillingManager billing;
    public Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that static users such as getStoreUrl can find the app.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without the package info the version name is empty, never null.
            versionName = "";
        }
        analytics = new Analytics();
        // Settings must exist before the session, because RadioSession's constructor hands them to
        // its playback queue.
        settings = new AppSettings(this);
        billing = new BillingManager(this);
        // The purchases the user already holds
        billing.refresh();
        // This is made last, after settings and billing. isPremium reads app.billing.
        session = new RadioSession(this);
    }

    /** The app's page in the store */
    public static String getStoreUrl() {
        // The store link ends with the package name.
        return Strings.builder(StringDecoder.decode("")).append(instance.getPackageName()).toString();
    }

    /** Routes the sound as the settings and the connected devices say */
    public void updateAudioState() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The speakerphone is on only in speaker mode 2, which is the default setting.
        audioManager.setSpeakerphoneOn(settings.speakerMode == 2);
        boolean bluetooth = settings.bluetoothEnabled && session.audioDevices.bluetoothAvailable;
        // SCO is started or stopped only when its state differs from the wanted one, so repeated
        // calls change nothing.
        if (bluetooth != audioManager.isBluetoothScoOn()) {
            if (bluetooth) {
                audioManager.startBluetoothSco();
            } else {
                audioManager.stopBluetoothSco();
            }
            audioManager.setBluetoothScoOn(bluetooth);
        }
    }

    /** Stops the ongoing notification's service once the session has ended */
    public void updateServiceState() {
        // While the session is active, the service keeps running.
        if (!session.isActive()) {
            stopService(new Intent(this, NotificationService.class));
        }
    }
}
