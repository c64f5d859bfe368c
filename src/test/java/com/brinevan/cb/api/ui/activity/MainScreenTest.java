package com.brinevan.cb.api.ui.activity;

import static com.brinevan.cb.api.ui.activity.MainScreenRule.click;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.dialog;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.entry;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.idle;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.brinevan.cb.api.R;

import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public MainScreenRule screen = new MainScreenRule();

	@Test
	public void firstRunShowsThePlaceholderThenAsksForANickname() {
		// Built without the rule's start, so the placeholder is seen before the looper runs.
		MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		FrameLayout placeholder = (FrameLayout) main.findViewById(android.R.id.content);
		// Until idle, the content is a frame whose first child shows a bitmap.
		assertTrue(((ImageView) ((FrameLayout) placeholder.getChildAt(0)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		assertFalse(main.initialized);
		// Half a second of looper time finishes the set-up.
		idle(0.5);
		assertTrue(main.initialized);
		assertSame(main.drawerView, main.findViewById(R.id.drawer_view));

		Dialog nickname = dialog();
		// "abc" is refused: a new dialog opens with the text kept.
		entry(nickname).setText("abc");
		click(nickname, "OK");
		Dialog again = dialog();
		assertNotSame(nickname, again);
		assertEquals("abc", entry(again).getText().toString());
		entry(again).setText("A nickname that is far longer than thirty-two characters");
		// An unreachable URL holds the session at connecting long enough to see the banner.
		screen.app.settings.serverUrl = "http://127.0.0.1:9/";
		click(again, "OK");
		assertTrue(main.session.isActive());
		MainScreenRule.waitFor(() -> main.bannerText.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.connecting), main.bannerText.getText().toString());
		screen.app.settings.serverUrl = screen.server.url();
		MainScreenRule.waitFor(() -> main.session.connected);
		// The nickname is cut to its first 32 characters.
		assertEquals("A nickname that is far longer th", screen.app.settings.nickname);

		// A second start finds the session active and opens no new nickname dialog.
		MainActivity restarted = screen.start().get();
		assertTrue(restarted.session.isActive());
		assertFalse(dialog().isShowing() && dialog() != again);
	}

	@Test
	public void withoutAutoConnectTheNicknameDialogStartsTheSession() {
		screen.app.settings.setNickname("Tester");
		ActivityController<MainActivity> controller = screen.start();
		assertTrue(controller.get().session.isActive());
		// Turns auto connect off, so the next start waits for the dialog.
		MainScreenRule.inDrawer(controller.get(), R.id.auto_connect_check);
		controller.get().finish();
		controller.pause().stop().destroy();
		MainActivity again = screen.start().get();
		assertFalse(again.session.isActive());
		assertEquals("Tester", entry(dialog()).getText().toString());
		click(dialog(), "OK");
		assertTrue(again.session.isActive());
	}

	@Test
	public void cancellingTheFirstNicknameFinishes() {
		MainActivity main = screen.start().get();
		click(dialog(), "Cancel");
		assertTrue(main.isFinishing());
		assertFalse(main.session.isActive());
	}

	@Test
	public void drawerSettingsAreSavedAndShownAgain() {
		screen.app.settings.setNickname("Tester");
		ActivityController<MainActivity> controller = screen.start();
		MainActivity main = controller.get();
		// The menu key toggles the drawer; frames lets its animation end.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		MainScreenRule.frames(main);
		assertTrue(main.isDrawerOpen());
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		MainScreenRule.frames(main);
		assertTrue(main.isDrawerClosed());

		// Granted first, so the Bluetooth box can be turned on.
		shadowOf(screen.app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		int[] boxes = {R.id.hints_check, R.id.headset_check, R.id.auto_play_check, R.id.auto_connect_check, R.id.notifications_check, R.id.sounds_check, R.id.bluetooth_check};
		// Every box but Bluetooth starts checked, so one toggle saves false for them and true for
		// Bluetooth.
		for (int box : boxes) {
			((CompoundButton) main.findViewById(box)).toggle();
		}
		main.speakerModeGroup.check(R.id.speaker_mode_earpiece);
		main.inputModeGroup.check(R.id.input_mode_toggle);
		main.orientationGroup.check(R.id.orientation_landscape);
		// 6 is ActivityInfo's sensor-landscape value.
		assertEquals(6, main.getRequestedOrientation());
		Map<String, ?> saved = screen.app.settings.preferences.getAll();
		assertEquals(false, saved.get("show_hints"));
		assertEquals(false, saved.get("headset"));
		assertEquals(false, saved.get("auto_play"));
		assertEquals(false, saved.get("auto_connect"));
		assertEquals(false, saved.get("notifications"));
		assertEquals(false, saved.get("sounds"));
		assertEquals(true, saved.get("bluetooth"));
		// Radio choices are saved as indexes: earpiece 1, toggle 1, landscape 2.
		assertEquals(1, saved.get("speaker_mode"));
		assertEquals(1, saved.get("input_mode"));
		assertEquals(2, saved.get("orientation"));

		// The boxes and groups come back from the saved settings on the next start.
		controller.pause().stop().destroy();
		MainActivity again = screen.start().get();
		for (int box : boxes) {
			assertEquals(box == R.id.bluetooth_check, ((CompoundButton) again.findViewById(box)).isChecked());
		}
		assertEquals(R.id.speaker_mode_earpiece, again.speakerModeGroup.getCheckedRadioButtonId());
		assertEquals(R.id.input_mode_toggle, again.inputModeGroup.getCheckedRadioButtonId());
		assertEquals(R.id.orientation_landscape, again.orientationGroup.getCheckedRadioButtonId());
		assertEquals(6, again.getRequestedOrientation());
	}

	@Test
	public void audioRouteChangesReapplyTheAudioSettings() {
		screen.app.settings.setNickname("Tester");
		MainActivity main = screen.start().get();
		assertEquals(android.media.AudioManager.STREAM_MUSIC, main.getVolumeControlStream());
		// Earpiece mode takes effect on the next headset-plug broadcast, moving the volume keys to
		// STREAM_VOICE_CALL.
		main.speakerModeGroup.check(R.id.speaker_mode_earpiece);
		main.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG"));
		idle(0);
		assertEquals(android.media.AudioManager.STREAM_VOICE_CALL, main.getVolumeControlStream());
	}

	@Test
	public void layoutFollowsTheOrientation() {
		screen.app.settings.setNickname("Tester");
		MainActivity main = screen.start().get();
		LinearLayout container = main.findViewById(R.id.main_container);
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.onConfigurationChanged(landscape);
		View root = main.getWindow().getDecorView();
		// Measured and laid out at 800 by 480 so positions and heights are real.
		root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 800, 480);
		int[] button = new int[2];
		int[] area = new int[2];
		main.talkButton.getLocationInWindow(button);
		main.talkArea.getLocationInWindow(area);
		// The talk button lies fully inside the talk area.
		assertTrue(main.talkButton.getHeight() > 0 && button[1] >= area[1] && button[1] + main.talkButton.getHeight() <= area[1] + main.talkArea.getHeight());
		assertEquals(LinearLayout.HORIZONTAL, container.getOrientation());
		assertEquals(0, ((LinearLayout.LayoutParams) main.findViewById(R.id.top_panel).getLayoutParams()).width);
		// 83 is Gravity.LEFT 3 plus BOTTOM 80.
		assertEquals(83, ((FrameLayout.LayoutParams) main.skipButton.getLayoutParams()).gravity);
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		main.onConfigurationChanged(portrait);
		assertEquals(LinearLayout.VERTICAL, container.getOrientation());
		assertEquals(2.0f, ((LinearLayout.LayoutParams) main.findViewById(R.id.info_panel).getLayoutParams()).weight, 0);
		// 19 is Gravity.LEFT 3 plus CENTER_VERTICAL 16.
		assertEquals(19, ((FrameLayout.LayoutParams) main.skipButton.getLayoutParams()).gravity);
	}

	@Test
	public void linksAndMailStartTheirIntents() {
		screen.app.settings.setNickname("Tester");
		MainActivity main = screen.start().get();
		shadowOf(main).clearNextStartedActivities();
		ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
		// A browser for ACTION_VIEW, so the link buttons have an app to open.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, view);
		// The about tab: Robolectric's TabHost shows no page itself, so the test shows it as a device's does
		assertEquals(View.GONE, main.findViewById(R.id.about_page).getVisibility());
		main.drawerLayout.openDrawer(main.drawerView, false);
		main.tabHost.setCurrentTabByTag("about");
		main.findViewById(R.id.settings_page).setVisibility(View.GONE);
		main.findViewById(R.id.about_page).setVisibility(View.VISIBLE);
		// Each link button starts exactly one ACTION_VIEW.
		for (int id : new int[] {R.id.website_button, R.id.rate_button, R.id.store_page_button, R.id.privacy_button, R.id.terms_button, R.id.link_button, R.id.community_button}) {
			tap(main.findViewById(id));
			assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		}
		tap(main.findViewById(R.id.share_button));
		// Share leaves no started activity for the shadow.
		assertNull(shadowOf(main).getNextStartedActivity());

		tap(main.findViewById(R.id.feedback_button));
		assertNull(shadowOf(main).getNextStartedActivity());
		// With no mail app, feedback starts nothing and shows an empty toast.
		assertEquals("", latestToast());
		ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
		sendTo.addCategory(Intent.CATEGORY_DEFAULT);
		sendTo.addDataScheme("");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, sendTo);
		// Once a mail app handles SENDTO, feedback opens it.
		tap(main.findViewById(R.id.feedback_button));
		Intent feedback = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
		// The mail data ends with the version, 1.0 here.
		assertTrue(feedback.getDataString().endsWith("1.0"));
	}

	@Test
	public void deniedPermissionsOfferTheSettings() {
		screen.app.settings.setNickname("Tester");
		MainActivity main = screen.start().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		int[] results = new int[asked.requestedPermissions.length];
		// Every requested permission is denied.
		Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
		Dialog denied = dialog();
		assertTrue(MainScreenRule.withText(denied.getWindow().getDecorView(), main.getString(R.string.permissions_denied)) != null);
		// OK in the denial dialog opens this package's details in Settings.
		click(denied, "OK");
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.brinevan.cb.api", settings.getDataString());
	}

	@Test
	public void toastsAndWakeLocks() {
		// A sticky battery broadcast says the device is plugged into USB before the start.
		screen.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		screen.app.settings.setNickname("Tester");
		ActivityController<MainActivity> controller = screen.start();
		MainActivity main = controller.get();
		// Plugged in, the screen stays on and its wake lock is held.
		assertTrue(main.keepScreenOn);
		assertTrue(main.screenWakeLock.isHeld());
		// The lock is let go on pause and taken again on resume after idling.
		controller.pause();
		assertFalse(main.screenWakeLock.isHeld());
		controller.resume();
		idle(0);
		assertTrue(main.screenWakeLock.isHeld());

		// A blocked session refuses to talk and shows the blocked toast.
		main.session.blocked = true;
		assertFalse(main.canTalk(true));
		idle(0);
		assertEquals(main.getString(R.string.blocked), latestToast());
		// With hints turned off the refusal shows no toast.
		MainScreenRule.inDrawer(main, R.id.hints_check);
		ShadowToast.reset();
		assertFalse(main.canTalk(true));
		idle(0);
		assertNull(ShadowToast.getLatestToast());
	}
}
