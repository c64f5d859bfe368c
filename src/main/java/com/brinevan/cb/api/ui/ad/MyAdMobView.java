package com.brinevan.cb.api.ui.ad;

import android.app.Activity;
import android.graphics.Canvas;

import com.google.android.gms.ads.AdView;
import core.App;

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
				App.mainHandler.post(showRunnable);
			}
			else {
				App.mainHandler.post(hideRunnable);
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
