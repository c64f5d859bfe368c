package channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.brinevan.cb.api.R;

import core.App;

/**
 * One notification channel for each notification type: 1 the ongoing radio, 2 invitations, 3
 * messages while the app is away.
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    /** Creates the channel of the type when it is missing and returns its id */
    public static String getChannelId(int type) {
        // Type 2 gives "cb_2".
        String id = "cb_" + type;
        // Channels exist only from API 26; below it the id is returned without one.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // An existing channel is kept as it is, so a changed name or importance does not reach
            // it here.
            if (manager.getNotificationChannel(id) == null) {
                // Names are indexed from type 1: type n takes entry n-1.
                String[] names = App.instance.getResources().getStringArray(R.array.notification_channels);
                // The ongoing radio makes no sound; invitations and messages pop up.
                int importance = type == 1 ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;
                manager.createNotificationChannel(new NotificationChannel(id, names[type - 1], importance));
            }
        }
        return id;
    }
}
