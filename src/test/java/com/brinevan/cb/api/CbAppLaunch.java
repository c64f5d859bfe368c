package com.brinevan.cb.api;

import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinevan.cb.api.ui.activity.MainActivity;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import billing.BillingManager;

import radioserver.RadioServer;

import storebilling.StoreBilling;

import testing.Screens;

/**
 * The app's launcher: starts the main screen as Android does, passes the first resume, prints the
 * texts the screen shows and saves it to target/cb-main.png.
 * Run: mvn -q test -Dtest=CbAppLaunch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CbAppLaunch {

	/**
	 * Prints each visible non-empty TextView depth first; a hidden group hides its whole subtree.
	 */
	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void run() throws Exception {
		// On the default port for the whole run, and stopped at the end.
		RadioServer server = new RadioServer(RadioServer.DEFAULT_PORT);
		// The store's listing of the app: its pro subscription
		StoreBilling.offer(BillingManager.PRODUCT_ID, "1.99");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main looper stays paused until idled, so 600 ms lets the start-up work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		System.out.println("main screen:");
		printTexts(main.getWindow().getDecorView());
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// On a first run a nickname dialog shows: it gets Visitor and its OK is tapped.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			printTexts(dialog.getWindow().getDecorView());
			((android.widget.EditText) dialog.findViewById(R.id.input_text)).setText("Visitor");
			for (View button : dialog.getWindow().getDecorView().getTouchables()) {
				if (button instanceof android.widget.Button && "OK".contentEquals(((android.widget.Button) button).getText())) {
					tap(button);
				}
			}
		}
		// Up to 100 rounds of 50 ms looper time and 10 ms real time wait for the connection.
		for (int i = 0; i < 100 && !main.session.connected; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		System.out.println("connected as " + main.app.settings.nickname + ": " + main.session.connected);
		printTexts(main.getWindow().getDecorView());

		Screens.save(main, 480, 800, "target/cb-main.png");
		// The session ends before its server stops.
		main.session.setActive(false);
		server.stop();
	}
}
