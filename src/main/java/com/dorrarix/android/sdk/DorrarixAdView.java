package com.dorrarix.android.sdk;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An inline ad of one size; its creative's web view shows inside it.
 */
public class DorrarixAdView extends FrameLayout {
	// When an ad of each size last played on its own, in ms
	static Map<String, Long> lastAutoplayTime = new HashMap<String, Long>();

	/**
	 * Kept in the order added; the same listener may be added twice.
	 */
	List<DorrarixAdViewListener> listeners = new ArrayList<DorrarixAdViewListener>();
	private final String size;
	// Whether the ad may play video or navigate before it is touched
	boolean allowAutoplay = false;
	// A URL that replaces the cached ad, if any
	String overrideAdUrl = null;

	public DorrarixAdView(Context context, String size) {
		super(context);
		this.size = size;
	}

	public void addDorrarixAdViewListener(DorrarixAdViewListener listener) {
		listeners.add(listener);
	}

	/** Places the ad: its page loads in a web view inside this view, shown once it has loaded */
	public void loadAd(String html, String clickUrl) {
		// The creative adds its web view to this view itself; each call adds another.
		new DorrarixCreative(this, html, clickUrl);
	}

	String getSize() {
		return size;
	}

	boolean allowAutoplay() {
		return allowAutoplay;
	}

	String getOverrideAdUrlForAdView() {
		return overrideAdUrl;
	}
}
