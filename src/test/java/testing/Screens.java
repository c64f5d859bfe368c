package testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/** Saves what a screen shows, as the launcher and the examples do, and taps its controls as a user does. */
public final class Screens {

	private Screens() {
	}

	/** Lays the activity's window out at width x height, draws it and saves it as a PNG */
	public static void save(Activity activity, int width, int height, String path) throws IOException {
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force width x height whatever the device size. Layout must follow measure
		// and come before draw.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality 100 is ignored.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + path);
	}

	/** Taps the control, which a user can do only while it is shown and enabled */
	public static void tap(View control) {
		// isShown needs the view and all its ancestors visible and attached to a window, so a test
		// cannot tap what a user could not see.
		if (!control.isShown() || !control.isEnabled()) {
			throw new AssertionError("a user cannot tap " + control);
		}
		control.performClick();
	}
}
