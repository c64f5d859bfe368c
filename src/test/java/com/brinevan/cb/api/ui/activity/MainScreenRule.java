package com.brinevan.cb.api.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import billing.BillingManager;

import core.App;

import radioserver.RadioServer;

import storebilling.StoreBilling;

import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the main screen from the launcher, as Android does, with the helpers its tests share. */
public class MainScreenRule extends ExternalResource {

	public App app;
	public RadioServer server;

	@Override
	protected void before() throws Exception {
		// Settings and session live in the app, so they outlive each activity a test starts.
		app = (App) RuntimeEnvironment.getApplication();
		// Port 0 rather than the default; the URL is read back from the server.
		server = new RadioServer(0);
		app.settings.serverUrl = server.url();
		StoreBilling.offer(BillingManager.PRODUCT_ID, "1.99");
	}

	@Override
	protected void after() {
		// The session is stopped before its server, and billing offers are reset last for the next
		// test.
		app.session.activity = null;
		app.session.setActive(false);
		server.stop();
		StoreBilling.resetForTest();
	}

	/** Opens the drawer, clicks the control in it and closes the drawer again */
	public static void inDrawer(Main main, int id) {
		main.drawerLayout.openDrawer(main.drawerView, false);
		tap(main.findViewById(id));
		main.drawerLayout.closeDrawer(main.drawerView, false);
		idle(0);
	}

	/** Lets time pass until the condition holds, while the session's threads work */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		// 10 seconds of real time; each round runs 50 ms of looper time, then sleeps 5 ms for the
		// session's threads.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(0.05);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The launcher's screen after its first resume and start-up */
	public ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Half a second of looper time lets the work posted at start-up run.
		idle(0.5);
		return controller;
	}

	/** The launcher's screen of a user named Tester, connected to the server */
	public ActivityController<MainActivity> connect() {
		app.settings.setNickname("Tester");
		ActivityController<MainActivity> controller = start();
		waitFor(() -> controller.get().session.connected);
		// Forgets activities started while connecting, so a test sees only those its own taps
		// start.
		shadowOf(controller.get()).clearNextStartedActivities();
		return controller;
	}

	/** Another app that handles the action for any scheme-less data, such as a browser */
	public static void installApp(android.app.Activity activity, String action) {
		android.content.ComponentName app = new android.content.ComponentName("org.other", "org.other." + action);
		android.content.IntentFilter filter = new android.content.IntentFilter(action);
		filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	public static void idle(double seconds) {
		// 0.016 s gives 16 ms; anything under a millisecond is cut off.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	/** Draws the screen for a second of frames, so that its animations move on */
	public static void frames(android.app.Activity activity) {
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		// 60 rounds of 16 ms, about 960 ms of frames.
		for (int i = 0; i < 60; i++) {
			idle(0.016);
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** Whether the latest dialog shows the text */
	public static boolean showing(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && withText(dialog.getWindow().getDecorView(), text) != null;
	}

	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** The view under root that shows the text */
	public static TextView withText(View root, String text) {
		// Depth first; the first match in child order wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void click(Dialog dialog, String button) {
		// A matching TextView that is not a Button throws ClassCastException.
		Button found = (Button) withText(dialog.getWindow().getDecorView(), button);
		// The button text is the failure message.
		assertNotNull(button, found);
		tap(found);
		idle(0);
	}

	public static EditText entry(Dialog dialog) {
		return dialog.findViewById(0x7f0a03eb);
	}

	public static String latestToast() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast was shown; the toast's view must be a TextView.
		return toast == null ? null : ((TextView) toast.getView()).getText().toString();
	}
}
