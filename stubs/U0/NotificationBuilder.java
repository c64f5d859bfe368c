/*
 * Stand-in for the notification builder under this obfuscated name: hands on to androidx
 * NotificationCompat.Builder.
 */
package U0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationBuilder {

    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    /** Collects the icon, ticker and flags that build() hands on */
    public final Notification notification = new Notification();
    public int color;
    public PendingIntent contentIntent;
    private final NotificationCompat.Builder builder;

    public NotificationBuilder(Context context, String channelId) {
        builder = new NotificationCompat.Builder(context, channelId);
    }

    public NotificationBuilder setContentTitle(CharSequence title) {
        builder.setContentTitle(limitText(title));
        return this;
    }

    public static CharSequence limitText(CharSequence text) {
        return text != null && text.length() > MAX_TEXT_LENGTH ? text.subSequence(0, MAX_TEXT_LENGTH) : text;
    }

    public void setFlag(int flag, boolean on) {
        notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
    }

    public Notification build() {
        builder.setSmallIcon(notification.icon).setTicker(notification.tickerText).setColor(color).setContentIntent(contentIntent)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        return builder.build();
    }
}
