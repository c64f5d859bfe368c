package com.dalvavel.adsdk;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

public class SetAdSize {
	
	private int AD_HEIGHT;
	private int AD_WIDTH;
	
	public static final SetAdSize TOWER_LARGE = new SetAdSize(728, 90);
	public static final SetAdSize TOWER = new SetAdSize(468, 60);
	
	public static final SetAdSize XX_LARGE_HIGH = new SetAdSize(320, 75);
	public static final SetAdSize XX_LARGE = new SetAdSize(320, 50);
	public static final SetAdSize X_LARGE = new SetAdSize(300, 50);
	public static final SetAdSize X_LARGE_HIGH = new SetAdSize(300, 75);
	public static final SetAdSize LARGE = new SetAdSize(216, 36);
	public static final SetAdSize LARGE_HIGH = new SetAdSize(216, 54);
	public static final SetAdSize MEDIUM = new SetAdSize(168, 28);
	public static final SetAdSize MEDIUM_HIGH = new SetAdSize(168, 42);
	public static final SetAdSize SMALL = new SetAdSize(120, 20);
	public static final SetAdSize SMALL_HIGH = new SetAdSize(120, 30);
	public static final SetAdSize HANDLE = new SetAdSize(50, 50);
	
	public SetAdSize(int sizex, int sizey) {
		AD_HEIGHT = sizey;
		AD_WIDTH = sizex;
	}
	
	public int getAdHeight() {
		return AD_HEIGHT;
	}
	
	public int getAdWidth() {
		return AD_WIDTH;
	}
	
	public AdSize getAdmobSize() {
		AdSize adsize = AdSize.SMART_BANNER;
		// The sizes are already in dp, as AdMob's are
		float uaadwidth = AD_WIDTH;
		float uaadheight = AD_HEIGHT;
		String widMsg = "Requesting ad width " + uaadwidth;
		if (uaadwidth >= 728) {
			String admobLeaderMsg = "Requesting admob ad width IAB_LEADERBOARD "
					+ AdSize.LEADERBOARD.getWidth();
			adsize = AdSize.LEADERBOARD;
		}
		else if (uaadwidth >= 468) {
			String admobBannerMsg = "Requesting admob width IAB_BANNER "
					+ AdSize.FULL_BANNER.getWidth();
			adsize = AdSize.FULL_BANNER;
		}
		else if (uaadwidth == 320 & uaadheight == 50) {
			String admobSmallestMsg = "Requesting admob width BANNER "
					+ AdSize.BANNER.getWidth();
			adsize = AdSize.BANNER;
		}
		else if (uaadwidth == 320 & uaadheight == 100) {
			String admobSmallestMsg = "Requesting admob width BANNER "
					+ AdSize.LARGE_BANNER.getWidth();
			adsize = AdSize.LARGE_BANNER;
		}
		else if (uaadwidth == 300 & uaadheight == 250) {
			String hellowad = "Requesting admob width BANNER "
					+ AdSize.MEDIUM_RECTANGLE.getWidth();
			adsize = AdSize.MEDIUM_RECTANGLE;
		}
		else {
			String autoMsg = "Requesting ad width SMART_BANNER "
					+ AdSize.SMART_BANNER.getWidth();
		}
		return adsize;
	}
	
	public static float convertPixelsToDp(float px) {
		Resources resources = Resources.getSystem();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / metrics.density;
		return dp;
	}
	
}
