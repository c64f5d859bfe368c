package com.dorrarix.android.sdk;

import static com.dalvavel.adsdk.AdServerRule.seconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvavel.adsdk.PageLoadingWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingWebView.class)
public class DorrarixWebViewTest {

	final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Every action the ad view listener gets, in order.
	 */
	final List<String> actions = new ArrayList<String>();

	/** An inline ad whose page has loaded */
	DorrarixCreative creative() {
		DorrarixAdView adView = new DorrarixAdView(host, "300x50");
		adView.addDorrarixAdViewListener((view, action) -> actions.add(action));
		// Attached to the host's window so the web view is shown, which tap() requires.
		host.setContentView(adView);
		adView.loadAd("<p>ad</p>", "http://click.example/ad");
		DorrarixCreative creative = ((DorrarixWebView) adView.getChildAt(0)).parentCreative;
		// The web view stays INVISIBLE until seconds(0); the tests find it VISIBLE and loaded
		// afterwards.
		assertEquals(View.INVISIBLE, creative.webview.getVisibility());
		seconds(0);
		return creative;
	}

	Intent route(DorrarixWebView web, String url) {
		// The client must take over every url given here. The result is the activity it started,
		// or null.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return shadowOf(host).getNextStartedActivity();
	}

	@Test
	public void adLinksAreHeldUntilDisplayedThenRouted() {
		DorrarixCreative creative = creative();
		DorrarixWebView web = creative.webview;
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(web.loaded);

		// Before the first draw, a link starts nothing.
		assertNull(route(web, "tel:555"));
		// The first draw counts as display and calls adDidDisplay() in the page.
		web.onDraw(new Canvas());
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("adDidDisplay()"));
		// Display alone still starts nothing; links open only after the user has tapped the ad.
		assertNull(route(web, "tel:555"));

		// The first tap opens the click url given to loadAd, and a second tap opens nothing.
		tap(web);
		assertEquals("http://click.example/ad", shadowOf(host).getNextStartedActivity().getDataString());
		tap(web);
		assertNull(shadowOf(host).getNextStartedActivity());

		assertEquals("tel:555", route(web, "tel:555").getDataString());
		// type holds the text "null", not a null reference.
		assertEquals("null", creative.action.type);
		assertEquals("mailto:a@b.example", route(web, "mailto:a@b.example").getDataString());
		// The sms query moves into the sms_body extra and is cut from the data: "sms:555?body=hi"
		// gives "sms:555" with body "hi".
		Intent sms = route(web, "sms:555?body=hi");
		assertEquals("sms:555", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertEquals("market://details?id=x", route(web, "market://details?id=x").getDataString());

		assertEquals("http://site.example/p", route(web, "http://site.example/p").getDataString());
		// With shouldOpenInNewWindow=no, nothing starts and the url loads in the web view itself.
		assertNull(route(web, "http://site.example/p?shouldOpenInNewWindow=no"));
		assertEquals("http://site.example/p?shouldOpenInNewWindow=no", shadowOf(web).getLastLoadedUrl());

		// This scheme starts no activity. Its decoded rest goes to the listener, even when it sits
		// percent-encoded in another url's query: "mobclix%3A%2F%2Fdo%3Fa%3D1" gives "do?a=1".
		assertNull(route(web, "mobclix://open%20menu"));
		assertNull(route(web, "http://t.example/?u=mobclix%3A%2F%2Fdo%3Fa%3D1"));
		assertEquals(List.of("open menu", "do?a=1"), actions);
	}

