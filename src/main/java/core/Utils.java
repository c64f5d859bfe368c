package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import strings.StringDecoder;

public final class Utils {

    public static final String TAG = "CB";
    public static final String SUPPORT_EMAIL = StringDecoder.decode("");

    private Utils() {
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** An intent that views the URI, or null when no app can */
    public static Intent createViewIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity is null when no installed app handles ACTION_VIEW for this URI, and
        // starting such an intent would throw.
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }
}
