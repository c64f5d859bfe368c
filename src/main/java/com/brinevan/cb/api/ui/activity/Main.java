/*
 * Runs the main screen of a push-to-talk voice app. It ties widgets, broadcast receivers, dialogs
 * and a side drawer to the shared RadioSession and App settings, then redraws the screen from that
 * state. Many entry points may be called off the main thread, so they check the looper and hand
 * work to uiHandler as numbered messages, or post this activity as a Runnable on App.mainHandler,
 * where run() throttles and redraws the screen. Talking goes from a touch or media key through
 * startTalking and the TalkController to setTransmitting, and recorded audio leaves through
 * sendVoiceMessage. onCreate attaches the session and registers receivers, and onDestroy undoes
 * that only when created was set.
 */
package com.brinevan.cb.api.ui.activity;

import S7.k;

import action.ClickAction;
import action.InputDialogAction;

import ads.AdController;
import ads.AdSlot;
import ads.ConsentManager;
import ads.WebViewCleanup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import battery.BatteryReceiver;

import billing.BillingManager;
import billing.Subscription;

import callback.UpdateCallback;

import channel.NotificationChannels;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.ump.ConsentInformation;
import com.brinevan.cb.api.NotificationService;
import com.brinevan.cb.api.PhoneStateChangedIntentFilter;
import com.brinevan.cb.api.R;

import consent.ConsentCallback;

import contract.PeerRequest;
import contract.SessionCallbacks;

import core.AnalyticsKeys;
import core.App;
import core.AppSettings;
import core.AppTask;
import core.AudioDevices;
import core.Permissions;
import core.PhoneStateReceiver;
import core.RadioSession;
import core.RefreshRunnable;
import core.Utils;

import dialog.AppDialog;
import dialog.TextWatchers;

import drawer.DrawerCallbacks;

import encoding.Encodings;

import handler.MainHandler;

import listener.SuccessListenerAdapter;

import mainscreen.DeferredAction;
import mainscreen.DialogShowListener;
import mainscreen.ImageImportTask;
import mainscreen.InviteDialogListener;
import mainscreen.InviteDismissListener;
import mainscreen.MainDialogListener;
import mainscreen.MainReceiver;
import mainscreen.NicknameDialogListener;
import mainscreen.PermissionSettingsListener;
import mainscreen.PurchaseListener;
import mainscreen.TalkController;
import mainscreen.TalkRunnable;
import mainscreen.TimerDialogListener;
import mainscreen.TimerSeekListener;

import model.Category;
import model.DistanceOption;
import model.MessageCache;
import model.VoiceMessage;

import playback.PlaybackQueue;

import player.AudioPlayer;

import runnable.ActivityRunnable;

import sending.SendVoiceTask;

import setup.SetupFlow;

import steps.SetupStep;

import strings.StringDecoder;

import text.Strings;

import update.AppUpdateHelper;

import updates.InstallStateListener;
import updates.UpdateEvent;
import updates.UpdateFailureListener;

import util.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves as the listener for clicks, touches, spinners, check boxes, radio groups and
 * the drawer. Each handler tells its source apart by comparing the view, or its id, with the
 * fields below. The instance is also the Runnable that scheduleUpdate posts for the periodic
 * redraw in run().
 */
public abstract class Main extends BaseActivity implements SessionCallbacks, View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, View.OnTouchListener, Runnable, DrawerCallbacks {
    public static final String STATE_KEY = StringDecoder.decode("");
    public static final String EXTRA_KEY = StringDecoder.decode("");
    public static final String ACTION_KEY = StringDecoder.decode("");
    public TextView titleView;
    /**
     * Text shown in the nickname dialog's input. Kept between reopenings so that a rejected name
     * stays in the box.
     */
    public String pendingNickname;
    public TabHost tabHost;
    /**
     * Time of the last pro-button pulse in run(). Zero means no pulse cycle has started, and the
     * first check only records the time.
     */
    public long lastPulseTime;
    public DrawerLayout drawerLayout;
    public FrameLayout drawerView;
    public View touchClickView;
    /**
     * Created in onCreate before the task-root check, so it exists even when the activity finishes
     * at once. onDestroy drops every pending callback and message on it.
     */
    public MainHandler uiHandler;
    public View countContainer;
    public TextView countText;
    public AppUpdateHelper appUpdateHelper;
    public TextView proButton;
    public TextView infoText;
    public Spinner distanceSpinner;
    public Button locationPermissionButton;
    public Spinner levelSpinner;
    public Spinner categorySpinner;
    public TextView actionText;
    public Button statusButton;
    public CheckBox autoPlayCheckBox;
    public CheckBox autoConnectCheckBox;
    public RadioGroup speakerModeGroup;
    public CheckBox notificationsCheckBox;
    public RadioGroup inputModeGroup;
    public CheckBox soundsCheckBox;
    public CheckBox bluetoothCheckBox;
    public Vibrator vibrator;
    public RadioGroup orientationGroup;
    public NotificationManager notificationManager;
    /**
     * Message whose sender is shown in the title. run() reads it to enable replay and skip and to
     * show the countdown. refreshNotification reads it for the notification text.
     */
    public VoiceMessage currentMessage;
    /**
     * True while the talk button or a talk key is held. A touch move with this flag false starts
     * talking again, and every release path clears it before posting the controller's
     * stopRunnable.
     */
    public boolean talkKeyHeld;
    /**
     * Screen wake lock. updateWakeLock holds it only while keepScreenOn and resumed are both true.
     */
    public PowerManager.WakeLock screenWakeLock;
    /**
     * Partial CPU wake lock. onCreate acquires it once and onDestroy releases it, so it covers the
     * whole life of a created activity.
     */
    public PowerManager.WakeLock cpuWakeLock;
    public View headerView;
    public View footerView;
    public SetupFlow setupFlow;
    public View menuView;
    public RadioSession session;
    public View shareView;
    public TalkController talkController;
    public View inviteView;
    public Toast toast;
    public View settingsView;
    public Toast noAudioToast;
    public View aboutView;
    public FrameLayout talkArea;
    public View helpView;
    public TextView bannerText;
    public View privacyView;
    public ProgressBar talkProgress;
    public View termsView;
    public ImageView talkButton;
    /**
     * Ad controller. Several methods null-check it before use, and onDestroy clears it.
     */
    public AdController adController;
    public ImageView customImage;
    /**
     * Time of the last full redraw in run(). Setting it to zero makes the next run() redraw at
     * once instead of waiting out the 500 ms or 15 s throttle.
     */
    public long lastUpdateTime;
    public View pickImageButton;
    public View clearImageButton;
    /**
     * Read only by updateWakeLock. The screen stays on only when this and resumed are both set.
     */
    public boolean keepScreenOn;
    public Drawable talkDrawable;
    public View locationHint;
    public Drawable idleDrawable;
    public Drawable disabledDrawable;
    public Toast hintToast;
    public View replayButton;
    public View skipButton;
    public View emptyView;
    public TextView timeText;
    public ArrayAdapter adapter;
    public View linkButton;
    /**
     * Not read in the code shown here.
     */
    public boolean adapterReady;
    public View communityButton;
    public AppDialog progressDialog;
    /**
     * Set in onResume and cleared in onPause. It gates scheduleUpdate, picks the redraw interval
     * in run(), decides the screen wake lock and blanks the notification text in
     * refreshNotification.
     */
    public boolean resumed = false;
    /**
     * Shown as locationHint in run(). The hint's click handler clears it once a location is known.
     */
    public boolean locationHintVisible = false;
    /**
     * While false, pausing finishes the activity, resuming only queues message 11, and the back
     * and menu keys skip drawer handling.
     */
    public boolean initialized = false;
    /**
     * Set in onCreate only after the task-root check passes. onDestroy unregisters receivers and
     * releases the CPU lock only when it is true, and updateWakeLock does nothing until then.
     */
    public boolean created = false;
    /**
     * Minimum gap between pro-button pulses. It is multiplied by five after each pulse, so pulses
     * come after 60 s, then 300 s, then 1500 s.
     */
    public long pulseInterval = 60000L;
    /**
     * Lets onResume queue message 11 only on the very first resume of an activity that is not yet
     * initialized.
     */
    public boolean firstResume = true;
    /**
     * onResumed adds this to the billing listeners and onPause removes it, so purchase callbacks
     * reach the activity only while it is in front.
     */
    public final PurchaseListener purchaseListener = new PurchaseListener(this, 0);
    /**
     * Registered in onCreate for the sticky battery broadcast and unregistered in onDestroy.
     */
    public final BatteryReceiver batteryReceiver = new BatteryReceiver(this);
    public final DeferredAction deferredAction = new DeferredAction(this, 0);
    public boolean pendingRefresh = false;
    public boolean pendingRestart = false;
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy.
     */
    public final MainReceiver connectivityReceiver = new MainReceiver(this, 0);
    /**
     * Registered with the phone-state filter in onCreate and unregistered in onDestroy.
     */
    public final PhoneStateReceiver phoneStateReceiver = new PhoneStateReceiver(this, 1);
    /**
     * Registered for media-button broadcasts at priority 999 in onCreate and unregistered in
     * onDestroy.
     */
    public final MainReceiver mediaButtonReceiver = new MainReceiver(this);
    public final ActivityRunnable pendingRunnable = new ActivityRunnable(this, 3);
    /**
     * Registered through LocalBroadcastManager for NotificationService.ACTION_STATE. It is removed
     * the same way, not through unregisterReceiver.
     */
    public final MainReceiver notificationReceiver = new MainReceiver(this, 1);
    /**
     * Listens for SCO audio-state and headset-plug broadcasts registered in onCreate.
     */
    public final MainScreenBroadcastReceiver audioRouteReceiver = new MainScreenBroadcastReceiver(this);

    static {
        StringDecoder.decode("");
    }

