package com.dalvavel.adsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A drawer that holds its content and slides it away when closed; {@link CloseDrawerButton}
 * closes it.
 */
public class MultiDirectionSlidingDrawer extends FrameLayout {

	/**
	 * Length of the close slide, in milliseconds.
	 */
	private static final int ANIMATION_DURATION = 300;

	public MultiDirectionSlidingDrawer(Context context) {
		super(context);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Slides the drawer down out of sight, then hides it */
	public void animateClose() {
		// Moving down by its own height puts it just out of its place.
		animate().translationY(getHeight()).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				setVisibility(GONE);
				// Reset after hiding, so it shows in place when made visible again.
				setTranslationY(0);
			}
		});
	}
}
