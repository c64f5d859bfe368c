package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.UUID;

import model.Category;

/**
 * The user's settings, kept in SharedPreferences under the KEY_* names.
 */
public class AppSettings {
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_INPUT_MODE = "input_mode";
    public static final String KEY_STATUS = "status_message";
    public static final String KEY_TIMER_MINUTES = "timer_minutes";
    public static final String KEY_SHOW_HINTS = "show_hints";
    public static final String KEY_HEADSET = "headset";
    public static final String KEY_AUTO_PLAY = "auto_play";
    public static final String KEY_AUTO_CONNECT = "auto_connect";
    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_SOUNDS = "sounds";
    public static final String KEY_BLUETOOTH = "bluetooth";
    public static final String KEY_SPEAKER_MODE = "speaker_mode";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_SERVER_URL = "server_url";

    public final App app;
    public final SharedPreferences preferences;
    public String nickname;
    public String userId;
    public int level;
    public Category category;
    public int distance;
    public int inputMode;
    public String statusMessage;
    public int timerMinutes;
    /**
     * vibrate, syncPurchases and purchasesLoaded are neither read nor written to preferences here.
     * vibrate starts true on every launch.
     */
    public boolean vibrate = true;
    public boolean showHints;
    public boolean useHeadset;
    public boolean autoPlay;
    public boolean autoConnect;
    public boolean notificationsEnabled;
    public boolean soundsEnabled;
    public boolean bluetoothEnabled;
    public int speakerMode;
    public int orientation;
    public boolean syncPurchases;
    public boolean purchasesLoaded;
    // Whether a phone call is going on, as far as the phone state can be read
    public boolean inCall;
    // Where the radio server is
    public String serverUrl;

    AppSettings(App app) {
        this.app = app;
        // One private file named "settings" holds every key.
        preferences = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        nickname = preferences.getString(KEY_NICKNAME, null);
        userId = preferences.getString(KEY_USER_ID, null);
        // On the first run a random id is made and stored, so it stays the same across launches.
        // RadioSession.call sends it with every request.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_USER_ID, userId).apply();
        }
        // First-run defaults are level 1, category 0, a 30-minute timer, hints, headset, auto
        // play, auto connect, notifications and sounds on, bluetooth off, and speaker mode 2.
        level = preferences.getInt(KEY_LEVEL, 1);
        // Category.find turns the stored id back into a category. setCategory stores category.id.
        category = Category.find(app, preferences.getInt(KEY_CATEGORY, 0));
        distance = preferences.getInt(KEY_DISTANCE, 0);
        inputMode = preferences.getInt(KEY_INPUT_MODE, 0);
        statusMessage = preferences.getString(KEY_STATUS, null);
        timerMinutes = preferences.getInt(KEY_TIMER_MINUTES, 30);
        showHints = preferences.getBoolean(KEY_SHOW_HINTS, true);
        useHeadset = preferences.getBoolean(KEY_HEADSET, true);
        autoPlay = preferences.getBoolean(KEY_AUTO_PLAY, true);
        autoConnect = preferences.getBoolean(KEY_AUTO_CONNECT, true);
        notificationsEnabled = preferences.getBoolean(KEY_NOTIFICATIONS, true);
        soundsEnabled = preferences.getBoolean(KEY_SOUNDS, true);
        bluetoothEnabled = preferences.getBoolean(KEY_BLUETOOTH, false);
        speakerMode = preferences.getInt(KEY_SPEAKER_MODE, 2);
        orientation = preferences.getInt(KEY_ORIENTATION, 0);
        // The server URL comes from the string resource until a value is stored under
        // KEY_SERVER_URL.
        serverUrl = preferences.getString(KEY_SERVER_URL, app.getString(com.brinevan.cb.api.R.string.server_url));
    }

    /** Premium while a subscription is active */
    public boolean isPremium() {
        // This reads app.billing, so it must not run before App.onCreate has made billing.
        return app.billing.subscriptions.getActive() != null;
    }

    /**
     * Each setter changes the field and the preference inside one synchronized step. apply()
     * writes in the background, so the field is current before the file is.
     */
    public synchronized void setNickname(String nickname) {
        this.nickname = nickname;
        preferences.edit().putString(KEY_NICKNAME, nickname).apply();
    }

    public synchronized void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        preferences.edit().putString(KEY_STATUS, statusMessage).apply();
    }

    public synchronized void setCategory(Category category) {
        this.category = category;
        // Only the id is stored. A null category throws here.
        preferences.edit().putInt(KEY_CATEGORY, category.id).apply();
    }

    public synchronized void setNotificationsEnabled(boolean enabled) {
        notificationsEnabled = enabled;
        preferences.edit().putBoolean(KEY_NOTIFICATIONS, enabled).apply();
    }

    public synchronized void setSoundsEnabled(boolean enabled) {
        soundsEnabled = enabled;
        preferences.edit().putBoolean(KEY_SOUNDS, enabled).apply();
    }

    public synchronized void setBluetoothEnabled(boolean enabled) {
        bluetoothEnabled = enabled;
        preferences.edit().putBoolean(KEY_BLUETOOTH, enabled).apply();
    }

    public synchronized void setInputMode(int inputMode) {
        this.inputMode = inputMode;
        preferences.edit().putInt(KEY_INPUT_MODE, inputMode).apply();
    }

    public synchronized void setTimerMinutes(int minutes) {
        timerMinutes = minutes;
        preferences.edit().putInt(KEY_TIMER_MINUTES, minutes).apply();
    }

    /** Reads whether a call is going on; without the permission it stays as it was */
    public void reloadPhoneState() {
        // A SecurityException leaves inCall unchanged, and inCall starts false.
        try {
            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // Both ringing and off-hook count as a call.
            inCall = telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
        }
    }
}