    /**
     * Handles both buttons of the nickname dialog. With OK the name is trimmed, cut to 32
     * characters and checked against a 4-character minimum. A short name is stored in
     * pendingNickname and the dialog reopens with it. An edited name that differs from the saved
     * one goes to the session worker as message 9. A first name is stored on the session, which is
     * started if not yet connected. Cancel on the first-name dialog finishes the activity, because
     * that dialog is made non-cancelable.
     */
    public static void onNicknameDialogResult(Main main, EditText editText, boolean editing, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            String name = editText.getText().toString().trim();
            // A 40-character entry keeps its first 32 characters.
            if (name.length() > 32) {
                name = name.substring(0, 32);
            }
            // For example, "  ab " trims to "ab", length 2, so the dialog reopens with "ab"
            // already typed.
            if (name.length() < 4) {
                main.pendingNickname = name;
                main.showNicknameDialog(editing);
                return;
            }
            if (editing) {
                if (!TextUtils.equals(name, main.app.settings.nickname)) {
                    Handler handler = main.session.workerHandler;
                    // Removing any queued message 9 first means only the newest rename reaches the
                    // worker.
                    handler.removeMessages(9);
                    handler.sendMessage(handler.obtainMessage(9, name));
                    return;
                }
            } else {
                RadioSession radioSession = main.session;
                radioSession.pendingNickname = name;
                // When the session is already connected, the pending name stays on the session and
                // nothing is started here.
                if (!radioSession.connected) {
                    main.startSession();
                    return;
                }
            }
        } else if (DialogInterface.BUTTON_NEGATIVE == which && !editing) {
            main.superFinish();
        }
    }

    /**
     * Starts or ends a transmission through the TalkController's state. On start it attaches the
     * recorder, plays the start sound, vibrates if set, sends message 36, works out the allowed
     * talk time, arms a timeout and starts the tick runnable. On stop it detaches the recorder,
     * hides the progress bar, plays the end sound, sends whether talking is allowed again as
     * message 13, ends the transmission and runs the timeout runnable at once. Both paths end with
     * a redraw request.
     */
    public final void setTransmitting(boolean transmitting) {
        TalkController controller = this.talkController;
        App appInstance = controller.app;
        TalkRunnable timeoutRunnable = controller.timeoutRunnable;
        Handler handler = controller.handler;
        RadioSession radioSession = controller.session;
        Main activity = controller.activity;
        if (transmitting) {
            radioSession.setRecorder(controller.recorder);
            controller.playSound(R.raw.talk_start);
            if (appInstance.settings.vibrate) {
                activity.vibrator.vibrate(80L);
            }
            activity.uiHandler.send(36, Boolean.TRUE);
            // Talk time is the custom time in ms, or 2000, minus a tenth of the pending playback,
            // never below 2000. For example, a 30 s custom time with 50 000 ms pending gives 30000
            // − 5000 = 25000 ms. Without a custom time the result is always 2000.
            int max = Math.max(2000, (radioSession.hasCustomTalkTime() ? (int) (radioSession.talkTimeSeconds * 1000L) : 2000) - radioSession.playbackQueue.getPendingMillis() / 10);
            long startTime = controller.startTime = System.currentTimeMillis();
            long duration = max;
            // The end time is what updateTalkProgress counts down to.
            controller.endTime = startTime + duration;
            // The timeout is removed and rearmed 500 ms after the end time, so one timeout is
            // pending per transmission.
            handler.removeCallbacks(timeoutRunnable);
            long delay = duration + 500L;
            if (delay > 0L) {
                handler.postDelayed(timeoutRunnable, delay);
            } else {
                handler.post(timeoutRunnable);
            }
            // Counters are reset before the tick runnable is posted so the first tick starts from
            // zero elapsed time and level 12.
            controller.elapsed = 0L;
            controller.finished = false;
            controller.level = 12;
            handler.post(controller.tickRunnable);
            // Message 38 carries the same talk time in ms that updateTalkProgress later compares
            // against endTime.
            activity.uiHandler.send(38, max);
            controller.active = true;
        } else {
            radioSession.setRecorder(null);
            // active is cleared before updateTalkProgress runs so that call hides the progress bar
            // instead of rescheduling itself.
            controller.active = false;
            activity.updateTalkProgress();
            controller.playSound(R.raw.talk_end);
            if (appInstance.settings.vibrate) {
                activity.vibrator.vibrate(80L);
            }
            activity.uiHandler.send(36, Boolean.FALSE);
            // Talking is offered again only when nothing is being received and canTalk passes
            // without showing a reason.
            boolean canTalk = !radioSession.isReceiving() && activity.canTalk(false);
            activity.uiHandler.send(13, canTalk);
            radioSession.endTransmission();
            // Removing and reposting the timeout runnable makes it run right away instead of at
            // the deadline armed on start.
            handler.removeCallbacks(timeoutRunnable);
            handler.post(timeoutRunnable);
        }
        activity.scheduleUpdate();
    }

    /**
     * Opens an email app with a prefilled feedback message. The URI joins decoded pieces, the
     * URI-encoded support address, the encoded subject string and the encoded body. The body holds
     * the user id, the nickname or a decoded default, the level and category id, device info, the
     * OS release and the app version name. If no activity can take the intent, a toast shows the
     * support address instead.
     */
    public final void sendFeedbackEmail() {
        Intent intent = new Intent("android.intent.action.SENDTO");
        App appInstance = App.instance;
        RadioSession radioSession = appInstance.session;
        String nickname = appInstance.settings.nickname;
        String name = TextUtils.isEmpty(nickname) ? StringDecoder.decode("") : nickname;
        StringBuilder sb = new StringBuilder();
        sb.append(StringDecoder.decode(""));
        sb.append(StringDecoder.decode(""));
        sb.append(appInstance.settings.userId);
        sb.append(StringDecoder.decode(""));
        sb.append(name);
        // Level and category are left out while the session is in a private room.
        if (!radioSession.isInPrivateRoom()) {
            sb.append(StringDecoder.decode(""));
            sb.append(appInstance.settings.level);
            sb.append(StringDecoder.decode(""));
            sb.append(appInstance.settings.category.id);
        }
        String body = sb.append(StringDecoder.decode("")).append(Utils.getDeviceInfo())
                .append(StringDecoder.decode("")).append(Build.VERSION.RELEASE)
                .append(StringDecoder.decode(""))
                .append(StringDecoder.decode("")).append(App.versionName)
                .append(StringDecoder.decode(""))
                .toString();
        String prefix = StringDecoder.decode("");
        String email = Utils.SUPPORT_EMAIL;
        intent.setData(Uri.parse(prefix + Uri.encode(email) + "" + StringDecoder.decode("")
                + Uri.encode(appInstance.getString(R.string.feedback_subject)) + "" + StringDecoder.decode("") + Uri.encode(body)));
        // Resolving first avoids starting an intent that no installed app can handle.
        List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (handlers != null && !handlers.isEmpty()) {
            startActivity(intent);
            return;
        }
        makeToast(email).show();
    }

    /**
     * Shows an incoming invite with Yes and No buttons, vibrates and plays the notification sound,
     * and posts a notification with id 2 that reopens the app. A timeout message 14 carrying the
     * dialog is sent 15 s later and also given to the dismiss listener. Yes passes requestId to
     * InviteDialogListener.
     */
    public final void showIncomingInvite(int requestId, String text) {
        // Off the main thread, the text and request id go to uiHandler as message 32 and arrive
        // back here on the main thread.
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            this.uiHandler.send(32, text, requestId);
            return;
        }
        AppDialog dialog = new AppDialog(this);
        Handler handler = this.uiHandler;
        // The dialog is wrapped in an array as the message's obj, so the same Message object can
        // be both queued and held by the dismiss listener.
        Object[] payload = {dialog};
        Message timeoutMessage = handler.obtainMessage();
        timeoutMessage.what = 14;
        timeoutMessage.obj = payload;
        dialog.setTitle(R.string.invite_title);
        dialog.message = text;
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new InviteDialogListener(this, requestId));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), null);
        dialog.dismissListener = new InviteDismissListener(this, timeoutMessage);
        dialog.show();
        App appInstance = this.app;
        if (appInstance != null && appInstance.settings.vibrate) {
            this.vibrator.vibrate(80L);
        }
        Context context = this.app;
        // Any failure in getting or playing the ringtone is swallowed, so the invite still shows
        // without the sound.
        try {
            Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), defaultUri);
            ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
            ringtone.play();
        } catch (Exception ignored) {
        }
        String title = StringDecoder.decode("");
        Context application = getApplication();
        Intent launchIntent = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        // Built from the package's launch intent, so tapping the notification opens the app's
        // launcher activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(this.app, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.getChannelId(2));
        builder.setContentTitle(title);
        builder.setTicker(title);
        builder.setSmallIcon(R.drawable.notification_invite);
        builder.setColor(getResources().getColor(R.color.notification));
        builder.setContentIntent(contentIntent);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        // Id 2 is also cancelled in onStart and onPaused, so the notification clears once the user
        // is back in the app.
        this.notificationManager.notify(2, builder.build());
        this.uiHandler.sendMessageDelayed(timeoutMessage, 15000L);
    }

    /**
     * Reacts to a change in premium status on the main thread, forwarding as message 41 otherwise.
     * It updates the pro button and refreshes the session. When premium, it plays the notification
     * sound and shows a toast, swallowing failures in either. When not premium, it refreshes
     * billing only if purchase sync is on, purchases are loaded and the session is connected.
     */
    public final void onProStatusChanged() {
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            this.uiHandler.sendEmptyMessage(41);
            return;
        }
        boolean premium = this.app.settings.isPremium();
        updateProButton();
        this.session.refresh();
        if (premium) {
            try {
                Context context = this.app;
                try {
                    Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), defaultUri);
                    ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    ringtone.play();
                } catch (Exception ignored) {
                }
                makeToast("").show();
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        App appInstance = this.app;
        AppSettings settings = appInstance.settings;
        if (settings.syncPurchases && settings.purchasesLoaded && appInstance.session.connected) {
            appInstance.billing.refresh();
        }
    }

    /**
     * Message 44 is handled by MainHandler on the main thread, so any thread may call this.
     */
    public final void requestAdRefresh() {
        this.uiHandler.sendEmptyMessage(44);
    }

    /**
     * Sends the "message from" string, a decoded separator and the sender name to uiHandler as
     * message 12.
     */
    public final void showMessageFrom(VoiceMessage message) {
        String text = getString(R.string.message_from) + StringDecoder.decode("") + message.sender;
        this.uiHandler.send(12, text);
    }

    /**
     * Vibrates for 125 ms only when the app exists and vibration is enabled. Other feedback in
     * this class uses 80 ms.
     */
    public final void vibrateShort() {
        App appInstance = this.app;
        if (appInstance != null && appInstance.settings.vibrate) {
            this.vibrator.vibrate(125L);
        }
    }

    /**
     * Called on talk-button touch and the headset talk keys. Without microphone permission it only
     * launches the permission request and returns, so the user must press again after granting.
     * With permission it marks the key held and posts the controller's stopRunnable, after
     * removing any earlier copy so only one is pending.
     */
    public final void startTalking() {
        if (!Permissions.areGranted(this, Collections.singletonList("android.permission.RECORD_AUDIO"))) {
            if (!Permissions.areGranted(this, Collections.singletonList("android.permission.RECORD_AUDIO"))) {
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                this.permissionLauncher.launch(permissions);
            }
            return;
        }
        this.talkKeyHeld = true;
        TalkController controller = this.talkController;
        Handler handler = controller.handler;
        TalkRunnable stopRunnable = controller.stopRunnable;
        handler.removeCallbacks(stopRunnable);
        handler.post(stopRunnable);
    }

    public final void scheduleUpdate() {
        scheduleUpdate(0L);
    }

    /**
     * Posts run() on App.mainHandler, immediately when delay is zero or negative and after delay
     * ms otherwise. It does nothing while the activity is not resumed, so background redraws stop
     * after onPause.
     */
    public final void scheduleUpdate(long delay) {
        if (!this.resumed) {
            return;
        }
        if (delay <= 0L) {
            App.mainHandler.post(this);
            return;
        }
        App.mainHandler.postDelayed(this, delay);
    }

    /**
     * Stores the name trimmed and tells uiHandler which dialog path to take. A null or blank name
     * sends message 25, any other name sends 26, and both carry the editing flag.
     */
    public final void setPendingNickname(String name, boolean editing) {
        this.pendingNickname = name;
        if (name != null) {
            this.pendingNickname = name.trim();
        }
        if (TextUtils.isEmpty(this.pendingNickname)) {
            this.uiHandler.send(25, editing);
            return;
        }
        this.uiHandler.send(26, editing);
    }

    /**
     * Sends a recorded message. Audio of 16 bytes or less counts as nothing recorded: a reused
     * toast shows and a short vibration follows. Otherwise, under the session lock, the sent count
     * rises and a cooldown starts, and the upload runs as a SendVoiceTask on the session's worker
     * handler.
     */
    public final void sendVoiceMessage(VoiceMessage message) {
        byte[] audio = message.audio;
        if (audio != null && audio.length > 16) {
            // Message 42 is sent only while resumed and for non-premium users. onDrawerClosed and
            // applyFilterSelection send it too.
            if (this.resumed && !((App) getApplication()).settings.isPremium()) {
                this.uiHandler.sendEmptyMessage(42);
            }
            RadioSession radioSession = this.session;
            Object lock = radioSession.lock;
            synchronized (lock) {
                radioSession.sentCount++;
                long cooldown = radioSession.cooldownMillis;
                if (cooldown > 0L) {
                    int userCount;
                    // The cooldown depends on the room. In a private room or with 3 or fewer users
                    // it is 1000 ms. With 4 or 5 users it is half the base, so 8000 becomes 4000.
                    // Above 5 users it stays 8000.
                    if (!radioSession.isInPrivateRoom() && (userCount = radioSession.getUserCount()) > 3) {
                        if (userCount <= 5) {
                            cooldown /= 2L;
                        }
                    } else {
                        cooldown = 1000L;
                    }
                    // A running cooldown is replaced only when the new one is at least as long as
                    // what is left. For example, 3 s left and a new 4 s cooldown restarts it at 4
                    // s.
                    if (!radioSession.isCoolingDown() || cooldown >= radioSession.cooldownEnd - System.currentTimeMillis()) {
                        radioSession.startCooldown(cooldown);
                    }
                }
            }
            this.session.workerHandler.post(new SendVoiceTask(this.app, message));
            return;
        }
        // The toast is created once and reused, so repeated empty recordings do not stack new
        // toasts.
        if (this.noAudioToast == null) {
            this.noAudioToast = makeToast(getString(R.string.nothing_recorded));
        }
        this.noAudioToast.show();
        vibrateShort();
    }

    /**
     * Shows a message, or clears it, through uiHandler message 43. Any queued 43 is dropped first
     * so the newest call wins. A clear requested while playback is still busy is deferred 100 ms
     * instead of sent at once.
     */
    public final void setCurrentMessage(VoiceMessage message) {
        this.uiHandler.removeMessages(43);
        if (message == null && !this.session.playbackQueue.isIdle()) {
            Handler handler = this.uiHandler;
            Object[] payload = {message};
            Message delayedMessage = handler.obtainMessage();
            delayedMessage.what = 43;
            delayedMessage.obj = payload;
            this.uiHandler.sendMessageDelayed(delayedMessage, 100L);
            return;
        }
        this.uiHandler.send(43, message);
    }

    /**
     * Switches the session to another room. It skips the current message, forgets played messages,
     * reloads, refreshes, shows the leave-room button only for a private room and forces an
     * immediate redraw by zeroing lastUpdateTime. A null session makes it return without change.
     */
    public final void selectRoom(int roomIndex) {
        RadioSession radioSession = this.session;
        if (radioSession == null) {
            return;
        }
        radioSession.roomIndex = roomIndex;
        radioSession.skipMessage();
        this.session.playedMessages.clear();
        this.session.reload(false);
        this.session.refresh();
        findViewById(R.id.leave_room_button).setVisibility(!this.session.isInPrivateRoom() ? View.GONE : View.VISIBLE);
        this.lastUpdateTime = 0L;
        scheduleUpdate();
    }

    /**
     * The positive button's action is MainDialogListener case 3. If show throws, the dialog is
     * dropped silently.
     */
    public final void showPromptDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(R.string.dialog_title);
        dialog.message = getString(R.string.prompt_message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.prompt_positive), new MainDialogListener(this, 3));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        try {
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Empty or null text is ignored. Other text goes to uiHandler as message 23 so it can be shown
     * from any thread.
     */
    public final void showToastMessage(String text) {
        if (!TextUtils.isEmpty(text)) {
            this.uiHandler.send(23, text);
        }
    }

    /**
     * Sends ACTION_UPDATE with the text to NotificationService through startService. A null text
     * is sent as an empty string.
     */
    public final void updateNotification(String text) {
        String value = text == null ? "" : text;
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.setAction(NotificationService.ACTION_UPDATE);
        intent.putExtra(NotificationService.EXTRA_TEXT, value);
        startService(intent);
    }

    /**
     * Builds the nickname input dialog, prefilled with pendingNickname. The first-name dialog
     * shows a hint and cannot be cancelled by back or outside taps, so only its buttons close it.
     * Both buttons share one NicknameDialogListener, which lands in onNicknameDialogResult. If
     * showing throws, the activity finishes.
     */
    public final void showNicknameDialog(boolean editing) {
        View dialogView = getLayoutInflater().inflate(R.layout.text_input_dialog, null);
        EditText editText = (EditText) dialogView.findViewById(R.id.input_text);
        TextView hintView = dialogView.findViewById(R.id.input_hint);
        if (editing) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setText(R.string.nickname_hint);
            hintView.setVisibility(View.VISIBLE);
        }
        editText.setText(this.pendingNickname);
        editText.addTextChangedListener(TextWatchers.DEFAULT);
        DialogShowListener showListener = new DialogShowListener(this, editText, 1);
        AppDialog dialog = new AppDialog(this);
        dialog.showListener = showListener;
        dialog.setTitle(R.string.nickname_title);
        dialog.contentView = dialogView;
        dialog.setCancelable(editing);
        NicknameDialogListener listener = new NicknameDialogListener(this, editText, editing);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), listener);
        // Button index -1 is DialogInterface.BUTTON_POSITIVE, made bold here.
        dialog.getButton(-1).setTypeface(Typeface.DEFAULT_BOLD);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), listener);
        try {
            dialog.show();
            return;
        } catch (Exception ignored) {
            super.finish();
            return;
        }
    }

    /**
     * Opens the drawer when it is fully closed and closes it when it is fully open. While the
     * drawer is still sliding, isDrawerClosed and isDrawerOpen are both false, so the call does
     * nothing.
     */
    public final void toggleDrawer() {
        if (isDrawerClosed()) {
            if (isDrawerClosed()) {
                this.drawerLayout.openDrawer(this.drawerView);
                return;
            }
        } else if (isDrawerOpen() && isDrawerOpen()) {
            this.drawerLayout.closeDrawer(this.drawerView);
        }
    }

    /**
     * Shows the talk countdown. On the main thread, while the controller is active, it sets the
     * progress to the ms left until endTime, never below zero, and polls itself again through
     * message 4. When inactive it hides the bar. Off the main thread it only sends message 4. Any
     * pending message 4 is removed first so one poll is queued at a time.
     */
    public final void updateTalkProgress() {
        if (this.talkButton == null) {
            return;
        }
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            this.uiHandler.sendEmptyMessage(4);
            return;
        }
        this.uiHandler.removeMessages(4);
        long currentTimeMillis = System.currentTimeMillis();
        TalkController controller = this.talkController;
        if (controller.active) {
            int remaining = (int) (controller.endTime - currentTimeMillis);
            if (remaining < 0) {
                remaining = 0;
            }
            this.talkProgress.setProgress(remaining);
            this.talkProgress.setVisibility(View.VISIBLE);
            // Far from the end it polls every 500 ms, near the end every 200 ms. For example, 4000
            // ms left gives 500 and 3000 ms left gives 200.
            int delay = remaining >= 3500 ? 500 : 200;
            this.uiHandler.sendEmptyMessageDelayed(4, delay);
            return;
        }
        this.talkProgress.setVisibility(View.GONE);
    }

    /**
     * Input mode 1 checks the toggle button, any other value checks hold. The listener is set
     * after the check, so on the first call the programmatic selection does not reach
     * onCheckedChanged.
     */
    public final void updateInputModeSelection() {
        if (this.app.settings.inputMode != 1) {
            this.inputModeGroup.check(R.id.input_mode_hold);
        } else {
            this.inputModeGroup.check(R.id.input_mode_toggle);
        }
        this.inputModeGroup.setOnCheckedChangeListener(this);
    }

    /**
     * A locked status shows empty text (null). Otherwise the saved status message shows, with null
     * turned into an empty string.
     */
    public final void updateStatusButton() {
        boolean locked = this.session.statusLocked;
        TextView button = this.statusButton;
        String statusText;
        if (locked) {
            statusText = null;
        } else {
            statusText = this.app.settings.statusMessage;
            if (statusText == null) {
                statusText = "";
            }
        }
        button.setText(statusText);
    }

    /**
     * Shows the drawer's consent button only when there is a consent form and consent information,
     * and the status is not 1, which the UMP API defines as NOT_REQUIRED. Every other case hides
     * it. Nothing happens when there is no ad controller.
     */
    public final void updateConsentButton() {
        AdController controller = this.adController;
        if (controller != null) {
            ConsentManager consent = controller.consent;
            int required;
            if (consent != null && consent.consentForm != null) {
                ConsentInformation consentInformation = consent.consentInformation;
                if (consentInformation != null) {
                    int consentStatus = consentInformation.getConsentStatus();
                    required = 1;
                    if (consentStatus == 1) {
                        required = 0;
                    }
                } else {
                    required = 0;
                }
            } else {
                required = 0;
            }
            this.drawerView.findViewById(R.id.consent_button).setVisibility(required == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The action text is clickable only while the session is ready. Its listener is removed
     * otherwise, not just disabled.
     */
    public final void updateActionText() {
        TextView textView = this.actionText;
        if (textView == null) {
            return;
        }
        if (!this.session.ready) {
            textView.setEnabled(false);
            this.actionText.setOnClickListener(null);
            return;
        }
        textView.setEnabled(true);
        this.actionText.setOnClickListener(new ClickAction(this, 18));
    }

    /**
     * Keeps the ongoing notification in line with the session. While connected and not finishing,
     * it sends the trimmed sender name, or an empty text while resumed or when the name is blank.
     * When disconnected or finishing, it cancels the service's alarm and sends ACTION_CANCEL to
     * NotificationService.
     */
    public final void refreshNotification() {
        RadioSession radioSession = this.session;
        if (radioSession != null && radioSession.connected && !isFinishing()) {
            String text = bindMessageTitle(this.currentMessage, this.titleView);
            if (this.resumed) {
                // In front, the screen already shows the sender, so the notification text is
                // blanked.
                text = null;
            }
            if (text != null) {
                text = text.trim();
            }
            if (TextUtils.isEmpty(text)) {
                updateNotification(null);
                return;
            }
            updateNotification(text);
            return;
        }
        String action = NotificationService.ACTION_UPDATE;
        ((AlarmManager) App.instance.getSystemService(Context.ALARM_SERVICE)).cancel(NotificationService.getPendingIntent());
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.setAction(NotificationService.ACTION_CANCEL);
        startService(intent);
    }

    /**
     * Rearranges the main container for the orientation and screen size in the given
     * configuration, or the current one when null. Landscape lays the top and bottom panels side
     * by side and portrait stacks them, with weights from integer resources. It also sets banner
     * padding, skip and replay button placement and talk-button margins. It returns early if the
     * container, top panel or banner text is missing.
     */
    public final void applyLayout(Configuration configuration) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.main_container);
        if (linearLayout != null) {
            View topPanel = linearLayout.findViewById(R.id.top_panel);
            View bottomPanel = linearLayout.findViewById(R.id.bottom_panel);
            if (topPanel != null && this.bannerText != null) {
                Resources resources = getResources();
                Configuration current;
                if (configuration == null) {
                    current = resources.getConfiguration();
                } else {
                    current = configuration;
                }
                int landscape;
                if (Configuration.ORIENTATION_LANDSCAPE == current.orientation) {
                    landscape = 1;
                } else {
                    landscape = 0;
                }
                // Only the low two bits of the size are tested, so small (1) and normal (2) count
                // as not large. Large (3), undefined (0) and xlarge (4, masked to 0) count as
                // large.
                int screenSize = current.screenLayout & 3;
                int largeScreen = screenSize != 1 && screenSize != 2 ? 1 : 0;
                View infoPanel = topPanel.findViewById(R.id.info_panel);
                View controlsPanel = topPanel.findViewById(R.id.controls_panel);
                View linksPanel = bottomPanel.findViewById(R.id.links_panel);
                View talkPanel = bottomPanel.findViewById(R.id.talk_panel);
                View adPanel = bottomPanel.findViewById(R.id.ad_panel);
                LinearLayout.LayoutParams infoParams = (LinearLayout.LayoutParams) infoPanel.getLayoutParams();
                LinearLayout.LayoutParams controlsParams = (LinearLayout.LayoutParams) controlsPanel.getLayoutParams();
                LinearLayout.LayoutParams linksParams = (LinearLayout.LayoutParams) linksPanel.getLayoutParams();
                LinearLayout.LayoutParams talkParams = (LinearLayout.LayoutParams) talkPanel.getLayoutParams();
                LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topPanel.getLayoutParams();
                LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) bottomPanel.getLayoutParams();
                ViewGroup.LayoutParams adParams = adPanel.getLayoutParams();
                // Landscape: a horizontal container, zero-width panels weighted from the landscape
                // integers, and the ad panel filling the height.
                if (landscape != 0) {
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    infoParams.weight = 1.0f;
                    controlsParams.weight = 1.0f;
                    linksParams.weight = 0.0f;
                    talkParams.weight = 0.0f;
                    adParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    topParams.width = 0;
                    topParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    topParams.weight = getResources().getInteger(R.integer.top_weight_landscape);
                    bottomParams.width = 0;
                    bottomParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    bottomParams.weight = getResources().getInteger(R.integer.bottom_weight_landscape);
                } else {
                    // Portrait: a vertical container, zero-height panels weighted from the
                    // portrait integers, and the talk-button and image bottom margins reset.
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    infoParams.weight = 2.0f;
                    controlsParams.weight = 1.0f;
                    linksParams.weight = 1.0f;
                    talkParams.weight = 2.0f;
                    adParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    topParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    topParams.height = 0;
                    topParams.weight = getResources().getInteger(R.integer.top_weight_portrait);
                    bottomParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    bottomParams.height = 0;
                    bottomParams.weight = getResources().getInteger(R.integer.bottom_weight_portrait);
                    ((ViewGroup.MarginLayoutParams) this.talkButton.getLayoutParams()).bottomMargin = 0;
                    ((ViewGroup.MarginLayoutParams) this.customImage.getLayoutParams()).bottomMargin = 0;
                }
                // The banner gets bottom padding only in landscape when the ad view is visible
                // inside ad_container or ad_container_bottom. Every other case clears the padding.
                if (landscape != 0) {
                    AdController controller = this.adController;
                    if (controller != null) {
                        View adView = controller.adView;
                        if (adView != null && adView.getVisibility() == 0) {
                            ViewParent parent = adView.getParent();
                            if (parent instanceof ViewGroup) {
                                int id = ((ViewGroup) parent).getId();
                                if (R.id.ad_container == id || R.id.ad_container_bottom == id) {
                                    int dimensionPixelOffset = resources.getDimensionPixelOffset(R.dimen.banner_offset);
                                    this.bannerText.setPadding(0, 0, 0, dimensionPixelOffset);
                                } else {
                                    this.bannerText.setPadding(0, 0, 0, 0);
                                }
                            } else {
                                this.bannerText.setPadding(0, 0, 0, 0);
                            }
                        } else {
                            this.bannerText.setPadding(0, 0, 0, 0);
                        }
                    } else {
                        this.bannerText.setPadding(0, 0, 0, 0);
                    }
                } else {
                    this.bannerText.setPadding(0, 0, 0, 0);
                }
                int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.control_min_width);
                // Landscape on a small or normal screen puts skip at BOTTOM|LEFT (83) and replay
                // at BOTTOM|RIGHT (85). It widens both to four thirds of the base width, so 48 px
                // becomes 64 px, and lifts the talk button by half the base width.
                if (landscape != 0 && largeScreen == 0) {
                    ((FrameLayout.LayoutParams) this.skipButton.getLayoutParams()).gravity = 83;
                    ((FrameLayout.LayoutParams) this.replayButton.getLayoutParams()).gravity = 85;
                    View skip = this.skipButton;
                    int minWidth = dimensionPixelSize * 4 / 3;
                    skip.setMinimumWidth(minWidth);
                    this.replayButton.setMinimumWidth(minWidth);
                    bottomPanel.setPadding(getResources().getDimensionPixelSize(R.dimen.bottom_panel_padding), 0, 0, 0);
                    int margin = getResources().getDimensionPixelOffset(R.dimen.control_min_width) / 2;
                    ((ViewGroup.MarginLayoutParams) this.talkButton.getLayoutParams()).bottomMargin = margin;
                    ((ViewGroup.MarginLayoutParams) this.customImage.getLayoutParams()).bottomMargin = margin;
                } else {
                    ((FrameLayout.LayoutParams) this.skipButton.getLayoutParams()).gravity = 19;
                    ((FrameLayout.LayoutParams) this.replayButton.getLayoutParams()).gravity = 21;
                    this.skipButton.setMinimumWidth(dimensionPixelSize);
                    this.replayButton.setMinimumWidth(dimensionPixelSize);
                    bottomPanel.setPadding(0, 0, 0, 0);
                    ((ViewGroup.MarginLayoutParams) this.talkButton.getLayoutParams()).topMargin = 0;
                    ((ViewGroup.MarginLayoutParams) this.customImage.getLayoutParams()).topMargin = 0;
                }
                linearLayout.requestLayout();
                linearLayout.invalidate();
                // The ad controller's layout runnable runs 50 ms later so it sees the new layout,
                // and only while the controller is not destroyed.
                AdController controller = this.adController;
                if (controller != null) {
                    if (!controller.destroyed) {
                        View adView = controller.adView;
                        if (adView != null) {
                            adView.postDelayed(controller.layoutRunnable, 50L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills a title view with the message's sender and returns the sender text, or an empty
     * string. A null message uses a decoded default name and no badge. Names of up to 15
     * characters are drawn 1.25 times the base size. An empty name hides the view. The view's
     * badges are changed only when the verified flag differs from what is drawn.
     */
    public final String bindMessageTitle(VoiceMessage message, TextView textView) {
        boolean verified;
        String sender;
        if (message != null) {
            verified = message.verified;
            sender = message.sender;
        } else {
            sender = StringDecoder.decode("");
            verified = false;
        }
        if (textView != null) {
            float dimension = getResources().getDimension(R.dimen.title_text_size);
            float size = sender.length() <= 15 ? dimension * 1.25f : dimension;
            textView.setAlpha(1.0f);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            if (TextUtils.isEmpty(sender)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(sender);
                Drawable[] compoundDrawables = textView.getCompoundDrawables();
                // Badges count as drawn when both the left and right compound drawables are set,
                // so for a verified sender the badge appears on both sides.
                if (verified != (compoundDrawables[0] != null && compoundDrawables[2] != null)) {
                    if (verified) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge, 0, R.drawable.badge, 0);
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(sender)) {
            sb.append(sender);
        }
        return sb.toString();
    }

    /**
     * Hides and disables the pro button when the session is blocked. Otherwise it shows the button
     * when the session is connected and ready and there is either an active subscription or no
     * premium status. Premium users get a badge icon on it.
     */
    public final void updateProButton() {
        View view = this.proButton;
        if (view == null) {
            return;
        }
        boolean blocked = this.session.blocked;
        if (blocked) {
            view.setVisibility(View.GONE);
            this.proButton.setEnabled(false);
            return;
        }
        boolean premium = this.app.settings.isPremium();
        Subscription subscription = ((App) getApplication()).billing.subscriptions.getActive();
        RadioSession radioSession = this.session;
        boolean visible;
        if (radioSession.connected && radioSession.ready && (subscription != null || !premium)) {
            visible = true;
        } else {
            visible = false;
        }
        this.proButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.proButton.setEnabled(visible);
        if (premium) {
            this.proButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge, 0, 0, 0);
            return;
        }
        this.proButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * With coarse location granted, the distance spinner shows. Without it, the permission button
     * shows in its place.
     */
    public final void updateLocationControls() {
        boolean granted = Permissions.areGranted(this, Collections.singletonList("android.permission.ACCESS_COARSE_LOCATION"));
        this.distanceSpinner.setVisibility(granted ? View.VISIBLE : View.GONE);
        this.locationPermissionButton.setVisibility(!granted ? View.VISIBLE : View.GONE);
    }

    /**
     * Acquires the screen wake lock while keepScreenOn and resumed are both true and releases it
     * otherwise. isHeld is checked first so the lock is never acquired twice or released when not
     * held. It does nothing before onCreate has set created.
     */
    public final void updateWakeLock() {
        if (this.created) {
            PowerManager.WakeLock wakeLock = this.screenWakeLock;
            if (this.keepScreenOn && this.resumed) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                    return;
                }
            } else if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /** The audio route changed (headset or bluetooth): the audio settings apply again */
    public final void handleBroadcast() {
        this.session.audioDevices.update();
        onAudioSettingsChanged();
    }

    /**
     * Replaces any queued message 17 with a fresh one when the talk button exists, then asks for a
     * redraw.
     */
    public final void requestRefresh() {
        if (this.talkButton != null) {
            this.uiHandler.removeMessages(17);
            this.uiHandler.sendEmptyMessage(17);
        }
        scheduleUpdate();
    }

    /**
     * Handles the result of the permission launcher. If all required permissions are granted while
     * setup waits on CHECK_PERMISSIONS, setup advances. Otherwise, if any permission in the map
     * was denied, a dialog offers the app settings. The location controls are refreshed in every
     * case.
     */
    @Override
    public final void onPermissionsResult(Map map) {
        if (Permissions.areGranted(this, Permissions.REQUIRED)) {
            SetupFlow flow = this.setupFlow;
            if ((flow != null ? (SetupStep) flow.step : null) == SetupStep.CHECK_PERMISSIONS) {
                flow.next();
                updateLocationControls();
                return;
            }
        }
        if (map != null && !map.isEmpty() && map.containsValue(Boolean.FALSE)) {
            AppDialog dialog = new AppDialog(this);
            dialog.setTitle(R.string.dialog_title);
            dialog.message = getString(R.string.permissions_denied);
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new PermissionSettingsListener(this));
            dialog.show();
        }
        updateLocationControls();
    }

    /**
     * Runs the superclass handling first, then makes the app reapply its audio state.
     */
    @Override
    public final void onAudioSettingsChanged() {
        super.onAudioSettingsChanged();
        this.app.updateAudioState();
    }

    /**
     * Starts the session and the service, posts an empty notification, then asks for app update
     * info through a new AppUpdateHelper. When the update service has no connection, the task
     * fails at once and the error is logged only if that log level is enabled. Otherwise the
     * request is posted to the connection's handler and its task is used. Success goes to an
     * UpdateCallback and failure to an UpdateFailureListener, both bound to the helper.
     */
    public final void startSession() {
        this.session.setActive(true);
        this.app.updateServiceState();
        updateNotification(null);
        AppUpdateHelper helper = new AppUpdateHelper(this.app, getActivityResultRegistry(), this);
        this.appUpdateHelper = helper;
        helper.report(UpdateEvent.CHECK_APP_UPDATE_STARTED, null);
        R7.d_2 manager = (R7.d_2) helper.manager;
        R7.j_2 service = manager.a;
        String packageName = manager.c.getPackageName();
        S7.q_2 connection = service.a;
        Task task;
        if (connection == null) {
            k logger = R7.j_2.e;
            Object[] args = {-9};
            if (Log.isLoggable("PlayCore", Log.ERROR)) {
                k.f(logger.b, "onError(%d)", args);
            }
            task = Tasks.forException(new T7.a_2(-9));
        } else {
            R7.j_2.e.e("requestUpdateInfo(%s)", packageName);
            TaskCompletionSource source = new TaskCompletionSource<>();
            R7.f_2 request = new R7.f_2(service, source, packageName, source);
            R7.f_2 wrapper = new R7.f_2(connection, source, source, request, 2);
            connection.a().post(wrapper);
            task = source.getTask();
        }
        UpdateCallback callback = new UpdateCallback(helper, 13);
        task.addOnSuccessListener(new SuccessListenerAdapter(callback, 2)).addOnFailureListener(new UpdateFailureListener(helper));
    }

    /**
     * Reports whether the user may talk now, and can show the reason through message 37. It
     * requires the session to be not blocked, connected, not receiving, not cooling down, allowed
     * to transmit and at a sent count of 1 or less. The playback queue must be empty or have a
     * current message, and either the distance setting is 0 or a location is known. When
     * showReason is false, each refusal drops through to the final false.
     */
    public final boolean canTalk(boolean showReason) {
        RadioSession radioSession = this.session;
        if (radioSession.blocked) {
            if (showReason) {
                this.uiHandler.send(37, getString(R.string.blocked));
                return false;
            }
        } else if (radioSession.connected) {
            if (this.session.isReceiving()) {
                if (showReason) {
                    this.uiHandler.send(37, getString(R.string.cannot_talk_receiving));
                    return false;
                }
            } else if (this.session.isCoolingDown()) {
                if (showReason) {
                    String string = getString(R.string.cannot_talk_cooldown);
                    this.uiHandler.send(37, string);
                    return false;
                }
            } else {
                RadioSession current = this.session;
                if (!current.transmitAllowed) {
                    if (showReason) {
                        this.uiHandler.send(37, getString(R.string.cannot_talk_not_allowed));
                        return false;
                    }
                } else if (current.sentCount <= 1) {
                    PlaybackQueue queue = current.playbackQueue;
                    int queueSize;
                    synchronized (queue) {
                        queueSize = ((AudioPlayer) queue.player).getQueueSize();
                    }
                    // A queue that has items but no current message blocks talking.
                    if (queueSize <= 0 || queue.current() != null) {
                        Location location = this.session.location;
                        if (this.app.settings.distance == 0 || location != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies the level and category spinners. Spinner position 0 is level 1. Nothing happens when
     * both match the settings. A changed category is flagged on the session, a changed level is
     * saved under the settings lock, and the category goes through setCategory. The session then
     * skips a saved current message, forgets played messages, reloads and refreshes, the screen
     * redraws at once, another refresh runs after 1 s, and message 42 is sent.
     */
    public final void applyFilterSelection() {
        AppSettings settings = this.app.settings;
        int level = this.levelSpinner.getSelectedItemPosition() + 1;
        Category selectedItem = (Category) this.categorySpinner.getSelectedItem();
        if (level == settings.level && selectedItem == settings.category) {
            return;
        }
        if (selectedItem != settings.category) {
            this.session.categoryChanged = true;
        }
        synchronized (settings) {
            if (settings.level != level) {
                settings.level = level;
                SharedPreferences.Editor edit = settings.preferences.edit();
                edit.putInt(AppSettings.KEY_LEVEL, level);
                edit.apply();
            }
        }
        settings.setCategory(selectedItem);
        VoiceMessage message = this.currentMessage;
        if (message != null && message.saved) {
            this.session.skipMessage();
        }
        this.session.playedMessages.clear();
        this.session.reload(false);
        this.session.refresh();
        this.lastUpdateTime = 0L;
        scheduleUpdate();
        RadioSession radioSession = this.session;
        RefreshRunnable refreshRunnable = new RefreshRunnable(radioSession);
        radioSession.uiHandler.postDelayed(refreshRunnable, 1000L);
        this.uiHandler.sendEmptyMessage(42);
    }

    /**
     * Builds a toast with its own bold white text view (-1 is opaque white) on the toast
     * background color, placed at the bottom center. The y offset is 75 dp, so 150 px at density
     * 2. An empty text leaves the view blank. The caller decides when to show it.
     */
    public final Toast makeToast(String text) {
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (getResources().getDisplayMetrics().density * 75.0f));
        int dimensionPixelOffset = getResources().getDimensionPixelOffset(R.dimen.toast_padding);
        TextView textView = new TextView(this);
        textView.setPadding(dimensionPixelOffset, dimensionPixelOffset, dimensionPixelOffset, dimensionPixelOffset);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(-1);
        int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.toast_text_size);
        textView.setBackgroundColor(getResources().getColor(R.color.toast_background));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
        UiUtils.styleToastText(textView);
        toast.setView(textView);
        return toast;
    }

    /**
     * Request 102 comes from the image-pick button. On RESULT_OK (-1) with a data URI, the image
     * is imported by an ImageImportTask. Other request codes go to the superclass.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (102 == requestCode) {
            if (-1 == resultCode) {
                // The intent is read without a null check, so a successful result is expected to
                // carry one.
                Uri data = intent.getData();
                if (data != null) {
                    new ImageImportTask(this).execute(new Uri[]{data});
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Once initialized and the drawer exists, back closes an open drawer, asks before leaving a
     * private room, or finishes. Before that, back falls through to the default behavior.
     */
    @Override
    public final void onBackPressed() {
        if (this.initialized && this.drawerLayout != null) {
            if (isDrawerOpen()) {
                if (isDrawerOpen()) {
                    this.drawerLayout.closeDrawer(this.drawerView);
                }
                return;
            }
            RadioSession radioSession = this.session;
            if (radioSession != null && radioSession.isInPrivateRoom()) {
                showLeaveRoomDialog();
                return;
            }
            super.finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Saves a changed check box to settings. Hints, headset, auto-play and auto-connect are
     * written to preferences only when the value changed, and auto-connect is written under the
     * settings lock. Notifications and sounds go through setter methods. Bluetooth may be turned
     * back off before saving, and then reapplies the audio settings.
     */
    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        int id = compoundButton.getId();
        if (R.id.hints_check == id) {
            AppSettings settings = this.app.settings;
            if (settings.showHints != checked) {
                settings.showHints = checked;
                SharedPreferences.Editor edit = settings.preferences.edit();
                edit.putBoolean(AppSettings.KEY_SHOW_HINTS, checked);
                edit.apply();
                return;
            }
        } else if (R.id.headset_check == id) {
            AppSettings settings = this.app.settings;
            if (settings.useHeadset != checked) {
                settings.useHeadset = checked;
                SharedPreferences.Editor edit = settings.preferences.edit();
                edit.putBoolean(AppSettings.KEY_HEADSET, checked);
                edit.apply();
                return;
            }
        } else if (this.autoPlayCheckBox == compoundButton) {
            AppSettings settings = this.app.settings;
            if (settings.autoPlay != checked) {
                settings.autoPlay = checked;
                SharedPreferences.Editor edit = settings.preferences.edit();
                edit.putBoolean(AppSettings.KEY_AUTO_PLAY, checked);
                edit.apply();
                return;
            }
        } else {
            if (this.autoConnectCheckBox == compoundButton) {
                AppSettings settings = this.app.settings;
                synchronized (settings) {
                    if (settings.autoConnect != checked) {
                        settings.autoConnect = checked;
                        SharedPreferences.Editor edit = settings.preferences.edit();
                        edit.putBoolean(AppSettings.KEY_AUTO_CONNECT, checked);
                        edit.apply();
                        return;
                    }
                }
                return;
            }
            if (this.notificationsCheckBox == compoundButton) {
                this.app.settings.setNotificationsEnabled(checked);
                return;
            }
            if (this.soundsCheckBox == compoundButton) {
                this.app.settings.setSoundsEnabled(checked);
                return;
            }
            if (this.bluetoothCheckBox == compoundButton) {
                // On API 30 and later, turning Bluetooth on while the adapter is off unchecks the
                // box and returns when Permissions.shouldRequest reports that BLUETOOTH_CONNECT
                // needs asking. The setting is left unchanged.
                if (checked) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && Build.VERSION.SDK_INT >= 30) {
                        String[] permissions = {"android.permission.BLUETOOTH_CONNECT"};
                        if (Permissions.shouldRequest(this, Arrays.asList(permissions))) {
                            compoundButton.setChecked(false);
                            return;
                        }
                    }
                }
                this.app.settings.setBluetoothEnabled(checked);
                onAudioSettingsChanged();
            }
        }
    }

    /**
     * Sends each click to its action by comparing the view with the fields or its id with resource
     * ids. Handled cases return at once. A few cases, such as an unresolved link intent, fall
     * through and do nothing. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (this.statusButton == view) {
                // A locked status shows an explanation instead of the editor. Failures to show it
                // are swallowed.
                if (this.session.statusLocked) {
                    String string = getString(R.string.status_locked);
                    try {
                        AppDialog.create(this, string, null).show();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                View dialogView = getLayoutInflater().inflate(R.layout.text_input_dialog, null);
                EditText editText = (EditText) dialogView.findViewById(R.id.input_text);
                View hintView = dialogView.findViewById(R.id.input_hint);
                String status = this.app.settings.statusMessage;
                editText.setText(status == null ? "" : status);
                editText.setHint(R.string.status_title);
                // Status text is limited to 64 characters. OK and Cancel share one
                // InputDialogAction, case 2.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
                hintView.setVisibility(View.GONE);
                DialogShowListener showListener = new DialogShowListener(this, editText, 0);
                AppDialog dialog = new AppDialog(this);
                dialog.showListener = showListener;
                dialog.setTitle(R.string.status_title);
                dialog.contentView = dialogView;
                InputDialogAction action = new InputDialogAction(2, this, editText);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), action);
                dialog.getButton(-1).setTypeface(Typeface.DEFAULT_BOLD);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), action);
                dialog.show();
                return;
            }
            if (this.locationPermissionButton == view) {
                // The permission request is launched only when coarse location is not yet granted.
                if (!Permissions.areGranted(this, Collections.singletonList("android.permission.ACCESS_COARSE_LOCATION"))) {
                    String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION"};
                    this.permissionLauncher.launch(permissions);
                    return;
                }
            } else {
                if (this.pickImageButton == view) {
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType(StringDecoder.decode(""));
                    // Request code 102 is matched in onActivityResult.
                    startActivityForResult(intent, 102);
                    return;
                }
                if (this.clearImageButton == view) {
                    this.customImage.setImageDrawable(null);
                    return;
                }
                // The website URL gets a decoded suffix when the device language matches a decoded
                // language code.
                if (R.id.website_button == id) {
                    String url = StringDecoder.decode("");
                    Locale locale = Locale.getDefault();
                    if (locale != null) {
                        String language = locale.getLanguage();
                        if (StringDecoder.decode("").equals(language)) {
                            url = Strings.builder(url).append(StringDecoder.decode("")).toString();
                        }
                    }
                    UiUtils.openUrl(this, url);
                    return;
                }
                if (R.id.feedback_button == id) {
                    sendFeedbackEmail();
                    return;
                }
                if (R.id.share_button == id) {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType(StringDecoder.decode(""));
                    intent.putExtra("android.intent.extra.SUBJECT", getString(R.string.share_subject));
                    intent.putExtra("android.intent.extra.TEXT", getString(R.string.share_text));
                    // Shares only when some app can take the SEND intent. Otherwise the click does
                    // nothing.
                    List<ResolveInfo> handlers = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (handlers != null && !handlers.isEmpty()) {
                        startActivity(intent);
                    }
                    return;
                }
                if (this.linkButton == view) {
                    Intent intent = Utils.createViewIntent(this,
                            Uri.parse(StringDecoder.decode("")));
                    if (intent != null) {
                        startActivity(intent);
                        return;
                    }
                } else if (this.communityButton == view) {
                    Intent intent = Utils.createViewIntent(this,
                            Uri.parse(StringDecoder.decode("")));
                    if (intent != null) {
                        startActivity(intent);
                        return;
                    }
                } else {
                    if (R.id.rate_button == id) {
                        UiUtils.openUrl(this, App.getStoreUrl());
                        return;
                    }
                    if (R.id.store_page_button == id) {
                        Intent intent = Utils.createViewIntent(this,
                                Uri.parse(Strings.builder(StringDecoder.decode(""))
                                        .append(getPackageName()).toString()));
                        if (intent != null) {
                            startActivity(intent);
                            return;
                        }
                    } else {
                        if (R.id.privacy_button == id) {
                            UiUtils.openUrl(this,
                                    StringDecoder.decode(""));
                            return;
                        }
                        if (R.id.terms_button == id) {
                            UiUtils.openUrl(this,
                                    StringDecoder.decode(""));
                            return;
                        }
                        // Consent is offered only when the form exists and consent status is not
                        // NOT_REQUIRED (1). A progress dialog shows first, with a ConsentCallback
                        // case 20 holding it. The status is checked again before the form is
                        // shown, and if it no longer applies, consent.complete() is called
                        // instead.
                        if (R.id.consent_button == id) {
                            AdController controller = this.adController;
                            if (controller != null) {
                                ConsentManager consent = controller.consent;
                                if (consent != null) {
                                    if (consent.consentForm != null) {
                                        ConsentInformation consentInformation = consent.consentInformation;
                                        if (consentInformation != null && consentInformation.getConsentStatus() != 1) {
                                            AppDialog dialog = createProgressDialog();
                                            dialog.show();
                                            consent.onDone = new ConsentCallback(20, this, dialog);
                                            if (consent.consentForm != null) {
                                                ConsentInformation information = consent.consentInformation;
                                                if (information != null && information.getConsentStatus() != 1) {
                                                    consent.consentForm.show(consent.activity, consent);
                                                    return;
                                                }
                                            }
                                            consent.complete();
                                        }
                                    }
                                    return;
                                }
                            }
                        } else if (R.id.leave_room_button == id) {
                            if (this.session.isInPrivateRoom()) {
                                showLeaveRoomDialog();
                                return;
                            }
                        } else if (this.proButton == view) {
                            if (!this.session.billingState.isPro()) {
                                openSubscribe();
                                return;
                            }
                            Subscription subscription = ((App) getApplication()).billing.subscriptions.getActive();
                            if (subscription == null) {
                                updateProButton();
                                return;
                            }
                            StringBuilder sb = new StringBuilder(StringDecoder.decode(""));
                            try {
                                String encode = URLEncoder.encode(subscription.productId, Encodings.URL_CHARSET.name());
                                sb.append(StringDecoder.decode(""));
                                sb.append(encode);
                                sb.append(StringDecoder.decode(""));
                                sb.append(getPackageName());
                            } catch (UnsupportedEncodingException ignored) {
                            }
                            Intent intent = Utils.createViewIntent(this, Uri.parse(sb.toString()));
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } else if (this.locationHint == view) {
                            // Without a known location a dialog explains this, and its neutral
                            // button has no listener. With a location, the hint is cleared and the
                            // next redraw hides it.
                            if (this.session.location == null) {
                                AppDialog dialog = AppDialog.create(this, getString(R.string.no_location), null);
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new MainDialogListener(this, 0));
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.location_settings), null);
                                dialog.show();
                                return;
                            }
                            this.locationHintVisible = false;
                            scheduleUpdate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reapplies the layout for the new configuration. The orientation value read here is not used.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        int orientation = configuration.orientation;
        applyLayout(configuration);
    }

    /**
     * Sets up the activity. It finishes at once when it is not the task root, before created is
     * set, so onDestroy skips unregistering. Otherwise it creates the wake locks, registers the
     * battery, media-button, phone-state, audio-route, connectivity and local notification
     * receivers, attaches this activity to the app's session, and shows a placeholder image on a
     * half-transparent black (Integer.MIN_VALUE) background.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.uiHandler = new MainHandler(this);
        NotificationService.activityClass = getClass();
        if (!isTaskRoot()) {
            super.finish();
            return;
        }
        setupWindow();
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.placeholder);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = 17;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Integer.MIN_VALUE);
        frameLayout.addView(imageView, layoutParams);
        this.created = true;
        this.vibrator = (Vibrator) this.app.getSystemService(Context.VIBRATOR_SERVICE);
        this.notificationManager = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager powerManager = (PowerManager) this.app.getSystemService(Context.POWER_SERVICE);
        // Level 10 is SCREEN_BRIGHT_WAKE_LOCK, used by updateWakeLock. Level 1 is
        // PARTIAL_WAKE_LOCK, held from here until onDestroy.
        this.screenWakeLock = powerManager.newWakeLock(10,
                StringDecoder.decode(""));
        this.cpuWakeLock = powerManager.newWakeLock(1,
                StringDecoder.decode(""));
        IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        BatteryReceiver receiver = this.batteryReceiver;
        // The battery broadcast is sticky, so registering returns the last one. Passing it to the
        // receiver at once sets the battery state without waiting for the next change.
        Intent batteryIntent = ContextCompat.registerReceiver(this, receiver, batteryFilter, ContextCompat.RECEIVER_EXPORTED);
        if (batteryIntent != null) {
            receiver.onReceive(this, batteryIntent);
        }
        this.cpuWakeLock.acquire();
        RadioSession radioSession = this.app.session;
        this.session = radioSession;
        // The session holds this activity until stopSession clears the reference.
        radioSession.activity = this;
        radioSession.activityAttached = true;
        // The TalkController is built after the session is assigned, since setTransmitting and
        // talking read the session through the controller.
        this.talkController = new TalkController(this);
        IntentFilter mediaButtonFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
        // Priority 999 asks to get media-button broadcasts ahead of lower-priority receivers.
        mediaButtonFilter.setPriority(999);
        ContextCompat.registerReceiver(this, this.mediaButtonReceiver, mediaButtonFilter, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(this, this.phoneStateReceiver, PhoneStateChangedIntentFilter.INSTANCE, ContextCompat.RECEIVER_EXPORTED);
        IntentFilter audioRouteFilter = new IntentFilter();
        audioRouteFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        audioRouteFilter.addAction("android.intent.action.HEADSET_PLUG");
        ContextCompat.registerReceiver(this, this.audioRouteReceiver, audioRouteFilter, ContextCompat.RECEIVER_EXPORTED);
        IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ContextCompat.registerReceiver(this, this.connectivityReceiver, connectivityFilter, ContextCompat.RECEIVER_EXPORTED);
        IntentFilter stateFilter = new IntentFilter(NotificationService.ACTION_STATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationReceiver, stateFilter);
        setContentView(frameLayout);
        int orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Stops a still-connected session, and when created was set, unregisters the receivers and
     * releases the CPU wake lock. It always removes the pending run() and all uiHandler messages
     * and closes the update helper once. It then drops its references to views, toasts, drawables
     * and the ad controller.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.created) {
            if (this.session.connected) {
                stopSession();
            }
            unregisterReceiver(this.mediaButtonReceiver);
            unregisterReceiver(this.phoneStateReceiver);
            unregisterReceiver(this.batteryReceiver);
            unregisterReceiver(this.connectivityReceiver);
            unregisterReceiver(this.audioRouteReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
            PowerManager.WakeLock wakeLock = this.cpuWakeLock;
            if (wakeLock != null) {
                wakeLock.release();
            }
        }
        App.mainHandler.removeCallbacks(this);
        this.uiHandler.removeCallbacksAndMessages(null);
        // closed guards against closing twice. The callback is cleared and the install-state
        // listener is detached while holding the manager's lock.
        AppUpdateHelper helper = this.appUpdateHelper;
        if (helper != null && !helper.closed) {
            helper.closed = true;
            helper.callback = null;
            R7.d_2 manager = (R7.d_2) helper.manager;
            InstallStateListener listener = (InstallStateListener) helper.listener;
            synchronized (manager) {
                manager.b.b(listener);
            }
        }
        this.toast = null;
        this.noAudioToast = null;
        this.talkArea = null;
        this.bannerText = null;
        this.talkProgress = null;
        this.talkButton = null;
        this.customImage = null;
        this.pickImageButton = null;
        this.clearImageButton = null;
        this.talkDrawable = null;
        this.idleDrawable = null;
        this.replayButton = null;
        this.skipButton = null;
        this.timeText = null;
        this.linkButton = null;
        this.communityButton = null;
        this.titleView = null;
        this.tabHost = null;
        this.drawerView = null;
        this.touchClickView = null;
        this.countContainer = null;
        this.proButton = null;
        this.infoText = null;
        this.distanceSpinner = null;
        this.levelSpinner = null;
        this.categorySpinner = null;
        this.actionText = null;
        this.statusButton = null;
        this.autoPlayCheckBox = null;
        this.autoConnectCheckBox = null;
        this.speakerModeGroup = null;
        this.notificationsCheckBox = null;
        this.inputModeGroup = null;
        this.soundsCheckBox = null;
        this.bluetoothCheckBox = null;
        this.headerView = null;
        this.footerView = null;
        this.menuView = null;
        this.shareView = null;
        this.inviteView = null;
        this.settingsView = null;
        this.aboutView = null;
        this.helpView = null;
        this.privacyView = null;
        this.termsView = null;
        this.adController = null;
        this.locationHint = null;
        this.emptyView = null;
    }

    /**
     * When the drawer closes it redraws the ad view and, if resumed, sends message 42, then
     * refreshes the status button. It assumes the controller's adView is set.
     */
    public void onDrawerClosed(View view) {
        AdController controller = this.adController;
        if (controller != null) {
            controller.adView.invalidate();
            if (this.resumed) {
                this.uiHandler.sendEmptyMessage(42);
            }
        }
        updateStatusButton();
    }

    /**
     * When the drawer opens it refreshes the consent button, the input mode, the spinner lists,
     * the status button and the location controls. The headset box is enabled only when a
     * Bluetooth or wired headset is available. A screen event naming the current tab is logged
     * only when the drawer is not fully closed.
     */
    public void onDrawerOpened(View view) {
        updateConsentButton();
        updateInputModeSelection();
        ((BaseAdapter) this.levelSpinner.getAdapter()).notifyDataSetChanged();
        ((BaseAdapter) this.categorySpinner.getAdapter()).notifyDataSetChanged();
        boolean closed = isDrawerClosed();
        boolean disabled = false;
        if (!closed) {
            String currentTabTag = this.tabHost.getCurrentTabTag();
            String event = AnalyticsKeys.TAB_PREFIX + currentTabTag;
            ((App) getApplication()).analytics.logEvent(AnalyticsKeys.EVENT_SCREEN, event);
        }
        View headsetBox = this.drawerView.findViewById(R.id.headset_check);
        AudioDevices audioDevices = this.session.audioDevices;
        headsetBox.setEnabled(audioDevices.bluetoothAvailable || audioDevices.headsetAvailable ? true : disabled);
        updateStatusButton();
        updateLocationControls();
    }

    /**
     * A new distance reloads the session and saves the value under the settings lock, then forces
     * an immediate redraw. Played messages are forgotten and the session refreshed only when the
     * range shrinks or starts from 0. For example, 50 → 10 clears and 0 → 25 clears, but 10 → 50
     * keeps them. Level or category changes go to applyFilterSelection.
     */
    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        if (this.distanceSpinner == adapterView) {
            DistanceOption item = (DistanceOption) adapterView.getAdapter().getItem(position);
            if (item.value != this.app.settings.distance) {
                this.session.reload(false);
                AppSettings settings = this.app.settings;
                int distance = item.value;
                synchronized (settings) {
                    int previous = settings.distance;
                    if (previous != distance) {
                        settings.distance = distance;
                        SharedPreferences.Editor edit = settings.preferences.edit();
                        edit.putInt(AppSettings.KEY_DISTANCE, distance);
                        edit.apply();
                        if (previous > distance || previous == 0) {
                            settings.app.session.playedMessages.clear();
                            settings.app.session.refresh();
                        }
                    }
                }
                this.lastUpdateTime = 0L;
                scheduleUpdate();
                return;
            }
        } else if (this.levelSpinner == adapterView || this.categorySpinner == adapterView) {
            applyFilterSelection();
            return;
        }
    }

    /**
     * The menu key toggles the drawer on its first press once initialized. Next and fast-forward
     * skip the current message on the first press. The headset hook and play/pause keys start
     * talking on the first press, and repeats are also consumed. Other keys go to the superclass.
     * A RuntimeException is rethrown wrapped, with the key code added to a decoded message.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        int notMedia = 0;
        try {
            int repeatCount;
            if (event == null) {
                repeatCount = 0;
            } else {
                repeatCount = event.getRepeatCount();
            }
            if (KeyEvent.KEYCODE_MENU == keyCode) {
                if (repeatCount == 0 && this.initialized && this.drawerLayout != null) {
                    toggleDrawer();
                    return true;
                }
            } else if ((KeyEvent.KEYCODE_MEDIA_NEXT != keyCode && KeyEvent.KEYCODE_MEDIA_FAST_FORWARD != keyCode ? 0 : 1) != 0) {
                if (repeatCount == 0) {
                    this.session.skipMessage();
                    return true;
                }
            } else {
                if ((KeyEvent.KEYCODE_HEADSETHOOK == keyCode || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode ? 1 : notMedia) == 0) {
                    return super.onKeyDown(keyCode, event);
                }
                if (repeatCount == 0) {
                    startTalking();
                }
            }
            return true;
        } catch (RuntimeException e) {
            throw new RuntimeException(StringDecoder.decode("")
                    + keyCode, e);
        }
    }

    /**
     * Menu, next and fast-forward key releases are consumed without action. Releasing a talk key
     * in input mode 1 is ignored, so talking goes on. In any other mode it clears talkKeyHeld and
     * posts stopRunnable once. Other keys go to the superclass, and runtime failures are rethrown
     * with the key code.
     */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_MENU == keyCode || (KeyEvent.KEYCODE_MEDIA_NEXT != keyCode && KeyEvent.KEYCODE_MEDIA_FAST_FORWARD != keyCode ? 0 : 1) != 0) {
            return true;
        }
        int talkKey = KeyEvent.KEYCODE_HEADSETHOOK != keyCode && KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE != keyCode ? 0 : 1;
        try {
            if (talkKey != 0) {
                if (this.app.settings.inputMode == 1) {
                    return true;
                }
                this.talkKeyHeld = false;
                TalkController controller = this.talkController;
                Handler handler = controller.handler;
                TalkRunnable stopRunnable = controller.stopRunnable;
                handler.removeCallbacks(stopRunnable);
                handler.post(stopRunnable);
                return true;
            }
            return super.onKeyUp(keyCode, event);
        } catch (RuntimeException e) {
            throw new RuntimeException(StringDecoder.decode("")
                    + keyCode, e);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }

    /**
     * Removes the purchase listener and clears resumed before anything else, so later redraw
     * requests do nothing. An initialized activity runs onPaused. Otherwise the queued message 11
     * from onResume is dropped and the activity finishes.
     */
    @Override
    public final void onPause() {
        BillingManager billing = this.app.billing;
        PurchaseListener listener = this.purchaseListener;
        billing.listeners.remove(listener);
        super.onPause();
        this.resumed = false;
        if (this.initialized) {
            onPaused();
            return;
        }
        this.uiHandler.removeMessages(11);
        super.finish();
    }

    /**
     * When READ_PHONE_STATE appears granted (result 0, PERMISSION_GRANTED), the phone state
     * settings reload. Outside the CHECK_PERMISSIONS setup step an AppTask case 1 runs 1 s later.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int phoneGranted = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (phoneGranted == 0 && "android.permission.READ_PHONE_STATE".equals(permissions[i]) && grantResults[i] == 0) {
                phoneGranted = 1;
            }
        }
        if (phoneGranted != 0) {
            this.app.settings.reloadPhoneState();
            SetupFlow flow = this.setupFlow;
            if ((flow != null ? (SetupStep) flow.step : null) != SetupStep.CHECK_PERMISSIONS) {
                App appInstance = this.app;
                App.mainHandler.postDelayed(new AppTask(appInstance, 1), 1000L);
            }
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Finishes when not the task root, drops any pending message 8 and sets resumed. An
     * initialized activity runs onResumed. Otherwise only the first resume queues message 11, 500
     * ms later.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (!isTaskRoot()) {
            super.finish();
            return;
        }
        this.uiHandler.removeMessages(8);
        this.resumed = true;
        if (this.initialized) {
            onResumed();
        } else if (this.firstResume) {
            this.uiHandler.sendEmptyMessageDelayed(11, 500L);
        }
        this.firstResume = false;
    }

    /**
     * Runs after onPause, with resumed false, so the notification gets the sender name rather than
     * a blank text.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        refreshNotification();
    }

    /**
     * Clears the invite notification (id 2) when the activity becomes visible.
     */
    @Override
    public final void onStart() {
        super.onStart();
        this.notificationManager.cancel(2);
    }

    /**
     * Clears the message cache and releases audio focus once the activity is no longer visible.
     */
    @Override
    public final void onStop() {
        super.onStop();
        MessageCache.clear();
        RadioSession radioSession = this.session;
        if (radioSession != null) {
            radioSession.audio.focus.release();
        }
    }

    /**
     * Handles touch for the talk button, the talk area, the touch-click view and the ad container.
     * The talk button acts only while the drawer layout exists and the drawer is not open. Down
     * starts talking, a move restarts it if the hold was lost, and up or cancel ends it unless in
     * tap mode. The talk area consumes only moves (2). The touch-click view clicks on down. The ad
     * container consumes everything.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (view != null) {
            int actionMasked = motionEvent.getActionMasked();
            int id = view.getId();
            if (this.talkButton == view) {
                if (this.drawerLayout != null && !isDrawerOpen()) {
                    if (actionMasked == MotionEvent.ACTION_DOWN) {
                        startTalking();
                        return true;
                    }
                    if (MotionEvent.ACTION_MOVE == actionMasked) {
                        if (!this.talkKeyHeld) {
                            startTalking();
                            return true;
                        }
                    } else if (MotionEvent.ACTION_UP == actionMasked || MotionEvent.ACTION_CANCEL == actionMasked) {
                        // Tap to talk: the release goes on talking, the next tap ends it
                        if (this.app.settings.inputMode == 1) {
                            return true;
                        }
                        this.talkKeyHeld = false;
                        TalkController controller = this.talkController;
                        Handler handler = controller.handler;
                        TalkRunnable stopRunnable = controller.stopRunnable;
                        handler.removeCallbacks(stopRunnable);
                        handler.post(stopRunnable);
                        return true;
                    }
                }
            } else {
                FrameLayout area = this.talkArea;
                if (area != null && area == view) {
                    // Any other action on the talk area returns false so it goes on to normal
                    // handling.
                    if (2 != actionMasked) {
                        return false;
                    }
                } else {
                    View clickView = this.touchClickView;
                    if (clickView == view) {
                        if (actionMasked == MotionEvent.ACTION_DOWN) {
                            clickView.performClick();
                            return true;
                        }
                        return false;
                    }
                    if (R.id.ad_container != id) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shows a timer picker for another user, doing nothing when peerId is empty or is this user's
     * id. The seek bar moves in 30-minute steps up to 720 minutes for premium users and 60 for
     * others. The saved timer value is clamped and snapped down and saved back. For example, a
     * non-premium user with 100 saved minutes gets a maximum of 2 steps, sits at step 2, and has
     * 60 saved.
     */
    public final void showTimerDialog(PeerRequest request, String title, String peerId) {
        if (!TextUtils.isEmpty(peerId) && !peerId.equals(this.app.settings.userId)) {
            View dialogView = getLayoutInflater().inflate(R.layout.timer_dialog, null);
            TextView titleText = (TextView) dialogView.findViewById(R.id.timer_title);
            TextView durationText = (TextView) dialogView.findViewById(R.id.timer_duration);
            SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.timer_seek);
            CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.timer_check);
            titleText.setText(title);
            seekBar.setOnSeekBarChangeListener(new TimerSeekListener(this, durationText));
            int maxMinutes;
            if (this.app.settings.isPremium()) {
                maxMinutes = 720;
            } else {
                maxMinutes = 60;
            }
            int min = Math.min(maxMinutes, this.app.settings.timerMinutes);
            seekBar.setMax(maxMinutes / 30);
            int progress = min / 30;
            seekBar.setProgress(progress);
            durationText.setText(formatDuration(min));
            this.app.settings.setTimerMinutes(progress * 30);
            AppDialog dialog = new AppDialog(this);
            dialog.setTitle(R.string.timer_title);
            dialog.subtitle = null;
            dialog.contentView = dialogView;
            TimerDialogListener listener = new TimerDialogListener(this, request, seekBar, peerId, checkBox, title);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.timer_send), listener);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            dialog.show();
            // The seek bar is redrawn after the dialog shows so the preset progress appears.
            seekBar.postInvalidate();
        }
    }

    /**
     * Yes runs MainDialogListener case 4, and No only closes.
     */
    public final void showLeaveRoomDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(R.string.dialog_title);
        dialog.message = getString(R.string.leave_room_question);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new MainDialogListener(this, 4));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), null);
        dialog.show();
    }

    /**
     * Opens the subscribe screen only once billing has loaded a product. Before that the tap does
     * nothing.
     */
    public final void openSubscribe() {
        if (this.app.billing.getProduct() == null) {
            return;
        }
        startActivity(new Intent(this, SubscribeProActivity.class));
    }

    /**
     * Redraws the screen from session state, at most every 500 ms while resumed or every 15 s
     * otherwise. An early call reschedules itself for the rest of the interval plus 10 ms, so 200
     * ms elapsed while resumed waits 310 ms. It sets the banner, empty view, user count, talk
     * availability, spinners, replay and skip, countdown, premium image controls and location
     * hint, then pulses the pro button for non-pro users. Nothing happens once the talk button
     * reference is gone.
     */
    @Override
    public final void run() {
        if (this.talkButton != null) {
            long currentTimeMillis = System.currentTimeMillis();
            long interval;
            if (this.resumed) {
                interval = 500L;
            } else {
                interval = 15000L;
            }
            long elapsed = currentTimeMillis - this.lastUpdateTime;
            if (elapsed < interval) {
                scheduleUpdate(interval - elapsed + 10L);
                return;
            }
            App.mainHandler.removeCallbacks(this);
            this.lastUpdateTime = currentTimeMillis;
            VoiceMessage message = this.currentMessage;
            boolean recording = this.session.isRecording();
            boolean receiving = this.session.isReceiving();
            boolean connecting = this.session.connecting;
            RadioSession radioSession = this.session;
            boolean transmitAllowed = radioSession.transmitAllowed;
            boolean blocked = radioSession.blocked;
            boolean premium = this.app.settings.isPremium();
            int pendingMillis = this.session.playbackQueue.getPendingMillis();
            int showBanner;
            int emptyVisibility;
            // The banner shows "blocked" or "connecting". The empty view shows only when connected
            // and not connecting or blocked, with transmitting not allowed and nothing pending.
            if (blocked) {
                this.bannerText.setText(R.string.blocked);
                showBanner = 1;
                emptyVisibility = 8;
            } else if (!connecting) {
                if (transmitAllowed || pendingMillis > 0 || !this.session.connected) {
                    showBanner = 0;
                    emptyVisibility = 8;
                } else {
                    showBanner = 0;
                    emptyVisibility = 0;
                }
            } else {
                this.bannerText.setText(R.string.connecting);
                showBanner = 1;
                emptyVisibility = 8;
            }
            this.bannerText.setVisibility(showBanner != 0 ? View.VISIBLE : View.GONE);
            if (emptyVisibility != this.emptyView.getVisibility()) {
                this.emptyView.setVisibility(emptyVisibility);
            }
            boolean active;
            if (!transmitAllowed && pendingMillis <= 0) {
                active = false;
            } else {
                active = true;
            }
            int userCount = this.session.getUserCount();
            // The count shows only while transmitting is allowed or playback is pending, and when
            // the count is not negative. A count of 0 is shown as 1. Otherwise a decoded
            // placeholder shows.
            String countLabel = active && userCount >= 0 ? String.valueOf(userCount == 0 ? 1 : userCount) : StringDecoder.decode("");
            this.countText.setText(countLabel);
            this.countContainer.setEnabled(active);
            // While recording, talk availability is left as setTransmitting last sent it.
            if (!recording) {
                boolean canTalk = !receiving && canTalk(false);
                this.uiHandler.send(13, canTalk);
            }
            boolean privateRoom = this.session.isInPrivateRoom();
            this.levelSpinner.setVisibility(privateRoom ? View.GONE : View.VISIBLE);
            this.categorySpinner.setVisibility(privateRoom ? View.GONE : View.VISIBLE);
            boolean canReplay = message != null && message.saved && this.session.canReplay();
            boolean canSkip = message != null && message.saved && !this.session.isLastMessage(message);
            this.replayButton.setEnabled(canReplay);
            this.skipButton.setEnabled(canSkip);
            // The countdown adds 500 ms before dividing, so 64 700 ms pending becomes 65 200 and
            // 65 s, shown as 1 minute and 5 seconds. Single-digit seconds get a decoded pad. From
            // a minute up the text is red (-65536), below it light grey.
            long remaining = pendingMillis + 500L;
            if (message != null) {
                int seconds = (int) (remaining / 1000L);
                TextView textView = this.timeText;
                StringBuilder sb = new StringBuilder();
                sb.append(seconds / 60);
                int secondsPart = seconds % 60;
                sb.append(StringDecoder.decode(""));
                if (secondsPart < 10) {
                    sb.append(StringDecoder.decode(""));
                }
                textView.setText(sb.append(secondsPart).toString());
                this.timeText.setVisibility(View.VISIBLE);
                int color = seconds >= 60 ? -65536 : -4276546;
                this.timeText.setTextColor(color);
            } else {
                this.timeText.setText(StringDecoder.decode(""));
                this.timeText.setVisibility(View.INVISIBLE);
            }
            if (message != null) {
                // With a message showing, the next redraw is aligned just past the next second
                // boundary but never sooner than the interval. For example, 65 200 % 1000 + 350 =
                // 550 ms, above the 500 ms interval.
                scheduleUpdate(Math.max(remaining % 1000L + 350L, interval));
            }
            updateTalkProgress();
            this.pickImageButton.setEnabled(premium);
            this.clearImageButton.setEnabled(premium);
            this.customImage.setVisibility(premium ? View.VISIBLE : View.GONE);
            this.locationHint.setVisibility(this.locationHintVisible ? View.VISIBLE : View.GONE);
            // Periodically pulses the pro button for non-pro users, with a growing interval
            if (this.proButton != null && this.resumed && !this.session.billingState.isPro()) {
                long now = System.currentTimeMillis();
                long lastPulse = this.lastPulseTime;
                if (lastPulse == 0L) {
                    this.lastPulseTime = now;
                    return;
                }
                long pulse = this.pulseInterval;
                if (now - lastPulse > pulse) {
                    this.pulseInterval = pulse * 5L;
                    this.lastPulseTime = now;
                    // Scales the button to twice its size around its center and back: reverse
                    // repeat mode (2), one repeat, 1 s each way.
                    Animation animation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, 1, 0.5f, 1, 0.5f);
                    animation.setRepeatMode(2);
                    animation.setRepeatCount(1);
                    animation.setDuration(1000L);
                    this.proButton.startAnimation(animation);
                }
            }
        }
    }

    /**
     * Formats a minute count for the timer. 720 and above give a fixed string. Below that, whole
     * hours and a decoded unit come first when there are any, then the remaining minutes with a
     * decoded unit, so 90 becomes 1 hour and 30 minutes.
     */
    public final String formatDuration(int minutes) {
        if (minutes >= 720) {
            return getString(R.string.timer_long);
        }
        StringBuilder sb = new StringBuilder();
        int hours = minutes / 60;
        if (hours > 0) {
            sb.append(hours);
            sb.append(StringDecoder.decode(""));
        }
        return sb.append(minutes % 60).append(StringDecoder.decode("")).toString();
    }

    /**
     * Runs after onPause on an initialized activity. Since resumed is already false, the redraw
     * request does nothing and the screen wake lock is released. It also pauses the ad, sends
     * message 1, marks the session as background, closes an open drawer, stops the session if
     * finishing and clears the invite notification.
     */
    public final void onPaused() {
        scheduleUpdate();
        updateWakeLock();
        this.app.updateAudioState();
        AdController controller = this.adController;
        if (controller != null) {
            controller.setActive(false);
            controller.adView.invalidate();
        }
        this.uiHandler.sendEmptyMessage(1);
        this.session.setForeground(false);
        if (isDrawerOpen()) {
            this.drawerLayout.closeDrawer(this.drawerView);
        }
        if (isFinishing()) {
            stopSession();
        }
        this.notificationManager.cancel(2);
    }

    /**
     * Counterpart of onPaused for an initialized activity. It forces an immediate redraw, takes
     * the wake lock if needed, resumes ads, sends message 1, marks the session as foreground,
     * refreshes billing when connected, updates the pro button, adds the purchase listener and
     * rechecks location permission.
     */
    public final void onResumed() {
        this.lastUpdateTime = 0L;
        scheduleUpdate();
        updateWakeLock();
        AdController controller = this.adController;
        if (controller != null) {
            controller.resume();
        }
        this.uiHandler.sendEmptyMessage(1);
        this.session.setForeground(true);
        if (this.session.connected) {
            this.app.billing.refresh();
        }
        updateProButton();
        BillingManager billing = this.app.billing;
        PurchaseListener listener = this.purchaseListener;
        billing.listeners.add(listener);
        updateLocationControls();
    }

    /**
     * True only when the drawer is neither open nor partly visible, so a drawer mid-slide counts
     * as not closed.
     */
    public final boolean isDrawerClosed() {
        if (this.drawerLayout != null && !this.drawerLayout.isDrawerOpen(this.drawerView)) {
            DrawerLayout layout = this.drawerLayout;
            FrameLayout drawer = this.drawerView;
            if (!layout.isDrawerVisible(drawer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts as open only when fully open. A partly slid drawer gives false here and in
     * isDrawerClosed.
     */
    public final boolean isDrawerOpen() {
        return this.drawerLayout != null && this.drawerLayout.isDrawerOpen(this.drawerView);
    }

    /**
     * Shuts down the session for this activity. It deactivates the session, detaches it from the
     * activity, cancels the notification alarm and service notification, clears the audio router
     * listener and releases the talk controller. If there is an ad controller, it marks it
     * destroyed, destroys its slots, removes the ad views and their pending runnables, and hands
     * the collected WebViews to a WebViewCleanup 1 s later. Finally it updates the service state.
     */
    public final void stopSession() {
        this.session.setActive(false);
        this.session.activity = null;
        String action = NotificationService.ACTION_UPDATE;
        ((AlarmManager) App.instance.getSystemService(Context.ALARM_SERVICE)).cancel(NotificationService.getPendingIntent());
        Intent intent = new Intent(getApplicationContext(), NotificationService.class);
        intent.setAction(NotificationService.ACTION_CANCEL);
        startService(intent);
        this.session.audioDevices.getRouter().setListener(null);
        this.talkController.release(true);
        AdController controller = this.adController;
        if (controller != null) {
            controller.destroyed = true;
            controller.loader.callbacks.listener = null;
            View adView = controller.adView;
            View parent = (View) adView.getParent();
            LinkedList queue = new LinkedList<>();
            queue.offer(parent);
            ArrayList webViews = new ArrayList<>();
            // Collects every WebView below the ad container so they can be destroyed later
            while (true) {
                // Breadth-first walk from the ad view's parent. A WebView is collected without
                // looking inside it, and other view groups add their children to the queue.
                View view = (View) queue.poll();
                if (view == null) {
                    break;
                }
                if (view instanceof WebView) {
                    webViews.add((WebView) view);
                    continue;
                }
                if (view instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) view;
                    int childCount = group.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        queue.offer(group.getChildAt(i));
                    }
                }
            }
            for (AdSlot slot : controller.slots) {
                slot.destroy();
            }
            // The views are removed from their parent first. Destroying the WebViews is left for
            // the delayed cleanup.
            UiUtils.removeViews((ViewGroup) adView.getParent());
            App.mainHandler.postDelayed(new WebViewCleanup(0, webViews), 1000L);
            adView.removeCallbacks(controller.refreshRunnable);
            adView.removeCallbacks(controller.retryRunnable);
            controller.setState(3);
            adView.removeCallbacks(controller.layoutRunnable);
        }
        this.app.updateServiceState();
    }

    /**
     * Saves radio group choices. For speaker mode, loud gives 2 and anything else gives 1, saved
     * under the settings lock when changed. For input mode, toggle gives 1 and anything else 0,
     * saved through setInputMode. Orientation gives portrait 1 with SENSOR_PORTRAIT (7), landscape
     * 2 with SENSOR_LANDSCAPE (6), and anything else 0 with UNSPECIFIED (-1). It is saved when
     * changed and applied every time.
     */
    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        RadioGroup speakerGroup = this.speakerModeGroup;
        int mode = 2;
        int one = 1;
        if (speakerGroup == radioGroup) {
            if (R.id.speaker_mode_earpiece == checkedId || R.id.speaker_mode_loud != checkedId) {
                mode = 1;
            }
            AppSettings settings = this.app.settings;
            synchronized (settings) {
                if (settings.speakerMode != mode) {
                    settings.speakerMode = mode;
                    SharedPreferences.Editor edit = settings.preferences.edit();
                    edit.putInt(AppSettings.KEY_SPEAKER_MODE, mode);
                    edit.apply();
                    return;
                }
            }
            return;
        }
        if (this.inputModeGroup == radioGroup) {
            int inputMode = R.id.input_mode_toggle != checkedId ? 0 : one;
            this.app.settings.setInputMode(inputMode);
            return;
        }
        if (this.orientationGroup == radioGroup) {
            int requestedOrientation;
            if (R.id.orientation_portrait == checkedId) {
                requestedOrientation = 7;
                mode = 1;
            } else if (R.id.orientation_landscape == checkedId) {
                requestedOrientation = 6;
            } else {
                requestedOrientation = -1;
                mode = 0;
            }
            AppSettings settings = this.app.settings;
            if (settings.orientation != mode) {
                settings.orientation = mode;
                SharedPreferences.Editor edit = settings.preferences.edit();
                edit.putInt(AppSettings.KEY_ORIENTATION, mode);
                edit.apply();
            }
            setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Lets the static nickname handler call the superclass finish, which it cannot reach through
     * super from a static context.
     */
    private void superFinish() {
        super.finish();
    }
}
