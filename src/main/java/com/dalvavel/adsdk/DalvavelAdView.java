/*
 * Draws a single ad banner bitmap as a custom View, picked for the current screen orientation. The
 * constructor gets the banner bitmap, and for ad type 1 a prelanding bitmap too, through
 * AdDownloaderManager.downloadBitmap before it returns. onMeasure then sizes the view to the
 * banner, and onDraw paints it at the top-left corner. In landscape the context must be an
 * Activity, since that branch casts it to post a redraw.
 */
package com.dalvavel.adsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

@SuppressLint("ViewConstructor") //to avoid lint error in sdk
public class DalvavelAdView extends View 
{
	/**
	 * Banner image read by onMeasure and onDraw. It is null until downloadBitmaps sets it, and
	 * stays null if the download returns nothing.
	 */
	private Bitmap bitmap;
	/** Indicates if this view will run in debug mode and log errors and messages */
	private boolean debugMode;
	private Context context;

	/**
	 * Held only for getPreloadingBitmap callers; onDraw never paints it.
	 */
	private Bitmap preloadingBitmap;

	public DalvavelAdView(Context context, String portraitUrl, String landscapeUrl, String prelandingLandscapeUrl, String prelandingPortraitUrl, int adType, boolean debugMode) 
	{
		super(context);

		this.debugMode = debugMode;

		this.context = context;

		this.downloadBitmaps(portraitUrl, landscapeUrl, debugMode);
		
		// Prelanding bitmaps are loaded only when adType is 1, which is DALVAVEL_AD_TYPE.
		if(adType == 1)
			this.downloadPrelandingBitmaps(prelandingPortraitUrl, prelandingLandscapeUrl, debugMode);
	}

	/** Downloads the banner bitmap */
	private void downloadBitmaps(String portraitUrl, String landscapeUrl,boolean debugMode)
	{
		if(debugMode)
		{
			String message = "Bitmap download from urls: \n portrait: " + portraitUrl +" \n landscape: " + landscapeUrl;
		}

		// Landscape picks the landscape URL; portrait and any other value, such as undefined, fall
		// back to the portrait URL.
		int orientationActivity = this.getResources().getConfiguration().orientation;

		if(orientationActivity == Configuration.ORIENTATION_LANDSCAPE) 
		{
			// Only this branch posts invalidate on the UI thread, so a landscape view is asked to
			// redraw once its bitmap is set.
			bitmap = AdDownloaderManager.downloadBitmap(landscapeUrl, debugMode);
			((Activity)context).runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					invalidate();
				}
			});

		} 
		else if (orientationActivity == Configuration.ORIENTATION_PORTRAIT) 
		{
			bitmap = AdDownloaderManager.downloadBitmap(portraitUrl, debugMode);            
		} 
		else 
		{
			bitmap = AdDownloaderManager.downloadBitmap(portraitUrl, debugMode);            
		}        
	}

	private void downloadPrelandingBitmaps(String prelandingPortraitUrl,String prelandingLandscapeUrl, boolean debugMode) 
	{
		int orientationActivity = this.getResources().getConfiguration().orientation;

		if(orientationActivity == Configuration.ORIENTATION_LANDSCAPE) 
		{
			this.setPreloadingBitmap(AdDownloaderManager.downloadBitmap(prelandingLandscapeUrl, debugMode));
		} 
		else if (orientationActivity == Configuration.ORIENTATION_PORTRAIT) 
		{
			this.setPreloadingBitmap(AdDownloaderManager.downloadBitmap(prelandingPortraitUrl, debugMode));
		} 
		else 
		{
			this.setPreloadingBitmap(AdDownloaderManager.downloadBitmap(prelandingPortraitUrl, debugMode));
		} 
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		if(bitmap != null)
		{
			this.drawBitmap(canvas);
		}
	}

	/** Draws the ad bitmap on canvas */
	private void drawBitmap(Canvas canvas)
	{
		Paint paint = new Paint();

		if(bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, paint);
	}

	/** Mesasures and sets the banner bitmap size */
	private void measureBitmap(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (bitmap != null)
		{
			// resolveSize keeps the bitmap's natural size unless the parent's spec fixes or caps
			// it, e.g. a 320x50 bitmap under an AT_MOST 300 width measures 300x50.
			setMeasuredDimension(resolveSize(bitmap.getWidth(), widthMeasureSpec),
					resolveSize(bitmap.getHeight(), heightMeasureSpec));

			if(debugMode)
			{
				String message = "Measured width: " + bitmap.getWidth() + " height:" + bitmap.getHeight();
			}
		}
		else 
		{
			// With no bitmap the view asks for 1x1, so it takes almost no space but still gets
			// laid out.
			setMeasuredDimension(resolveSize(1, widthMeasureSpec),resolveSize(1, heightMeasureSpec));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size set by this super call is replaced at once by the setMeasuredDimension call in
		// measureBitmap.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measureBitmap(widthMeasureSpec, heightMeasureSpec);
	}

	public Bitmap getPreloadingBitmap() {
		return preloadingBitmap;
	}

	public void setPreloadingBitmap(Bitmap preloadingBitmap) {
		this.preloadingBitmap = preloadingBitmap;
	}
}
