package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import core.Utils;

public final class UiUtils {

    private UiUtils() {
    }

    /** Centres a toast's text */
    public static void styleToastText(TextView textView) {
        textView.setGravity(Gravity.CENTER);
    }

    /** Opens the URL in the app that views it, if there is one */
    public static void openUrl(Context context, String url) {
        // When createViewIntent gives null, nothing starts and no message is shown.
        Intent intent = Utils.createViewIntent(context, Uri.parse(url));
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void removeViews(ViewGroup group) {
        // A null group is allowed and does nothing.
        if (group != null) {
            group.removeAllViews();
        }
    }
}
