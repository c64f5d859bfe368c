package com.brinevan.cb.api.ui.activity;

import static com.brinevan.cb.api.ui.activity.MainScreenRule.click;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.dialog;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.entry;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.idle;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.latestToast;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.waitFor;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.brinevan.cb.api.NotificationService;
import com.brinevan.cb.api.R;

import model.VoiceMessage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

import radioserver.RadioServer;

/**
 * Every test connects through MainScreenRule's test server. The helpers below reach the signed-in
 * user and a fake microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Rule
	public MainScreenRule screen = new MainScreenRule();

	ActivityController<MainActivity> controller;

	/**
	 * Keeps the controller in the field so a test can later pause, resume or destroy the activity
	 * it returns.
	 */
	MainActivity connected() {
		controller = screen.connect();
		return controller.get();
	}

	/**
	 * The server-side record of this client's user, looked up by the id saved in settings.
	 */
	RadioServer.User me() {
		return screen.server.user(screen.app.settings.userId);
	}

	/** A microphone that hears a steady tone */
	static void microphone(boolean silent) {
		// Each read sleeps 10 ms and returns at most 160 bytes, so a recording grows at a steady
		// pace. A silent source returns 0 bytes, which the app must treat as nothing recorded. An
		// interrupt also ends the read with 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return 0;
				}
				if (silent) {
					return 0;
				}
				int length = Math.min(size, 160);
				for (int i = 0; i < length; i++) {
					// Values i * 7 vary across the buffer, so the audio is never all zeros.
					data[offset + i] = (byte) (i * 7);
				}
				return length;
			}
		});
	}

	static void touch(MainActivity main, int action) {
		// Fails at once if the button is hidden, rather than letting the event go nowhere and the
		// later wait time out.
		assertTrue(main.talkButton.isShown());
		main.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@After
	public void quiet() {
		// The source is static and shared, so each test must clear it or the next test records its
		// tone.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void sessionConnectsRenamesAndDisconnects() {
		// Nothing listens at this address, so the first attempt fails and the banner must show
		// "connecting".
		screen.app.settings.serverUrl = "http://127.0.0.1:9/";
		screen.app.settings.setNickname("Tester");
		controller = screen.start();
		MainActivity main = controller.get();
		idle(1);
		assertEquals(View.VISIBLE, main.bannerText.getVisibility());
		assertEquals(main.getString(R.string.connecting), main.bannerText.getText().toString());
		// Only settings change here. A later retry must pick up the new URL on its own.
		screen.app.settings.serverUrl = screen.server.url();
		screen.server.connectPeer("peer", "Peer", 1, 0);
		// "2" counts this client plus the peer.
		waitFor(() -> "2".equals(main.countText.getText().toString()));
		assertEquals(View.GONE, main.bannerText.getVisibility());
		assertTrue(me().connected);

		tap(main.actionText);
		Dialog rename = dialog();
		entry(rename).setText("Renamed");
		click(rename, "OK");
		waitFor(() -> "Renamed".equals(screen.app.settings.nickname));
		assertEquals("Renamed", me().nickname);

		main.finish();
		controller.pause().stop().destroy();
		// Destroying the activity must also disconnect the session on the server.
		waitFor(() -> !me().connected);
		assertFalse(main.session.isActive());
	}

	@Test
	public void tapToTalkStartsAtATapAndSendsAtTheNext() throws Exception {
		shadowOf(screen.app).grantPermissions("android.permission.RECORD_AUDIO");
		microphone(false);
		MainActivity main = connected();
		// Switches the talk button from hold-to-talk to tap-to-talk.
		MainScreenRule.inDrawer(main, R.id.input_mode_toggle);
		touch(main, MotionEvent.ACTION_DOWN);
		touch(main, MotionEvent.ACTION_UP);
		waitFor(() -> main.talkController.active);
		// Waiting past the release proves the lifting of the finger does not end the recording in
		// this mode.
		Thread.sleep(300);
		assertTrue(main.talkController.active);
		touch(main, MotionEvent.ACTION_DOWN);
		touch(main, MotionEvent.ACTION_UP);
		waitFor(() -> screen.server.messagesFrom(me().id).size() == 1);
		assertFalse(main.talkController.active);
	}

	@Test
	public void talkButtonRecordsWhileHeldAndSends() {
		shadowOf(screen.app).grantPermissions("android.permission.RECORD_AUDIO");
		microphone(false);
		MainActivity main = connected();
		touch(main, MotionEvent.ACTION_DOWN);
		waitFor(() -> main.talkController.active);
		idle(0);
		assertSame(main.talkDrawable, main.talkButton.getDrawable());
		// The progress bar's maximum and the 80 ms vibration are the values the press must set.
		assertEquals(2000, main.talkProgress.getMax());
		assertEquals(80L, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		waitFor(() -> main.talkProgress.getVisibility() == View.VISIBLE);
		// A poll passes while the button is held: the button still shows that the user is on air
		screen.server.connectPeer("peer", "Peer", 1, 0);
		// Forces a poll while the button is still held. The drawable is checked after it lands, so
		// a refresh must not reset the on-air look.
		main.session.refresh();
		try {
			while (main.session.getUserCount() != 2) {
				Thread.sleep(10);
			}
			// Gives the UI time to apply the new count before the drawable check.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle(0);
		assertSame(main.talkDrawable, main.talkButton.getDrawable());
		touch(main, MotionEvent.ACTION_UP);
		waitFor(() -> screen.server.messagesFrom(me().id).size() == 1);
		// The steady tone must produce more than 16 bytes of audio.
		assertTrue(screen.server.messagesFrom(me().id).get(0).audio.length > 16);
		assertFalse(main.talkController.active);
		assertTrue(main.session.isCoolingDown());

		// Clears the cooldown so the next press is not refused.
		main.session.cooldownEnd = 0;
		touch(main, MotionEvent.ACTION_DOWN);
		// With no release, the recording must end on its own and still be sent.
		waitFor(() -> main.talkController.finished && !main.talkController.active);
		waitFor(() -> screen.server.messagesFrom(me().id).size() == 2);
	}

	@Test
	public void silenceShowsTheNothingRecordedToast() {
		shadowOf(screen.app).grantPermissions("android.permission.RECORD_AUDIO");
		microphone(true);
		MainActivity main = connected();
		// The headset hook key acts as the talk button.
		main.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		waitFor(() -> main.talkController.active);
		main.onKeyUp(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		waitFor(() -> main.getString(R.string.nothing_recorded).equals(latestToast()));
		// A silent recording must not be sent at all.
		assertTrue(screen.server.messagesFrom(me().id).isEmpty());
	}

	@Test
	public void anotherClientsMessagePlaysWithItsSender() {
		MainActivity main = connected();
		RadioServer.User peer = screen.server.connectPeer("peer", "Peer", 1, 0);
		peer.verified = true;
		// 16 * 20000 = 320000 bytes. The countdown must start between 16 and 20, so 16000 bytes
		// count as one second of time left.
		RadioServer.Message message = screen.server.say("peer", new byte[16 * 20000]);
		waitFor(() -> main.currentMessage != null);
		assertEquals(message.id, main.currentMessage.id);
		assertEquals("Peer", main.titleView.getText().toString());
		// A verified peer's title carries a leading icon.
		assertNotNull(main.titleView.getCompoundDrawables()[0]);
		waitFor(() -> main.timeText.getVisibility() == View.VISIBLE);
		int timeLeft = Integer.parseInt(main.timeText.getText().toString());
		assertTrue(timeLeft > 15 && timeLeft <= 20);
		waitFor(() -> Integer.parseInt(main.timeText.getText().toString()) < timeLeft);

		// Media-next skips the playing message. It is marked played and stays the screen's
		// message, so it can be replayed.
		main.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		waitFor(() -> main.session.playedMessages.contains(message.id) && !main.session.isReceiving());
		waitFor(() -> main.replayButton.isEnabled());
		assertEquals(message.id, main.currentMessage.id);
		tap(main.replayButton);
		waitFor(() -> main.session.isReceiving());
		assertEquals(message.id, main.session.playbackQueue.current().id);
	}

	@Test
	public void withoutAutoPlayAMessageIsAnnouncedAndWaitsForSkip() throws Exception {
		MainActivity main = connected();
		// Toggles auto play off.
		MainScreenRule.inDrawer(main, R.id.auto_play_check);
		screen.server.connectPeer("peer", "Peer", 1, 0);
		RadioServer.Message message = screen.server.say("peer", new byte[1600]);
		waitFor(() -> main.infoText.getVisibility() == View.VISIBLE && main.infoText.getText().toString().endsWith("Peer"));
		// Waiting proves the announced message does not start by itself. Only the skip button
		// plays it.
		Thread.sleep(300);
		assertTrue(main.session.playedMessages.isEmpty() && !main.session.isReceiving());
		waitFor(() -> main.skipButton.isEnabled());
		tap(main.skipButton);
		waitFor(() -> main.session.playedMessages.contains(message.id));
	}

	@Test
	public void nothingPlaysDuringACall() throws Exception {
		MainActivity main = connected();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		// Connecting asks for phone state, so the call state can be read once the user allows it.
		assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains("android.permission.READ_PHONE_STATE"));
		// The call is on when the user allows the phone state
		ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(screen.app).grantPermissions(asked.requestedPermissions);
		// A new int[] is all zeros, which equals PERMISSION_GRANTED for every permission.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
		assertTrue(screen.app.settings.inCall);
		screen.server.connectPeer("peer", "Peer", 1, 0);
		RadioServer.Message message = screen.server.say("peer", new byte[1600]);
		// The message has reached the session but must not be played during the call.
		waitFor(() -> main.session.lastId == message.id);
		Thread.sleep(300);
		assertTrue(main.session.playedMessages.isEmpty());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The broadcast is what makes the app read the new call state. Changing the shadow alone
		// does nothing.
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle(0);
		waitFor(() -> main.session.playedMessages.contains(message.id));

		// A call that begins while a message plays stops it; it stays the screen's message
		RadioServer.Message playing = screen.server.say("peer", new byte[16 * 20000]);
		waitFor(() -> main.session.isReceiving() && main.session.playbackQueue.current().id == playing.id);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle(0);
		assertFalse(main.session.isReceiving());
		// A message stopped by a call still counts as played and can be replayed.
		waitFor(() -> main.session.playedMessages.contains(playing.id));
		assertEquals(playing.id, main.currentMessage.id);
		assertTrue(main.session.canReplay());
	}

	@Test
	public void serverEventsShowAToastAPromptAndReloadTheBanner() {
		MainActivity main = connected();
		// Clears old log lines so the ad check sees only the reload caused by the "ads" event.
		ShadowLog.clear();
		screen.server.tell(me().id, "toast", "Welcome back");
		screen.server.tell(me().id, "prompt", "");
		screen.server.tell(me().id, "ads", "");
		waitFor(() -> "Welcome back".equals(latestToast()) && MainScreenRule.showing(main.getString(R.string.prompt_message)));
		assertTrue(ProAndAdsTest.logged("AdMobStandIn", "loaded"));
	}

	@Test
	public void filtersDecideWhatTheServerSends() {
		MainActivity main = connected();
		assertEquals(View.VISIBLE, main.locationPermissionButton.getVisibility());
		// A peer connected with 2 stays filtered out until the level spinner is set to 1.
		screen.server.connectPeer("far", "Far", 2, 0);
		screen.server.say("far", new byte[1600]);
		idle(2);
		assertTrue(main.session.playedMessages.isEmpty() && main.currentMessage == null);
		main.levelSpinner.setSelection(1);
		waitFor(() -> main.session.playedMessages.size() == 1);

		// A distance limit with no location shows the location hint instead of filtering.
		main.app.settings.distance = 10;
		main.requestRefresh();
		waitFor(() -> main.locationHint.getVisibility() == View.VISIBLE);
		shadowOf(screen.app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.0);
		here.setLongitude(21.0);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		RadioServer.User near = screen.server.connectPeer("near", "Near", 2, 0);
		// 0.05° of latitude is about 5.6 km and 1° about 111 km. With distance 10 only Near's
		// message may arrive. The expected count of 2 includes Far's earlier one.
		near.latitude = 52.05;
		near.longitude = 21.0;
		RadioServer.User away = screen.server.connectPeer("away", "Away", 2, 0);
		away.latitude = 53.0;
		away.longitude = 21.0;
		screen.server.say("away", new byte[1600]);
		RadioServer.Message nearby = screen.server.say("near", new byte[1600]);
		waitFor(() -> main.session.playedMessages.contains(nearby.id));
		assertEquals(2, main.session.playedMessages.size());
		main.updateLocationControls();
		assertEquals(View.VISIBLE, main.distanceSpinner.getVisibility());
	}

	@Test
	public void privateRoomShowsTheLeaveButtonAndLeavesOnBack() {
		MainActivity main = connected();
		screen.server.connectPeer("friend", "Friend", 1, 0);
		screen.server.invite("friend", me().id, "Talk in private?");
		waitFor(() -> MainScreenRule.showing("Talk in private?"));
		click(dialog(), main.getString(R.string.yes));
		waitFor(() -> main.findViewById(R.id.leave_room_button).getVisibility() == View.VISIBLE);
		assertTrue(main.session.isInPrivateRoom());
		waitFor(() -> main.levelSpinner.getVisibility() == View.GONE);
		main.onBackPressed();
		click(dialog(), main.getString(R.string.yes));
		waitFor(() -> main.findViewById(R.id.leave_room_button).getVisibility() == View.GONE);
		assertFalse(main.session.isInPrivateRoom());
		assertEquals(0, me().room);
	}

	@Test
	public void statusMessageIsSavedAndSentUnlessLocked() {
		MainActivity main = connected();
		tap(main.statusButton);
		Dialog status = dialog();
		entry(status).setText("x".repeat(70));
		// The status field caps input at 64 characters, so 70 become 64.
		assertEquals(64, entry(status).getText().length());
		entry(status).setText("On the road");
		click(status, "OK");
		assertEquals("On the road", screen.app.settings.statusMessage);
		assertEquals("On the road", main.statusButton.getText().toString());
		waitFor(() -> "On the road".equals(me().status));

		// A locked status opens an explanation instead of the editor.
		main.session.statusLocked = true;
		tap(main.statusButton);
		assertNotNull(withText(dialog().getWindow().getDecorView(), main.getString(R.string.status_locked)));
	}

	@Test
	public void invitationRingsNotifiesAndIsAnswered() {
		MainActivity main = connected();
		screen.server.connectPeer("friend", "Friend", 1, 0);
		screen.server.invite("friend", me().id, "Talk in private?");
		waitFor(() -> MainScreenRule.showing("Talk in private?"));
		Dialog invite = dialog();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 2 rings for the invitation. An unanswered one closes by idle(15) and takes
		// its notification with it.
		assertNotNull(shadowOf(notifications).getNotification(2));
		idle(15);
		assertFalse(invite.isShowing());
		assertNull(shadowOf(notifications).getNotification(2));

		screen.server.invite("friend", me().id, "Again?");
		waitFor(() -> MainScreenRule.showing("Again?"));
		click(dialog(), main.getString(R.string.yes));
		waitFor(() -> me().room != 0);
		assertEquals(me().room, screen.server.user("friend").room);
	}

	@Test
	public void timerRequestIsAnsweredInHalfHours() {
		MainActivity main = connected();
		screen.server.connectPeer("friend", "Friend", 1, 0);
		screen.server.requestTimer("friend", me().id, "Coffee break");
		waitFor(() -> MainScreenRule.showing("Coffee break"));
		SeekBar seek = dialog().findViewById(R.id.timer_seek);
		// Three steps, 0 to 2, starting at 1. Each step is 30 minutes, so 2 sends 60.
		assertEquals(2, seek.getMax());
		assertEquals(1, seek.getProgress());
		seek.setProgress(2);
		click(dialog(), main.getString(R.string.timer_send));
		waitFor(() -> !screen.server.user("friend").timers.isEmpty());
		assertEquals(60, screen.server.user("friend").timers.get(0).optInt("minutes"));
	}

	@Test
	public void ongoingNotificationShowsTheSenderInTheBackground() {
		MainActivity main = connected();
		screen.server.connectPeer("peer", "Peer", 1, 0);
		screen.server.say("peer", new byte[16 * 20000]);
		waitFor(() -> main.currentMessage != null);
		controller.pause();
		idle(0);
		Intent update = null;
		// Drains every service start and keeps the last, which holds the current sender.
		for (Intent started = shadowOf(screen.app).getNextStartedService(); started != null; started = shadowOf(screen.app).getNextStartedService()) {
			update = started;
		}
		assertEquals(NotificationService.ACTION_UPDATE, update.getAction());
		assertEquals("Peer", update.getStringExtra(NotificationService.EXTRA_TEXT));
		Robolectric.buildService(NotificationService.class, update).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(notifications).getNotification(1);
		assertEquals("Peer", shadowOf(ongoing).getContentText().toString());

		main.session.setActive(false);
		// With the session inactive, the refresh must ask the service to cancel notification 1.
		main.refreshNotification();
		Intent cancel = shadowOf(screen.app).getNextStartedService();
		assertEquals(NotificationService.ACTION_CANCEL, cancel.getAction());
		Robolectric.buildService(NotificationService.class, cancel).create().startCommand(0, 2);
		assertNull(shadowOf(notifications).getNotification(1));

		controller.resume();
		// Turns notifications off, so even an update intent must post nothing.
		MainScreenRule.inDrawer(main, R.id.notifications_check);
		Robolectric.buildService(NotificationService.class, update).create().startCommand(0, 3);
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void cooldownFollowsTheRoomAndTheNumberOfUsers() {
		MainActivity main = connected();
		// Each row is {users, room, expected ms}. In room 0 the cooldown grows with users: 2 →
		// 1000, 4 → 1500, 8 → 3000. Room 1 gives 1000 even with 8.
		long[][] cases = {{2, 0, 1000}, {4, 0, 1500}, {8, 0, 3000}, {8, 1, 1000}};
		for (long[] each : cases) {
			main.session.userCount = (int) each[0];
			main.session.roomIndex = (int) each[1];
			main.session.cooldownEnd = 0;
			VoiceMessage message = new VoiceMessage();
			message.audio = new byte[100];
			main.sendVoiceMessage(message);
			long cooldown = main.session.cooldownEnd - System.currentTimeMillis();
			// Allows up to 100 ms between the send and reading the clock.
			assertTrue(each[0] + " users: " + cooldown, cooldown > each[2] - 100 && cooldown <= each[2]);
		}
		main.session.startCooldown(5000);
		main.session.userCount = 2;
		main.session.roomIndex = 0;
		main.sendVoiceMessage(new VoiceMessage() {{ audio = new byte[100]; }});
		// A send must not shorten a longer cooldown already running (5000 vs the 1000 it would
		// give).
		assertTrue(main.session.cooldownEnd - System.currentTimeMillis() > 4000);
	}

	@Test
	public void canTalkRefusesWithItsReason() {
		MainActivity main = connected();
		// canTalk(true) shows the reason as a toast. canTalk(false) only refuses silently.
		assertTrue(main.canTalk(true));
		main.session.transmitAllowed = false;
		assertReason(main, R.string.cannot_talk_not_allowed);
		main.session.transmitAllowed = true;
		main.session.startCooldown(5000);
		assertReason(main, R.string.cannot_talk_cooldown);
		main.session.cooldownEnd = 0;
		main.session.sentCount = 2;
		assertFalse(main.canTalk(false));
		main.session.sentCount = 0;
		main.app.settings.distance = 10;
		assertFalse(main.canTalk(false));
		main.app.settings.distance = 0;
		screen.server.connectPeer("peer", "Peer", 1, 0);
		screen.server.say("peer", new byte[16 * 20000]);
		waitFor(() -> main.session.isReceiving());
		assertReason(main, R.string.cannot_talk_receiving);
		// Blocked wins over receiving when both hold.
		main.session.blocked = true;
		assertReason(main, R.string.blocked);
	}

	static void assertReason(MainActivity main, int reason) {
		assertFalse(main.canTalk(true));
		// Lets the toast post before it is read.
		idle(0);
		assertEquals(main.getString(reason), latestToast());
	}
}
