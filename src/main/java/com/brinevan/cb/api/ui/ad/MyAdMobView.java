package com.brinevan.cb.api.ui.ad;

import android.app.Activity;
import android.graphics.Canvas;

import com.google.android.gms.ads.AdView;
import com.brinevan.cb.api.CBApplication;

public class MyAdMobView extends AdView implements AdDrawableControl {
	public MyAdMobView(Activity activity) {
		super(activity);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (drawable) {
			super.onDraw(canvas);
		}
	}
	
	@Override
	public void setDrawable(boolean drawable) {
		if (this.drawable != drawable) {
			if (drawable) {
				CBApplication.mainHandler.post(showRunnable);
			}
			else {
				CBApplication.mainHandler.post(hideRunnable);
			}
		}
		this.drawable = drawable;
		if (drawable) {
			invalidate();
		}
	}
	
	private boolean drawable = true;
	private final Runnable hideRunnable = new HideAdRunnable(this);
	private final Runnable showRunnable = new ShowAdRunnable(this);
}
