package handler;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.brinevan.cb.api.R;
import com.brinevan.cb.api.ui.activity.Main;

import androidx.drawerlayout.widget.DrawerLayout;

import ads.AdController;

import core.AppSettings;

import dialog.AppDialog;

import java.util.List;

import model.Category;
import model.DistanceOption;
import model.VoiceMessage;

import setup.SetupFlow;

/**
 * The main screen's messages, run on the main thread. send(what, args...) puts the args into
 * msg.obj as an Object[].
 */
public class MainHandler extends Handler {
    private final Main activity;

    public MainHandler(Main activity) {
        // Bound to the main looper, so every case below runs on the UI thread whichever thread
        // sent it.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    public void send(int what, Object... args) {
        // The args array becomes msg.obj; with no args it is an empty array.
        obtainMessage(what, args).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        Main main = activity;
        // A message with a plain obj, or none, gets an empty array, so cases that read args must
        // be sent through send.
        Object[] args = msg.obj instanceof Object[] ? (Object[]) msg.obj : new Object[0];
        // Unknown what values are ignored.
        switch (msg.what) {
            case 1:
                // The screen came to the front or went away: the notification shows only then
                main.refreshNotification();
                break;
            case 4:
                main.updateTalkProgress();
                break;
            case 11:
                // Builds the layout and binds the views; until it has run talkButton and
                // talkProgress are null and the checks below skip their work.
                startUp();
                break;
            case 12:
                main.infoText.setText((String) args[0]);
                main.infoText.setVisibility(View.VISIBLE);
                break;
            case 13:
                if (main.talkButton != null) {
                    // args[0] is a Boolean: true shows the idle image, false the disabled one.
                    main.talkButton.setImageDrawable((Boolean) args[0] ? main.idleDrawable : main.disabledDrawable);
                }
                break;
            case 14:
                // Does nothing if the dialog was already closed before this message arrived.
                AppDialog dialog = (AppDialog) args[0];
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case 17:
                // With a distance filter the radio needs the location: a hint while it is unknown
                main.locationHintVisible = main.app.settings.distance != 0 && main.session.location == null;
                if (main.talkButton != null) {
                    // While recording the button keeps showing that the user is on air
                    if (!main.session.isRecording()) {
                        // Queued as message 13, so the image changes after this pass. The button
                        // looks idle only when nothing is being received and canTalk(false) allows
                        // talking.
                        send(13, !main.session.isReceiving() && main.canTalk(false));
                    }
                    main.updateActionText();
                    main.updateStatusButton();
                    main.updateProButton();
                }
                break;
            case 23:
                // Keeps the new toast so the next one can cancel it.
                main.toast = showToast(main.toast, (String) args[0]);
                break;
            case 25:
            case 26:
                // The nickname dialog, filled with the pending name when there is one
                main.showNicknameDialog((Boolean) args[0]);
                break;
            case 32:
                // The args order is reversed from the parameters: args[0] is the text, args[1] the
                // Integer.
                main.showIncomingInvite((Integer) args[1], (String) args[0]);
                break;
            case 36:
                if (main.talkButton != null) {
                    main.talkButton.setImageDrawable((Boolean) args[0] ? main.talkDrawable : main.idleDrawable);
                }
                break;
            case 37:
                // Hints keep their own toast, so a hint never cancels a normal toast, nor a toast
                // a hint.
                if (main.app.settings.showHints) {
                    main.hintToast = showToast(main.hintToast, (String) args[0]);
                }
                break;
            case 38:
                if (main.talkProgress != null) {
                    // args[0] is an Integer, the new maximum of the progress bar.
                    main.talkProgress.setMax((Integer) args[0]);
                }
                break;
            case 41:
                main.onProStatusChanged();
                break;
            case 42:
                // No interstitial for premium users, nor before startUp has created the
                // controller.
                if (main.adController != null && !main.app.settings.isPremium()) {
                    main.adController.showInterstitial(main);
                }
                break;
            case 43:
                main.currentMessage = (VoiceMessage) args[0];
                main.bindMessageTitle(main.currentMessage, main.titleView);
                main.refreshNotification();
                main.lastUpdateTime = 0L;
                main.scheduleUpdate();
                break;
            case 44:
                if (main.adController != null) {
                    main.adController.refresh();
                }
                break;
        }
    }

    /** Shows the text in place of the previous toast */
    private Toast showToast(Toast previous, String text) {
        // Cancelling first keeps toasts from queueing behind each other.
        if (previous != null) {
            previous.cancel();
        }
        Toast toast = activity.makeToast(text);
        toast.show();
        return toast;
    }

