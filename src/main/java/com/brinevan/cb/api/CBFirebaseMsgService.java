package com.brinevan.cb.api;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;

import channel.NotificationChannels;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import core.App;
import core.RadioSession;
import core.SessionState;

import java.io.IOException;
import java.util.Map;

import push.DelayedTask;
import push.MessageDispatcher;
import push.PushMessage;
import push.PushSession;
import push.TextHelper;
import push.TokenRegistrar;
import push.ValueParser;

public class CBFirebaseMsgService extends FirebaseMessagingService {
    public PushSession session;

    /**
     * @see FirebaseMessagingService#onDeletedMessages()
     */
    @Override
    public final void onDeletedMessages() {
        // FCM calls this when pending messages were dropped before delivery. Resuming lets a
        // connected controller catch up, and nothing happens when it is not connected.
        RadioSession controller = App.instance.session;
        if (controller.connected) {
            controller.resume();
        }
    }

    /**
     * @see FirebaseMessagingService#onMessageReceived(RemoteMessage)
     */
    @Override
    public final void onMessageReceived(RemoteMessage message) {
        PushSession session = this.session;
        // The data map is built from the raw bundle once and cached in message.data, so later reads
        // of the same message reuse it. Only String values are copied, and reserved keys
        // ("google."/"gcm." prefixes, from, message_type, collapse_key) are left out, so only the
        // app's own payload reaches the handling below.
        if (message.data == null) {
            BaseBundle src = message.bundle;
            Map<String, String> targetData = new ArrayMap<>(0);
            for (String key : src.keySet()) {
                Object value = src.get(key);
                if (value instanceof String) {
                    String strValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") &&
                            !key.equals("from") &&
                            !key.equals("message_type") &&
                            !key.equals("collapse_key")) {
                        targetData.put(key, strValue);
                    }
                }
            }
            message.data = targetData;
        }
        Map<String, String> data = message.data;
        // Context and controller are re-read from App on every message, so each branch sees
        // the current controller.
        session.controller = (session.context = App.instance).session;
        if (data != null) {
            // handled starts true and is cleared only on a slot or tag mismatch; it decides below
            // whether the activity time is refreshed.
            session.handled = true;

            // Any break from this block still reaches the activity update after it. Only the early
            // return on a missing title skips that update.
            handling:
            {
                // ignore update messages that contain a text to display
                if (!TextUtils.isEmpty(data.get(PushSession.KEY_TEXT))) {
                    break handling;
                }

                // check for special actions
                if (Boolean.parseBoolean(data.get(PushSession.KEY_MESSAGE))) {
                    if (session.controller.connected) {
                        // set the new timeout to keep alive
                        String timeoutStr = data.get(PushSession.KEY_TIMEOUT);
                        // limit stays 0 when the limit field is absent or unparsable, which later
                        // disables the stale-id check.
                        long limit = 0L;
                        if (!TextUtils.isEmpty(timeoutStr)) {
                            long seconds = ValueParser.parseLong(timeoutStr);
                            if (seconds > 0L) {
                                // The value is in seconds, so "30" becomes 30000 ms. Zero or
                                // negative values leave the current timeout unchanged.
                                session.controller.timeoutMillis = seconds * 1000L;
                            }
                        }

                        // skip messages that are already queued under this messageId
                        MessageDispatcher dispatcher = session.controller.dispatcher;
                        String messageId = data.get(PushSession.KEY_ID);
                        if (!TextUtils.isEmpty(messageId) && dispatcher.isQueued(messageId)) {
                            break handling;
                        }

                        String sessionTag = data.get(PushSession.KEY_SESSION_TAG);
                        int sessionIndex = ValueParser.parseInt(data.get(PushSession.KEY_SLOT), -1);
                        // The slot and tag are only compared when both are present. A mismatch
                        // with the controller's state marks the message unhandled.
                        if (sessionIndex != -1 && !TextUtils.isEmpty(sessionTag)) {
                            SessionState state = session.controller.state;
                            String modeName = state.mode.name();
                            if (sessionIndex != state.index || !sessionTag.equals(modeName)) {
                                session.handled = false;
                                break handling;
                            }
                        }

                        String category = data.get(PushSession.KEY_CATEGORY);
                        String subTitle = data.get(PushSession.KEY_SUBTITLE);
                        boolean isLocal = ValueParser.parseBoolean(data.get(PushSession.KEY_LOCAL));
                        // A missing or unparsable priority defaults to 1, so this is true unless
                        // another value is sent.
                        boolean defaultPriority = ValueParser.parseInt(data.get(PushSession.KEY_PRIORITY), 1) == 1;

                        // When the category is present and the controller reports it blocked,
                        // nothing below is enqueued, retried or scheduled.
                        boolean blocked = !TextUtils.isEmpty(category) && session.controller.isBlocked(category);

                        if (!blocked) {
                            String limitStr = data.get(PushSession.KEY_LIMIT);
                            if (!TextUtils.isEmpty(limitStr)) {
                                try {
                                    limit = Long.parseLong(limitStr);
                                } catch (Exception e) {
                                    // ignore
                                }

                                if (limit > 0L) {
                                    RadioSession controller = session.controller;
                                    // maxSeen only ever grows.
                                    if (limit > controller.maxSeen) {
                                        controller.maxSeen = limit;
                                    }
                                }
                            }

                            String payloadStr = data.get(PushSession.KEY_PAYLOAD);
                            String packedContent = data.get(PushSession.KEY_CONTENT);
                            String unpackedContent = null;
                            try {
                                unpackedContent = TextHelper.decode(packedContent);
                            } catch (IOException e) {
                                // ignore
                            }

                            int sequenceIndex = ValueParser.parseInt(data.get(PushSession.KEY_SEQUENCE), -1);
                            int count = ValueParser.parseInt(data.get(PushSession.KEY_COUNT), -1);

                            long lastId = session.controller.lastId;
                            // A limit at or below the last processed id is treated as already seen
                            // and dropped. When limit is 0, this check is skipped.
                            if (limit != 0L && limit <= lastId) {
                                break handling;
                            }

                            // The message is enqueued only when every field is present. Even when
                            // it isn't, the retry and handler scheduling below still run.
                            if (limit > 0L && sequenceIndex > 0 && sessionIndex != -1 && !TextUtils.isEmpty(messageId) &&
                                    !TextUtils.isEmpty(category) && !TextUtils.isEmpty(subTitle) &&
                                    !TextUtils.isEmpty(sessionTag) && !TextUtils.isEmpty(payloadStr) && !TextUtils.isEmpty(unpackedContent)) {
                                PushMessage pm = new PushMessage();

                                pm.id = messageId;
                                pm.limit = limit;
                                pm.sequence = sequenceIndex;
                                pm.category = category;
                                pm.subTitle = subTitle;
                                pm.sessionIndex = sessionIndex;
                                pm.sessionTag = sessionTag;
                                pm.payload = payloadStr;
                                pm.content = unpackedContent;
                                pm.count = count;
                                pm.local = isLocal;
                                pm.fromPush = true;
                                pm.defaultPriority = defaultPriority;

                                dispatcher.enqueue(pm);
                            }

                            // schedule a retry unless paused
                            RadioSession controller = session.controller;
                            if (!controller.paused) controller.scheduleRetry(100L);

                            Handler controllerHandler = session.controller.handler;
                            // Removing before sending collapses a burst of pushes into a single
                            // pending 160 message, which fires 500 ms after the latest one.
                            controllerHandler.removeMessages(160);
                            controllerHandler.sendEmptyMessageDelayed(160, 500L);

                            if (count > 0 && session.controller.isActive()) {
                                final int currentQueue = session.controller.dispatcher.size();
                                int serverQueue = session.controller.currentCount();
                                // This delays only when the local queue is not ahead of the server
                                // and this push's count can close the gap. For example, a queue of
                                // 3, a server count of 5 and a count of 2 give 3 <= 5 and 5 >= 5.
                                if (currentQueue <= serverQueue && currentQueue + count >= serverQueue) {
                                    session.controller.delayBy(500L);
                                    App.mainHandler.postDelayed(new DelayedTask(session, 8), 500L);
                                }
                            }
                        }
                    }
                } else if (Boolean.parseBoolean(data.get(PushSession.KEY_ACTION))) {
                    RadioSession controller = session.controller;
                    // Actions are forwarded only while connected and the state is enabled. A
                    // number that fails to parse is passed on as -1.
                    if (controller.connected && controller.state.enabled) {
                        String name = data.get(PushSession.KEY_NAME);
                        String value = data.get(PushSession.KEY_VALUE);
                        String numberStr = data.get(PushSession.KEY_NUMBER);
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(numberStr)) {
                            int number = ValueParser.parseInt(numberStr, -1);
                            session.controller.handleAction(null, name, value, number);
                        }
                    }
                } else if (Boolean.parseBoolean(data.get(PushSession.KEY_KEEPALIVE))) {
                    if (session.controller.connected) {
                        String mode = data.get(PushSession.KEY_MODE);
                        int index = ValueParser.parseInt(data.get(PushSession.KEY_SESSION_INDEX), -1);
                        if (!TextUtils.isEmpty(mode) && index != -1) {
                            // The resulting timeout is clamped to the range 100 to 20000 ms.
                            int timeoutMillis = Math.max(100, Math.min(20000, ValueParser.parseInt(data.get(PushSession.KEY_DELAY_MAX), 3000)));

                            SessionState state = session.controller.state;
                            String stateMode = state.mode.name();
                            // The timeout is extended only when both mode and index match the
                            // controller's current state.
                            if (TextUtils.equals(stateMode, mode) && state.index == index) {
                                session.controller.extendTimeout(timeoutMillis);
                            }
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(data.get(PushSession.KEY_TITLE))) return;

                    // show a generic notification that opens the app when the controller isn't connected
                    if (!session.controller.connected) {
                        PackageManager packageManager = session.context.getPackageManager();
                        if (packageManager != null) {
                            Intent launchIntent = packageManager.getLaunchIntentForPackage(session.context.getPackageName());
                            // FLAG_IMMUTABLE states the PendingIntent's mutability, which newer
                            // Android versions require to be set explicitly.
                            PendingIntent contentIntent = PendingIntent.getActivity(session.context, 0,
                                    launchIntent, PendingIntent.FLAG_IMMUTABLE);
                            String text = session.context.getString(R.string.app_name);
                            // notify uses the fixed id 3, so a new notification replaces an
                            // earlier one instead of stacking.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(session.context, NotificationChannels.getChannelId(3));
                            builder.setContentTitle(text);
                            builder.setTicker(text);
                            builder.setSmallIcon(R.drawable.notification_app);
                            builder.setColor(session.context.getResources().getColor(R.color.notification));
                            builder.setContentIntent(contentIntent);
                            builder.setOngoing(false);
                            builder.setAutoCancel(true);
                            ((NotificationManager) session.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(3, builder.build());
                        }
                    }
                }
            }

            if (session.handled) {
                RadioSession controller = session.controller;
                if (controller.connected) {
                    controller.lastActivityTime = SystemClock.elapsedRealtime();
                }
            }
        }
    }

    /**
     * @see FirebaseMessagingService#onNewToken(String)
     */
    @Override
    public final void onNewToken(String token) {
        // This is called on every token rotation, so the current token is always re-registered.
        TokenRegistrar.register(token);
    }

    /**
     * @see FirebaseMessagingService#onCreate()
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        // onMessageReceived dereferences this field without a null check, so it must be created
        // here.
        session = new PushSession();
    }
}
