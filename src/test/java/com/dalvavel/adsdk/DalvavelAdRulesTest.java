package com.dalvavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import adserver.AdServer;

import com.google.android.gms.ads.AdSize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DalvavelAdRulesTest {

	@Rule
	public AdServerRule ads = new AdServerRule();

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	DalvavelAd parsed(String json) {
		ads.ad("rules", json);
		return new DalvavelAd(activity, new DalvavelAdRequest("rules", SetAdSize.XX_LARGE, false, false, false, false));
	}

	@Test
	public void parseKeepsDefaultsForMissingKeysAndStopsAtAWrongType() {
		// An empty object still parses and keeps every default: interval 600, repeat 0, no hit or
		// click list, and no close button.
		DalvavelAd empty = parsed("{}");
		assertTrue(empty.isParseCompletedSuccessfully);
		assertEquals(DalvavelAd.DALVAVEL_AD_TYPE, empty.getAdType());
		assertEquals(600, empty.getInterval());
		assertEquals(0, empty.getRepeat());
		assertNull(empty.getHitsList());
		assertNull(empty.getClicksList());
		assertFalse(empty.isShowCloseButton());

		// A text 'show' marks the parse failed. 'delay' is kept and 'click' is still read, while
		// 'show' and 'repeat' stay 0.
		DalvavelAd wrong = parsed("{'delay':3,'show':'soon','repeat':2,'click':['a','b']}");
		assertFalse(wrong.isParseCompletedSuccessfully);
		assertEquals(3, wrong.getDelay());
		assertEquals(0, wrong.getShow());
		assertEquals(0, wrong.getRepeat());
		assertEquals(2, wrong.getClicksList().size());

		// show_close_button 1 turns the button on; 2 leaves it off.
		assertTrue(parsed("{'show_close_button':1}").isShowCloseButton());
		assertFalse(parsed("{'show_close_button':2}").isShowCloseButton());

		// An empty body counts as empty JSON and as a failed parse.
		ads.server.putAd("rules", "");
		DalvavelAd nothing = new DalvavelAd(activity, new DalvavelAdRequest("rules", SetAdSize.XX_LARGE, false, false, false, false));
		assertTrue(nothing.isJsonEqualsNullOrEmpty);
		assertFalse(nothing.isParseCompletedSuccessfully);
	}

	@Test
	public void adMobSizeFollowsTheRequestedSize() {
		assertEquals(AdSize.LEADERBOARD, SetAdSize.TOWER_LARGE.getAdmobSize());
		assertEquals(AdSize.FULL_BANNER, SetAdSize.TOWER.getAdmobSize());
		assertEquals(AdSize.BANNER, SetAdSize.XX_LARGE.getAdmobSize());
		assertEquals(AdSize.LARGE_BANNER, new SetAdSize(320, 100).getAdmobSize());
		assertEquals(AdSize.MEDIUM_RECTANGLE, new SetAdSize(300, 250).getAdmobSize());
		assertEquals(AdSize.SMART_BANNER, SetAdSize.SMALL.getAdmobSize());
		// XX_LARGE stays BANNER at xhdpi as well.
		RuntimeEnvironment.setQualifiers("xhdpi");
		assertEquals(AdSize.BANNER, SetAdSize.XX_LARGE.getAdmobSize());
	}

	@Test
	public void adRequestCarriesTheSizeDeviceAndHeaders() {
		ads.ad("req", "{'type':1}");
		String answer = AdDownloaderManager.fetchAdJson(activity, "req", new SetAdSize(300, 75), false, false, false);
		assertEquals("{\"type\":1}", answer);
		AdServer.Request request = ads.server.requests("/vm/json/").get(0);
		// The whole URL is pinned. phone and carrier_name read null while no phone-state
		// permission is granted, and spaces in the model are sent as %20.
		assertEquals("http://mob.dalvavel.pl/vm/json/req.json?sizex=300&sizey=75&platform=android&version=" + android.os.Build.VERSION.RELEASE
				+ "&phone=null&carrier_name=null&vendor=" + android.os.Build.MODEL.replace(" ", "%20") + "&sdk_version=2.0.1"
				+ "&screen_width=" + Tools.getScreenWidth(activity) + "&screen_height=" + Tools.getScreenHeight(activity), request.uri);
		// The header repeats the requested size as width x height, so 300 by 75 gives fs=300x75.
		assertEquals("fs=300x75", request.header("X-MMP-Params"));
		assertEquals("no-cache", request.header("Cache-Control"));
		assertEquals("gzip", request.header("Accept-Encoding"));
		assertNull(request.header("Cookie"));

		// With both permissions granted, a CDMA cell location and the second flag set, the fetch
		// must still return the same body.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new CdmaCellLocation());
		assertEquals("{\"type\":1}", AdDownloaderManager.fetchAdJson(activity, "req", new SetAdSize(300, 75), false, true, false));
	}

	@Test
	public void onlyPngAndJpegBecomeBitmaps() throws Exception {
		// The content type decides, not the path: HTML under a .png path gives null, and so does a
		// null URL.
		assertNotNull(AdDownloaderManager.downloadBitmap(ads.image("/ok.png"), false));
		ads.server.put("/page.png", "text/html", "<html></html>".getBytes());
		assertNull(AdDownloaderManager.downloadBitmap(ads.server.url("/page.png"), false));
		assertNull(AdDownloaderManager.downloadBitmap(null, false));
	}
}