    /**
     * The start-up after the first resume: the main layout and its views, the saved settings in
     * the controls, then the listeners; then the nickname dialog on the first run or without auto
     * connect, else the session.
     */
    private void startUp() {
        Main main = activity;
        AppSettings settings = main.app.settings;
        // Must come first: every findViewById below looks in this layout.
        main.setContentView(R.layout.main);
        main.drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        main.drawerView = (FrameLayout) main.findViewById(R.id.drawer_view);
        main.tabHost = (TabHost) main.findViewById(R.id.tab_host);
        main.talkArea = (FrameLayout) main.findViewById(R.id.talk_area);
        main.talkButton = (ImageView) main.findViewById(R.id.talk_button);
        main.talkProgress = (ProgressBar) main.findViewById(R.id.talk_progress);
        main.customImage = (ImageView) main.findViewById(R.id.custom_image);
        main.pickImageButton = main.findViewById(R.id.pick_image_button);
        main.clearImageButton = main.findViewById(R.id.clear_image_button);
        main.replayButton = main.findViewById(R.id.replay_button);
        main.skipButton = main.findViewById(R.id.skip_button);
        main.timeText = (TextView) main.findViewById(R.id.time_text);
        main.bannerText = (TextView) main.findViewById(R.id.banner_text);
        main.emptyView = main.findViewById(R.id.empty_view);
        main.titleView = (TextView) main.findViewById(R.id.title_text);
        main.infoText = (TextView) main.findViewById(R.id.info_text);
        main.countContainer = main.findViewById(R.id.count_container);
        main.countText = (TextView) main.findViewById(R.id.count_text);
        main.actionText = (TextView) main.findViewById(R.id.action_text);
        main.statusButton = main.findViewById(R.id.status_button);
        main.proButton = (TextView) main.findViewById(R.id.pro_button);
        main.locationHint = main.findViewById(R.id.location_hint);
        main.touchClickView = main.findViewById(R.id.touch_click_view);
        main.linkButton = main.findViewById(R.id.link_button);
        main.communityButton = main.findViewById(R.id.community_button);
        main.distanceSpinner = (Spinner) main.findViewById(R.id.distance_spinner);
        main.levelSpinner = (Spinner) main.findViewById(R.id.level_spinner);
        main.categorySpinner = (Spinner) main.findViewById(R.id.category_spinner);
        main.locationPermissionButton = main.findViewById(R.id.location_permission_button);
        main.autoPlayCheckBox = (CheckBox) main.findViewById(R.id.auto_play_check);
        main.autoConnectCheckBox = (CheckBox) main.findViewById(R.id.auto_connect_check);
        main.notificationsCheckBox = (CheckBox) main.findViewById(R.id.notifications_check);
        main.soundsCheckBox = (CheckBox) main.findViewById(R.id.sounds_check);
        main.bluetoothCheckBox = (CheckBox) main.findViewById(R.id.bluetooth_check);
        main.speakerModeGroup = (RadioGroup) main.findViewById(R.id.speaker_mode_group);
        main.inputModeGroup = (RadioGroup) main.findViewById(R.id.input_mode_group);
        main.orientationGroup = (RadioGroup) main.findViewById(R.id.orientation_group);
        main.talkDrawable = main.getDrawable(R.drawable.talk_active);
        main.idleDrawable = main.getDrawable(R.drawable.talk_idle);
        main.disabledDrawable = main.getDrawable(R.drawable.talk_disabled);

        // A TabHost outside a TabActivity needs setup before tabs can be added.
        main.tabHost.setup();
        main.tabHost.addTab(main.tabHost.newTabSpec("settings").setIndicator(main.getString(R.string.settings_tab)).setContent(R.id.settings_page));
        main.tabHost.addTab(main.tabHost.newTabSpec("about").setIndicator(main.getString(R.string.about_tab)).setContent(R.id.about_page));

        main.adapter = new ArrayAdapter<String>(main, android.R.layout.simple_spinner_item, main.getResources().getStringArray(R.array.levels));
        main.levelSpinner.setAdapter(main.adapter);
        List<Category> categories = Category.all(main);
        main.categorySpinner.setAdapter(new ArrayAdapter<Category>(main, android.R.layout.simple_spinner_item, categories));
        List<DistanceOption> distances = DistanceOption.all(main);
        main.distanceSpinner.setAdapter(new ArrayAdapter<DistanceOption>(main, android.R.layout.simple_spinner_item, distances));
        main.adapterReady = true;

        // The saved settings go into the controls before the listeners, which would save them again
        main.levelSpinner.setSelection(Math.max(0, Math.min(settings.level, main.adapter.getCount()) - 1), false);
        main.categorySpinner.setSelection(categories.indexOf(settings.category), false);
        for (int i = 0; i < distances.size(); i++) {
            // If no option matches the saved distance, the spinner keeps its default selection.
            if (distances.get(i).value == settings.distance) {
                main.distanceSpinner.setSelection(i, false);
            }
        }
        ((CompoundButton) main.findViewById(R.id.hints_check)).setChecked(settings.showHints);
        ((CompoundButton) main.findViewById(R.id.headset_check)).setChecked(settings.useHeadset);
        main.autoPlayCheckBox.setChecked(settings.autoPlay);
        main.autoConnectCheckBox.setChecked(settings.autoConnect);
        main.notificationsCheckBox.setChecked(settings.notificationsEnabled);
        main.soundsCheckBox.setChecked(settings.soundsEnabled);
        main.bluetoothCheckBox.setChecked(settings.bluetoothEnabled);
        // speakerMode 2 is loud; any other value is the earpiece.
        main.speakerModeGroup.check(settings.speakerMode == 2 ? R.id.speaker_mode_loud : R.id.speaker_mode_earpiece);
        // inputMode 1 is toggle; any other value is hold.
        main.inputModeGroup.check(settings.inputMode == 1 ? R.id.input_mode_toggle : R.id.input_mode_hold);
        // 1 is portrait, 2 landscape, any other value auto.
        main.orientationGroup.check(settings.orientation == 1 ? R.id.orientation_portrait : settings.orientation == 2 ? R.id.orientation_landscape : R.id.orientation_auto);
        // Applies the saved orientation right away, not only when the group changes.
        main.setRequestedOrientation(settings.orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : settings.orientation == 2 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        for (View view : new View[] {main.statusButton, main.locationPermissionButton, main.pickImageButton, main.clearImageButton, main.linkButton,
                main.communityButton, main.proButton, main.locationHint, main.touchClickView}) {
            // The activity is the one click listener for all these views.
            view.setOnClickListener(main);
        }
        for (int id : new int[] {R.id.website_button, R.id.feedback_button, R.id.share_button, R.id.rate_button, R.id.store_page_button,
                R.id.privacy_button, R.id.terms_button, R.id.consent_button, R.id.leave_room_button}) {
            main.findViewById(id).setOnClickListener(main);
        }
        main.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main.session.skipMessage();
            }
        });
        main.replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                main.session.replay();
            }
        });
        main.talkButton.setOnTouchListener(main);
        main.talkArea.setOnTouchListener(main);
        main.touchClickView.setOnTouchListener(main);
        main.findViewById(R.id.ad_container).setOnTouchListener(main);
        main.levelSpinner.setOnItemSelectedListener(main);
        main.categorySpinner.setOnItemSelectedListener(main);
        main.distanceSpinner.setOnItemSelectedListener(main);
        for (CompoundButton box : new CompoundButton[] {(CompoundButton) main.findViewById(R.id.hints_check), (CompoundButton) main.findViewById(R.id.headset_check),
                main.autoPlayCheckBox, main.autoConnectCheckBox, main.notificationsCheckBox, main.soundsCheckBox, main.bluetoothCheckBox}) {
            box.setOnCheckedChangeListener(main);
        }
        main.speakerModeGroup.setOnCheckedChangeListener(main);
        main.inputModeGroup.setOnCheckedChangeListener(main);
        main.orientationGroup.setOnCheckedChangeListener(main);
        main.drawerLayout.addDrawerListener(main);
        main.setupFlow = new SetupFlow(main);
        main.adController = new AdController(main);

        // True only from here, once every view, adapter and listener is in place.
        main.initialized = true;
        main.onResumed();
        main.applyLayout(null);
        main.updateActionText();
        main.updateStatusButton();
        main.updateProButton();
        main.updateLocationControls();
        main.scheduleUpdate();
        // setupFlow was created above, before start is called.
        main.setupFlow.start();
        // A session starts directly only with a saved nickname and auto connect on.
        if (TextUtils.isEmpty(settings.nickname) || !settings.autoConnect) {
            // Without auto connect the dialog, filled with the known name, starts the session
            main.pendingNickname = settings.nickname;
            main.showNicknameDialog(false);
        } else {
            main.startSession();
        }
    }
}
