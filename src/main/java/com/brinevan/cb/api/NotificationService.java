package com.brinevan.cb.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import channel.NotificationChannels;

import core.App;

/**
 * The ongoing notification while the radio is connected in the background: ACTION_UPDATE shows
 * EXTRA_TEXT (no text removes it), ACTION_CANCEL removes it and ends the service. Each change is
 * told to the app as ACTION_STATE.
 */
public class NotificationService extends Service {
    public static final String ACTION_UPDATE = "com.brinevan.cb.api.action.UPDATE_NOTIFICATION";
    public static final String ACTION_CANCEL = "com.brinevan.cb.api.action.CANCEL_NOTIFICATION";
    public static final String ACTION_STATE = "com.brinevan.cb.api.action.NOTIFICATION_STATE";
    public static final String EXTRA_TEXT = "text";
    /**
     * notify and cancel share this id, so there is at most one such notification.
     */
    static final int NOTIFICATION_ID = 1;

    /** The screen that the notification opens */
    public static Class<?> activityClass;

    /** The intent that brings the notification up to date */
    public static PendingIntent getPendingIntent() {
        Intent intent = new Intent(App.instance, NotificationService.class).setAction(ACTION_UPDATE);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras are
        // replaced.
        return PendingIntent.getService(App.instance, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent may be null; the text is then null and the notification is removed.
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        // With notifications off in the settings, none is shown
        if (intent != null && ACTION_UPDATE.equals(intent.getAction()) && !TextUtils.isEmpty(text) && activityClass != null
                && ((App) getApplication()).settings.notificationsEnabled) {
            // Reached only for ACTION_UPDATE with non-empty text and activityClass set; a tap
            // opens that screen.
            PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, activityClass), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, NotificationChannels.getChannelId(1))
                    .setSmallIcon(R.drawable.notification_app).setContentTitle(getString(R.string.app_name)).setContentText(text)
                    .setContentIntent(open).setOngoing(true).build();
            // The same id replaces the notification shown before.
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            // Any other case removes it: no text, no activityClass, notifications off or another
            // action.
            manager.cancel(NOTIFICATION_ID);
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                // Only ACTION_CANCEL ends the service; an update without text leaves it running.
                stopSelf();
            }
        }
        // Sent after every command, whichever branch ran.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STATE));
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
