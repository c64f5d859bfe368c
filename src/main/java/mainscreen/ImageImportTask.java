package mainscreen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.brinevan.cb.api.ui.activity.Main;

import java.io.InputStream;

/** Loads a picked image into the talk area's custom image */
public class ImageImportTask extends AsyncTask<Uri, Void, Bitmap> {
    private final Main activity;

    public ImageImportTask(Main activity) {
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        // Only the first URI is read. A missing or unreadable image, or one that fails to decode,
        // gives null.
        try (InputStream in = activity.getContentResolver().openInputStream(uris[0])) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The custom image view may be gone by the time decoding ends. In that case nothing is
        // shown.
        if (bitmap != null && activity.customImage != null) {
            activity.customImage.setImageBitmap(bitmap);
        }
    }
}
