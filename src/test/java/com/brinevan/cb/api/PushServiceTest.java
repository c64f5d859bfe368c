package com.brinevan.cb.api;

import static com.brinevan.cb.api.ui.activity.MainScreenRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.brinevan.cb.api.ui.activity.MainActivity;
import com.brinevan.cb.api.ui.activity.MainScreenRule;

import com.google.firebase.messaging.RemoteMessage;

import core.RadioSession;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	@Rule
	public MainScreenRule screen = new MainScreenRule();

	final CBFirebaseMsgService service = Robolectric.buildService(CBFirebaseMsgService.class).create().get();

	RadioSession connected() {
		return screen.connect().get().session;
	}

	/**
	 * Arguments come in key, value pairs; an odd count throws on the last key.
	 */
	void push(String... pairs) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			bundle.putString(pairs[i], pairs[i + 1]);
		}
		service.onMessageReceived(new RemoteMessage(bundle));
	}

	static String packed(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream before toByteArray writes its trailer into the bytes.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(text.getBytes("UTF-8"));
		}
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/** A pushed voice message of the public room, category 0 */
	void pushMessage(String id, String limit, String category, String slot) throws Exception {
		// Timeout 30 is in seconds, and the payload is 16 × 20000 = 320000 zero bytes.
		push("message", "true", "timeout", "30", "id", id, "tag", "PUBLIC", "slot", slot, "category", category, "subtitle", "voice",
				"limit", limit, "payload", Base64.encodeToString(new byte[16 * 20000], Base64.NO_WRAP), "content", packed("Pusher"),
				"sequence", "1", "count", "1", "google.sent_time", "1", "from", "server");
	}

	@Test
	public void pushedMessagesAreQueuedOnceFilteredAndTakenIn() throws Exception {
		RadioSession session = connected();
		pushMessage("p1", "7", "0", "0");
		assertEquals(30000, session.timeoutMillis);
		assertTrue(session.dispatcher.isQueued("p1"));
		// The same id pushed again is not queued a second time.
		pushMessage("p1", "7", "0", "0");
		assertEquals(1, session.dispatcher.size());
		assertTrue(session.lastActivityTime > 0);

		session.lastActivityTime = 0;
		// Slot 3 is dropped before any activity is noted, so lastActivityTime stays 0.
		pushMessage("p2", "8", "0", "3");
		assertFalse(session.dispatcher.isQueued("p2"));
		assertEquals(0, session.lastActivityTime);
		// Category 2 is dropped.
		pushMessage("p3", "9", "2", "0");
		assertFalse(session.dispatcher.isQueued("p3"));
		// A limit below lastId, 4 against 5, is dropped.
		session.lastId = 5;
		pushMessage("p4", "4", "0", "0");
		assertFalse(session.dispatcher.isQueued("p4"));

		waitFor(() -> session.playbackQueue.current() != null);
		assertEquals("Pusher", session.playbackQueue.current().sender);
		// Taking p1 in moves lastId to its limit, 7, and empties the queue.
		assertEquals(7, session.lastId);
		assertEquals(0, session.dispatcher.size());
	}

	@Test
	public void actionsAndKeepAliveReachTheSession() {
		RadioSession session = connected();
		push("action", "true", "name", "userCount", "value", "-", "number", "9");
		assertEquals(9, session.userCount);
		long timeout = session.timeoutMillis;
		push("keepalive", "true", "mode", "PUBLIC", "index", "0", "delay", "50000");
		// Delay 50000 adds 20000 ms; delay 50 then adds another 100.
		assertEquals(timeout + 20000, session.timeoutMillis);
		push("keepalive", "true", "mode", "PUBLIC", "index", "0", "delay", "50");
		assertEquals(timeout + 20100, session.timeoutMillis);
		// A PRIVATE keepalive leaves the public timeout as it was.
		push("keepalive", "true", "mode", "PRIVATE", "index", "0", "delay", "500");
		assertEquals(timeout + 20100, session.timeoutMillis);
	}

	@Test
	public void titlePushWhileAwayNotifiesAndOpensTheApp() {
		// With no screen started, a title push posts notification 3, which opens MainActivity.
		push("title", "New voices");
		NotificationManager notifications = (NotificationManager) screen.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(3);
		assertNotNull(notification);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void tokenFromBeforeTheFirstConnectIsSentAtConnect() throws Exception {
		// The token cannot be sent to this URL yet.
		screen.app.settings.serverUrl = "http://127.0.0.1:9/";
		service.onNewToken("token-0");
		java.util.concurrent.CountDownLatch tried = new java.util.concurrent.CountDownLatch(1);
		// The worker runs posts in order, so this latch opens only after the token was tried.
		screen.app.session.workerHandler.post(tried::countDown);
		assertTrue(tried.await(10, java.util.concurrent.TimeUnit.SECONDS));
		screen.app.settings.serverUrl = screen.server.url();
		connected();
		// Only the later connect delivers the token.
		assertEquals("token-0", screen.server.user(screen.app.settings.userId).token);
	}

	@Test
	public void droppedPushesTokensAndTextMessages() throws Exception {
		RadioSession session = connected();
		screen.server.connectPeer("peer", "Peer", 1, 0);
		long id = screen.server.say("peer", new byte[160]).id;
		// Deleted pushes make the session fetch what it missed, here the peer's message.
		service.onDeletedMessages();
		long end = System.currentTimeMillis() + 5000;
		while (session.lastId != id && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(id, session.lastId);

		service.onNewToken("token-1");
		waitFor(() -> "token-1".equals(screen.server.user(screen.app.settings.userId).token));

		long timeout = session.timeoutMillis;
		// A text push changes neither the timeout nor the queue.
		push("text", "Hello", "message", "true", "timeout", "99", "id", "t1");
		assertEquals(timeout, session.timeoutMillis);
		assertEquals(0, session.dispatcher.size());
	}
}
