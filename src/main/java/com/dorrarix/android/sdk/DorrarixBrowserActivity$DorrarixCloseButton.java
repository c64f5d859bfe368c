package com.dorrarix.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Close button whose corner position and rotation can follow device orientation; a custom Base64
 * image replaces the default blank-plus-icon pair.
 */
class DorrarixBrowserActivity$DorrarixCloseButton extends RelativeLayout
{
	ImageView backgroundImage = null;
	ImageView iconImage = null;
	Bitmap customImage = null;
	boolean scaledCustomImage = false;
	boolean autoHandleOrientation = false;
	boolean autoPortrait = false;
	boolean autoPortraitUpsideDown = false;
	boolean autoLandscapeLeft = false;
	boolean autoLandscapeRight = false;
	int orientationOffset = 0;
	String currentOrientation = "";
	static final int DEFAULT_BACKGROUND_WIDTH = 30;
	static final int DEFAULT_MARGIN = 6;
	static final int MINIMAL_HEIGHT = 25;
	static final int MINIMAL_WIDTH = 25;
	final DorrarixBrowserActivity outer;

	public DorrarixBrowserActivity$DorrarixCloseButton(DorrarixBrowserActivity axonixbrowseractivity, Context context, String s)
	{
		super(context);
		outer = axonixbrowseractivity;
		if(s != null)
			currentOrientation = s;
		// Offset maps sensor degrees into the frame of the orientation the button was created in;
		// unknown or null names keep offset 0, treated as "Portrait".
		if(currentOrientation.equals("PortraitUpsideDown"))
			orientationOffset = 180;
		else
		if(currentOrientation.equals("LandscapeLeft"))
			orientationOffset = 90;
		else
		if(currentOrientation.equals("LandscapeRight"))
			orientationOffset = 270;
		backgroundImage = new ImageView(outer);
		android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(axonixbrowseractivity.dp(30), axonixbrowseractivity.dp(30));
		layoutparams.setMargins(axonixbrowseractivity.dp(6), axonixbrowseractivity.dp(6), 0, 0);
		backgroundImage.setLayoutParams(layoutparams);
		if(DorrarixAssets.closeBlankImage() != null)
			backgroundImage.setImageBitmap(DorrarixAssets.closeBlankImage());
		addView(backgroundImage);
		iconImage = new ImageView(outer);
		android.widget.RelativeLayout.LayoutParams layoutparams1 = new android.widget.RelativeLayout.LayoutParams(axonixbrowseractivity.dp(10), axonixbrowseractivity.dp(10));
		layoutparams1.setMargins(axonixbrowseractivity.dp(16), axonixbrowseractivity.dp(14), 0, 0);
		iconImage.setLayoutParams(layoutparams1);
		if(DorrarixAssets.closeIconImage() != null)
		{
			iconImage.setImageBitmap(DorrarixAssets.closeIconImage());
			addView(iconImage);
		} else
		{
			iconImage = null;
		}
	}

	public void setAutoHandleOrientation(String s)
	{
		// Input is a comma list matched case- and space-insensitively, e.g. "Portrait,
		// LandscapeLeft" enables two corners; unknown entries are ignored.
		String parts[] = s.toLowerCase().split(",");
		for(int i = 0; i < parts.length; i++)
		{
			parts[i] = parts[i].replaceAll(" ", "");
			if(parts[i].equals("Portrait".toLowerCase()))
				autoPortrait = true;
			else
			if(parts[i].equals("PortraitUpsideDown".toLowerCase()))
				autoPortraitUpsideDown = true;
			else
			if(parts[i].equals("LandscapeLeft".toLowerCase()))
				autoLandscapeLeft = true;
			else
			if(parts[i].equals("LandscapeRight".toLowerCase()))
				autoLandscapeRight = true;
		}

		if(autoPortrait || autoPortraitUpsideDown || autoLandscapeLeft || autoLandscapeRight)
			autoHandleOrientation = true;
	}

