package com.brinevan.cb.api.ui.activity;

import static com.brinevan.cb.api.ui.activity.MainScreenRule.dialog;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.idle;
import static com.brinevan.cb.api.ui.activity.MainScreenRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;

import billing.BillingManager;

import com.brinevan.cb.api.R;
import com.brinevan.cb.api.ui.ad.AppnextAdActivity;
import com.brinevan.cb.api.ui.ad.MyAdMobView;

import com.google.android.ump.UserMessagingPlatform;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import storebilling.StoreBilling;

@RunWith(RobolectricTestRunner.class)
public class ProAndAdsTest {

	@Rule
	public MainScreenRule screen = new MainScreenRule();

	ActivityController<MainActivity> controller;

	MainActivity connected() {
		controller = screen.connect();
		return controller.get();
	}

	@After
	public void noConsent() {
		// Each test starts consent afresh.
		UserMessagingPlatform.resetForTest();
	}

	static boolean logged(String tag, String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void proButtonSubscribesAndPremiumUnlocksItsFeatures() {
		MainActivity main = connected();
		waitFor(() -> main.proButton.getVisibility() == View.VISIBLE);
		// With no offer in the store, tapping pro starts nothing.
		StoreBilling.resetForTest();
		tap(main.proButton);
		assertNull(shadowOf(main).getNextStartedActivity());
		StoreBilling.offer(BillingManager.PRODUCT_ID, "1.99");
		tap(main.proButton);
		Intent subscribe = shadowOf(main).getNextStartedActivity();
		assertEquals(SubscribeProActivity.class.getName(), subscribe.getComponent().getClassName());
		// Main pauses while the store screen is in front, as on a device.
		controller.pause();
		SubscribeProActivity store = Robolectric.buildActivity(SubscribeProActivity.class, subscribe).setup().get();
		// No purchase is ready, so the first subscribe tap changes nothing.
		tap(store.subscribeButton);
		idle(0);
		assertFalse(screen.app.settings.isPremium());
		assertFalse(store.isFinishing());
		assertFalse(main.pickImageButton.isEnabled());

		// The purchase goes through at the store: the screen closes and the user is back on Main
		StoreBilling.purchaseForTest(BillingManager.PRODUCT_ID);
		tap(store.subscribeButton);
		idle(0);
		assertTrue(store.isFinishing());
		ShadowToast.reset();
		// Premium is taken in on Main's resume, with one toast.
		controller.resume();
		idle(0);
		assertTrue(screen.app.settings.isPremium());
		assertEquals(1, ShadowToast.shownToastCount());
		// A subscriber's later resume gives no toast
		controller.pause().resume();
		idle(0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertNotNull(main.proButton.getCompoundDrawables()[0]);
		// Premium enables image picking and shows the custom image.
		waitFor(() -> main.pickImageButton.isEnabled() && main.customImage.getVisibility() == View.VISIBLE);

		screen.server.connectPeer("friend", "Friend", 1, 0);
		screen.server.requestTimer("friend", screen.app.settings.userId, "Long drive");
		waitFor(() -> MainScreenRule.showing("Long drive"));
		// A premium user's timer seek bar reaches 24.
		assertEquals(24, ((SeekBar) dialog().findViewById(R.id.timer_seek)).getMax());

		// Once an app views links, pro opens the subscription page: product id followed by package
		// name.
		MainScreenRule.installApp(main, Intent.ACTION_VIEW);
		tap(main.proButton);
		Intent manage = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, manage.getAction());
		assertEquals(BillingManager.PRODUCT_ID + main.getPackageName(), manage.getDataString());
	}

	@Test
	public void bannerDrawsOnlyInFrontAndIsTornDownWithTheSession() {
		MainActivity main = connected();
		MyAdMobView banner = (MyAdMobView) main.adController.adView;
		ViewGroup container = main.findViewById(R.id.ad_container);
		assertSame(container, banner.getParent());
		// The banner is made at connect.
		assertTrue(logged("AdMobStandIn", "banner"));
		WebView ad = (WebView) banner.getChildAt(0);

		// The banner hides whenever Main is paused or the drawer is open.
		controller.pause();
		idle(0);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		controller.resume();
		idle(0);
		assertEquals(View.VISIBLE, banner.getVisibility());
		main.drawerLayout.openDrawer(main.drawerView, false);
		idle(0);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		main.drawerLayout.closeDrawer(main.drawerView, false);
		idle(0);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// The refresh goes on after the drawer; without a network the retry follows each failure
		ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(connectivity);
		network.setActiveNetworkInfo(null);
		ShadowLog.clear();
		// 60 seconds reach the refresh, which fails offline.
		idle(60);
		assertTrue(logged("AdMobStandIn", "failed"));
		ShadowLog.clear();
		// The retry follows within 10 seconds and fails again.
		idle(10);
		assertTrue(logged("AdMobStandIn", "failed"));
		network.setActiveNetworkInfo(online);
		// Back online, the next retry loads.
		idle(10);
		assertTrue(logged("AdMobStandIn", "loaded"));
		ShadowLog.clear();
		idle(10);
		// After loading, no new banner is built in the next 10 seconds.
		assertFalse(logged("AdMobStandIn", "banner"));

		main.finish();
		// Finishing then pausing empties the container at once.
		controller.pause();
		assertEquals(0, container.getChildCount());
		assertTrue(main.adController.destroyed);
		idle(1);
		// The web view is destroyed within a second of looper time.
		assertTrue(shadowOf(ad).wasDestroyCalled());
	}

	/** The ad moment comes when the user closes the drawer */
	static void openAndCloseDrawer(MainActivity main) {
		main.drawerLayout.openDrawer(main.drawerView, false);
		main.drawerLayout.closeDrawer(main.drawerView, false);
		idle(0);
	}

	@Test
	public void adMomentOpensTheInterstitialForUsersWhoAreNotPro() {
		MainActivity main = connected();
		// A user without pro gets the interstitial activity on closing the drawer.
		openAndCloseDrawer(main);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(AppnextAdActivity.class.getName(), opened.getComponent().getClassName());
		Activity interstitial = Robolectric.buildActivity(AppnextAdActivity.class, opened).setup().get();
		idle(0);
		assertTrue(logged("AdMobStandIn", "interstitial"));
		// Back closes the interstitial.
		interstitial.onBackPressed();
		assertTrue(interstitial.isFinishing());

		StoreBilling.purchaseForTest(BillingManager.PRODUCT_ID);
		// The purchase counts from the next resume; after it the ad moment starts nothing.
		controller.pause().resume();
		idle(0);
		openAndCloseDrawer(main);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void consentButtonRunsTheFormAndHides() {
		MainActivity main = connected();
		View consent = main.findViewById(R.id.consent_button);
		main.drawerLayout.openDrawer(main.drawerView, false);
		tap(consent);
		Dialog progress = dialog();
		assertTrue(progress.isShowing());
		// One idle finishes the form: the progress dialog closes and the button hides.
		idle(0);
		assertFalse(progress.isShowing());
		assertEquals(View.GONE, consent.getVisibility());
	}

	@Test
	public void updateCheckIsReportedStartedThenFailed() {
		connected();
		// Under the test the update check is logged both as started and as failed.
		idle(0);
		assertTrue(logged("Analytics", "CHECK_APP_UPDATE_STARTED"));
		assertTrue(logged("Analytics", "CHECK_APP_UPDATE_FAILED"));
	}

	@Test
	public void pickedImageFillsTheCustomImageUntilCleared() throws Exception {
		// Bought before connecting, so image picking is enabled once connected.
		StoreBilling.purchaseForTest(BillingManager.PRODUCT_ID);
		MainActivity main = connected();
		waitFor(() -> main.pickImageButton.isEnabled());
		tap(main.pickImageButton);
		assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		File image = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(image);
				java.io.InputStream in = getClass().getResourceAsStream("/com/dalvavel/adsdk/nav_back.png")) {
			out.write(in.readAllBytes());
		}
		// The pick's result is handed in directly, carrying the temp file's URI.
		main.onActivityResult(102, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		waitFor(() -> main.customImage.getDrawable() != null);
		// Clear empties the image without any idling.
		tap(main.clearImageButton);
		assertNull(main.customImage.getDrawable());
	}
}
