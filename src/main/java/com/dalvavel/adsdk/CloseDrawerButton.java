package com.dalvavel.adsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class CloseDrawerButton extends Button {
	
	MultiDirectionSlidingDrawer mDrawer;
	
	public CloseDrawerButton(Context context) {
		super(context);
	}
	
	public CloseDrawerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CloseDrawerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MultiDirectionSlidingDrawer getmDrawer() {
		return mDrawer;
	}
	
	public void setmDrawer(MultiDirectionSlidingDrawer mDrawer) {
		this.mDrawer = mDrawer;
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseDrawerButton.this.mDrawer.animateClose();
			}
		});
	}
	
}