	public void setOrientation(int i)
	{
		// -1 is skipped since it carries no angle.
		if(autoHandleOrientation && i != -1)
		{
			// Example: 300 degrees with offset 90 gives 30, which falls in the Portrait band
			// (above 315 or up to 45).
			i = (i + orientationOffset) % 360;
			String s = "";
			if(i > 45 && i <= 135)
				s = "LandscapeRight";
			else
			if(i > 135 && i <= 225)
				s = "PortraitUpsideDown";
			else
			if(i > 225 && i <= 315)
				s = "LandscapeLeft";
			else
				s = "Portrait";
			if(!s.equals(currentOrientation))
			{
				int angle = 0;
				android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height);
				// An orientation not enabled gets no alignment rules, leaving the button at the
				// parent's top-left with no rotation.
				if(s.equals("Portrait") && autoPortrait)
				{
					layoutparams.addRule(9);
					layoutparams.addRule(10);
				} else
				if(s.equals("PortraitUpsideDown") && autoPortraitUpsideDown)
				{
					angle = 180;
					layoutparams.addRule(11);
					layoutparams.addRule(12);
				} else
				if(s.equals("LandscapeLeft") && autoLandscapeLeft)
				{
					angle = 90;
					layoutparams.addRule(11);
					layoutparams.addRule(10);
				} else
				if(s.equals("LandscapeRight") && autoLandscapeRight)
				{
					angle = -90;
					layoutparams.addRule(9);
					layoutparams.addRule(12);
				}
				setLayoutParams(layoutparams);
				if(customImage != null)
					rotateCustomImage(angle, 6);
				// Recorded even when not enabled, so repeated readings in the same band do
				// nothing.
				currentOrientation = s;
			}
		}
	}

	public boolean setPosition(int x, int y, int rotation)
	{
		boolean flag = false;
		try
		{
			// Explicit positioning is refused while orientation is handled automatically.
			if(autoHandleOrientation)
			{
				return false;
			}
			rotation %= 360;
			int width;
			int height;
			if(customImage != null)
			{
				int size[] = getCustomImageSize(customImage);
				width = size[0];
				height = size[1];
			} else
			{
				width = height = outer.dp(36);
			}
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Clamps the right and bottom edges on screen; negative x or y is not corrected.
			if(x + width > displaymetrics.widthPixels)
				x = displaymetrics.widthPixels - width;
			if(y + height > displaymetrics.heightPixels)
				y = displaymetrics.heightPixels - height;
			android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams)getLayoutParams();
			layoutparams.leftMargin = x;
			layoutparams.topMargin = y;
			setLayoutParams(layoutparams);
			if(customImage != null)
				rotateCustomImage(rotation, 0);
			flag = true;
		}
		catch(Exception exception)
		{
			return flag;
		}
		return flag;
	}

	void rotateCustomImage(int angle, int margin)
	{
		int width = customImage.getWidth();
		int height = customImage.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap bitmap = Bitmap.createBitmap(customImage, 0, 0, width, height, matrix, true);
		int size[] = getCustomImageSize(bitmap);
		setCustomImageLayoutParams(size[0], size[1], margin);
		backgroundImage.setImageBitmap(bitmap);
	}

	int[] getCustomImageSize(Bitmap bitmap)
	{
		int size[] = {
			0, 0
		};
		if(scaledCustomImage)
		{
			// Scaled images treat pixel sizes as dp, so a 20x20 bitmap becomes dp(20) on screen.
			size[0] = outer.dp(bitmap.getWidth());
			size[1] = outer.dp(bitmap.getHeight());
		} else
		{
			size[0] = bitmap.getWidth();
			size[1] = bitmap.getHeight();
		}
		return size;
	}

	public void setBackgroundImage(String s)
	{
		try
		{
			byte bytes[] = Base64.decode(s);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			scaledCustomImage = false;
			int height = bitmap.getHeight();
			int width = bitmap.getWidth();
			// An image under 25dp on either side is retried as dp-scaled; if still too small it is
			// ignored and the current image kept.
			if(height < outer.dp(25) || width < outer.dp(25))
			{
				height = outer.dp(height);
				width = outer.dp(width);
				if(height >= outer.dp(25) && width >= outer.dp(25))
					scaledCustomImage = true;
				else
					return;
			}
			setCustomImageLayoutParams(width, height, 6);
			backgroundImage.setImageBitmap(bitmap);
			stopRotating();
			// Icon is dropped for good once a custom image is set, so rotation cannot restart.
			removeView(iconImage);
			iconImage = null;
			customImage = bitmap;
		}
		catch(Exception exception)
		{
			customImage = null;
			scaledCustomImage = false;
		}
	}

	void setCustomImageLayoutParams(int width, int height, int margin)
	{
		// -1 selects the default 6dp margin; the container grows by twice the margin around the
		// image.
		if(margin == -1)
			margin = 6;
		android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams)getLayoutParams();
		layoutparams.width = outer.dp(margin * 2) + width;
		layoutparams.height = outer.dp(margin * 2) + height;
		setLayoutParams(layoutparams);
		android.widget.RelativeLayout.LayoutParams layoutparams1 = (android.widget.RelativeLayout.LayoutParams)backgroundImage.getLayoutParams();
		layoutparams1.width = width;
		layoutparams1.height = height;
		layoutparams1.leftMargin = outer.dp(margin);
		layoutparams1.topMargin = outer.dp(margin);
	}

	public void startRotating()
	{
		if(iconImage != null && customImage == null)
		{
			// Pivot at 5dp centers the spin on the 10dp icon; one turn every 700 ms, repeating
			// forever.
			RotateAnimation rotateanimation = new RotateAnimation(0.0F, 360F, outer.dp(5), outer.dp(5));
			rotateanimation.setInterpolator(new LinearInterpolator());
			rotateanimation.setRepeatCount(-1);
			rotateanimation.setDuration(700L);
			iconImage.startAnimation(rotateanimation);
		}
	}

	public void stopRotating()
	{
		// Clearing the animation stops the spin started above.
		if(iconImage != null && customImage == null)
			iconImage.setAnimation(null);
	}
}