	@Test
	public void expandedAdsKeepLinksInsideUnlessAskedToOpenThem() {
		DorrarixBrowserActivity activity = Robolectric.buildActivity(DorrarixBrowserActivity.class, new Intent()
				.setClassName(host.getPackageName(), DorrarixBrowserActivity.class.getName())
				.putExtra(host.getPackageName() + ".type", "expander").putExtra(host.getPackageName() + ".data", "{\"html\":\"<p/>\"}")).setup().get();
		seconds(0);
		DorrarixBrowserActivity.DorrarixFullScreen expander = (DorrarixBrowserActivity.DorrarixFullScreen) activity.view;
		DorrarixWebView web = expander.webview;
		// Drawn first, so the expanded ad counts as displayed before its links are tried.
		web.onDraw(new Canvas());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Inside an expanded ad, a plain http link loads in the same web view and leaves
		// wasAdActivity false.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://site.example/in"));
		assertEquals("http://site.example/in", shadowOf(web).getLastLoadedUrl());
		assertFalse(expander.wasAdActivity);
		// shouldOpenInNewWindow=YES, in capitals, opens the link in an activity and sets
		// wasAdActivity.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://site.example/out?shouldOpenInNewWindow=YES"));
		assertEquals("http://site.example/out?shouldOpenInNewWindow=YES", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(expander.wasAdActivity);
		// about:blank is left to the web view itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
	}

	@Test
	public void javascriptDialogsShowOnlyOnceDisplayedAndAnswerThePage() {
		DorrarixWebView web = creative().webview;
		// The chrome client is read back from the web view, so it must be set first.
		web.setDorrarixWebChromeClient();
		DorrarixWebChromeClient chrome = (DorrarixWebChromeClient) shadowOf(web).getWebChromeClient();
		List<String> answers = new ArrayList<String>();
		JsResult.ResultReceiver receiver = result -> answers.add(result.getResult() ? "confirmed" : "cancelled");

		// Before display, an alert is handled (true) but no dialog shows.
		assertTrue(chrome.onJsAlert(web, null, "early", new JsResult(receiver)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		web.onDraw(new Canvas());
		chrome.onJsAlert(web, null, "hello", new JsResult(receiver));
		button(DialogInterface.BUTTON_POSITIVE);
		JsResult confirm = new JsResult(receiver);
		chrome.onJsConfirm(web, null, "sure?", confirm);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
		chrome.onJsBeforeUnload(web, null, "leave?", new JsResult(receiver));
		// The beforeunload dialog's positive button reads "Leave this Page".
		assertEquals("Leave this Page", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		JsPromptResult prompt = new JsPromptResult(receiver);
		chrome.onJsPrompt(web, null, "name?", "Ann", prompt);
		// The prompt's default value fills the field, and confirming returns the field's text.
		assertEquals("Ann", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ann", prompt.getStringResult());
		// The hello alert, the leave dialog and the prompt each confirm; the early alert and the
		// declined confirm add no entry.
		assertEquals(List.of("confirmed", "confirmed", "confirmed"), answers);

		LinearLayout loading = (LinearLayout) chrome.getVideoLoadingProgressView();
		assertEquals("Loading Video", ((TextView) loading.getChildAt(0)).getText().toString());
	}

	static void button(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails here if the dialog is not showing, rather than at the tap.
		assertTrue(dialog.isShowing());
		tap(dialog.getButton(which));
		seconds(0);
	}

	DorrarixBrowserActivity.DorrarixCloseButton closeButton(String orientation) {
		DorrarixBrowserActivity activity = Robolectric.buildActivity(DorrarixBrowserActivity.class, new Intent()
				.setClassName(host.getPackageName(), DorrarixBrowserActivity.class.getName())
				.putExtra(host.getPackageName() + ".type", "browser")).setup().get();
		DorrarixBrowserActivity.DorrarixCloseButton button = new DorrarixBrowserActivity.DorrarixCloseButton(activity, activity, orientation);
		// The size is 42dp; the position checks below read these RelativeLayout params.
		button.setLayoutParams(new RelativeLayout.LayoutParams(activity.dp(42), activity.dp(42)));
		((RelativeLayout) activity.view).addView(button);
		return button;
	}

	static int[] rules(View view) {
		// Valid only for views laid out in a RelativeLayout. The indices are RelativeLayout's rule
		// constants, holding TRUE where a rule is set and 0 where not.
		return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
	}

	@Test
	public void closeButtonTakesImagePositionAndSpins() {
		DorrarixBrowserActivity.DorrarixCloseButton button = closeButton(null);
		button.startRotating();
		assertNotNull(button.iconImage.getAnimation());
		button.stopRotating();
		assertNull(button.iconImage.getAnimation());

		// true means the position was applied, giving a left margin of 10 and a top margin of 20.
		assertTrue(button.setPosition(10, 20, 0));
		assertEquals(10, ((RelativeLayout.LayoutParams) button.getLayoutParams()).leftMargin);
		assertEquals(20, ((RelativeLayout.LayoutParams) button.getLayoutParams()).topMargin);
		// An x past the screen is clamped, so the left margin becomes the screen width minus 36dp.
		button.setPosition(100000, 20, 0);
		int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
		assertEquals(screenWidth - button.outer.dp(36), ((RelativeLayout.LayoutParams) button.getLayoutParams()).leftMargin);

		// A 10px image is refused and customImage stays null. A 48px one is kept, drops the icon
		// and widens the button to 48 plus 12dp.
		button.setBackgroundImage(android.util.Base64.encodeToString(PngBytes.square(10), 0));
		assertNull(button.customImage);
		button.setBackgroundImage(android.util.Base64.encodeToString(PngBytes.square(48), 0));
		assertNotNull(button.customImage);
		assertNull(button.iconImage);
		assertEquals(48 + button.outer.dp(12), button.getLayoutParams().width);

		button.setAutoHandleOrientation("Portrait , landscaperight");
		// Once orientation is handled automatically, setPosition returns false.
		assertFalse(button.setPosition(0, 0, 0));
	}

	@Test
	public void closeButtonCornersFollowTheOrientationBands() {
		DorrarixBrowserActivity.DorrarixCloseButton button = closeButton(null);
		button.setAutoHandleOrientation("Portrait, PortraitUpsideDown, LandscapeLeft, LandscapeRight");
		// 90 degrees gives LandscapeRight with the button bottom-left; 180 gives
		// PortraitUpsideDown with it bottom-right.
		button.setOrientation(90);
		assertEquals("LandscapeRight", button.currentOrientation);
		assertEquals(RelativeLayout.TRUE, rules(button)[RelativeLayout.ALIGN_PARENT_LEFT]);
		assertEquals(RelativeLayout.TRUE, rules(button)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		button.setOrientation(180);
		assertEquals("PortraitUpsideDown", button.currentOrientation);
		assertEquals(RelativeLayout.TRUE, rules(button)[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, rules(button)[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// -1 keeps the last orientation, and 316 falls in the Portrait band at the top.
		button.setOrientation(-1);
		assertEquals("PortraitUpsideDown", button.currentOrientation);
		button.setOrientation(316);
		assertEquals("Portrait", button.currentOrientation);
		assertEquals(RelativeLayout.TRUE, rules(button)[RelativeLayout.ALIGN_PARENT_TOP]);

		DorrarixBrowserActivity.DorrarixCloseButton turned = closeButton("LandscapeLeft");
		// Made for LandscapeLeft and allowed only Portrait, 300 gives Portrait and 100 gives
		// PortraitUpsideDown, with no right rule set.
		turned.setAutoHandleOrientation("Portrait");
		turned.setOrientation(300);
		assertEquals("Portrait", turned.currentOrientation);
		turned.setOrientation(100);
		assertEquals("PortraitUpsideDown", turned.currentOrientation);
		assertEquals(0, rules(turned)[RelativeLayout.ALIGN_PARENT_RIGHT]);
	}
}
