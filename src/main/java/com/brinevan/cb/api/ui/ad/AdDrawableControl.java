package com.brinevan.cb.api.ui.ad;

/** An ad view whose drawing can be switched off */
public interface AdDrawableControl {
	/**
	 * false stops the view from drawing; true lets it draw again.
	 */
	public void setDrawable(boolean drawable);
}
