package core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import contract.PeerRequest;
import contract.SessionCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import mainscreen.Recorder;

import model.VoiceMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.MessageDispatcher;
import push.PushMessage;

import playback.PlaybackQueue;

import player.AudioPlayer;

/**
 * The app's one session with the radio server: its state, the messages to play and the talk
 * rules. Its work with the server runs on workerHandler's thread: connect, change the nickname
 * (message 9), send, and poll for new messages and events while active.
 */
public class RadioSession {
    /**
     * Codes 1, 2, 3 and 9 are handled by workerHandler. Code 160 is handled by handler.
     */
    static final int MSG_CONNECT = 1;
    static final int MSG_DISCONNECT = 2;
    static final int MSG_POLL = 3;
    static final int MSG_NICKNAME = 9;
    static final int MSG_PUSHED = 160;
    /**
     * A poll runs every 1 s, or every 5 s in the background or while pushes arrive. A failed
     * connect is retried after 5 s.
     */
    static final long POLL_INTERVAL = 1000L;
    static final long RETRY_INTERVAL = 5000L;

    public final App app;
    public SessionCallbacks activity;
    public boolean activityAttached;
    public final Handler workerHandler;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public String pendingNickname;
    public volatile boolean connected;
    public volatile boolean connecting;
    public volatile boolean ready;
    public volatile boolean blocked;
    public volatile boolean statusLocked;
    public volatile boolean transmitAllowed;
    public volatile boolean categoryChanged;
    public long talkTimeSeconds;
    public final AudioPlayer audio;
    public final PlaybackQueue playbackQueue;
    public final Object lock = new Object();
    public int sentCount;
    public long cooldownMillis;
    public long cooldownEnd;
    public volatile int roomIndex;
    /**
     * A message whose id is in this set is not queued again.
     */
    public final Set<Long> playedMessages = new HashSet<>();
    public final BillingState billingState = new BillingState();
    public volatile Location location;
    public final AudioDevices audioDevices;
    public volatile int userCount;
    // The id of the last message taken in
    public volatile long lastId;
    // The highest message id that a push has announced
    public volatile long maxSeen;
    // How long a call to the server may wait for its answer, in ms
    public volatile long timeoutMillis = 10000L;
    // When a push last reached the session (elapsed realtime); while they come, polling slows down
    public volatile long lastActivityTime;
    // No retries while the session is not active
    public volatile boolean paused = true;
    // The latest push token, sent again at each connect
    public volatile String pushToken;
    // The pushed messages waiting to be taken in
    public final MessageDispatcher dispatcher = new MessageDispatcher();
    public final SessionState state = new SessionState();
    // Message 160 takes the pushed messages in
    public final Handler handler;
    private volatile boolean active;
    private volatile boolean foreground;
    private volatile Recorder recorder;
    private byte[] recording;

    public RadioSession(App app) {
        this.app = app;
        // Both handlers share this one thread. So connect, poll, nickname changes and pushed
        // messages never run at the same time.
        HandlerThread thread = new HandlerThread("radio");
        thread.start();
        workerHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CONNECT:
                        connect();
                        break;
                    case MSG_DISCONNECT:
                        disconnect();
                        break;
                    case MSG_POLL:
                        poll();
                        break;
                    case MSG_NICKNAME:
                        changeNickname((String) msg.obj);
                        break;
                }
            }
        };
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_PUSHED) {
                    takePushed();
                }
            }
        };
        // Made after both handlers exist. audio.start receives this session only once
        // playbackQueue and audioDevices have been built.
        audio = new AudioPlayer(app);
        playbackQueue = new PlaybackQueue(audio, app.settings);
        audioDevices = new AudioDevices(app);
        audio.start(this);
    }

    /** The subscription state that the session acts on */
    public class BillingState {
        public boolean isPro() {
            return app.settings.isPremium();
        }
    }

    /** Runs on the main thread when a screen is attached */
    void onScreen(final ScreenTask task) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no screen attached the task is dropped. Nothing is kept for a later screen.
                SessionCallbacks callbacks = activity;
                if (callbacks != null) {
                    task.run(callbacks);
                }
            }
        });
    }

    interface ScreenTask {
        void run(SessionCallbacks callbacks);
    }

    /** One call to the server: a JSON object posted to the path, a JSON object back */
    JSONObject call(String path, JSONObject request) throws IOException, JSONException {
        // Every call carries the user id. The request object passed in is changed in place.
        request.put("userId", app.settings.userId);
        HttpURLConnection connection = (HttpURLConnection) new URL(app.settings.serverUrl + path).openConnection();
        try {
            // Connecting may take up to 5 s. Reading waits timeoutMillis, which extendTimeout
            // raises. An HTTP error status makes getInputStream throw IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout((int) timeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream. An empty body fails as a
            // JSONException.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // The connection is closed whether the call succeeds or throws.
            connection.disconnect();
        }
    }

    public boolean isActive() {
        return active;
    }

    /** Starts the session (connects) or ends it */
    public void setActive(boolean active) {
        this.active = active;
        paused = !active;
        // Waiting connects and polls are dropped first, so a quick on-off-on leaves only one
        // connect queued.
        workerHandler.removeMessages(MSG_CONNECT);
        workerHandler.removeMessages(MSG_POLL);
        if (active) {
            connecting = true;
            workerHandler.sendEmptyMessage(MSG_CONNECT);
        } else {
            connecting = false;
            // The server is told only if a connect went through. connected is cleared only after
            // the message is queued.
            if (connected) {
                workerHandler.sendEmptyMessage(MSG_DISCONNECT);
            }
            connected = false;
            ready = false;
            state.enabled = false;
            // Waiting messages end with the session.
            playbackQueue.clear();
        }
        refreshScreen();
    }

    /** The screen shows the session's state again */
    private void refreshScreen() {
        onScreen(new ScreenTask() {
            public void run(SessionCallbacks callbacks) {
                callbacks.requestRefresh();
            }
        });
    }

    private void connect() {
        // A name the user typed wins over the stored one. An empty pending name is ignored.
        String nickname = pendingNickname != null && !pendingNickname.isEmpty() ? pendingNickname : app.settings.nickname;
        try {
            readLocation();
            JSONObject answer = call("connect", new JSONObject().put("nickname", nickname).put("status", app.settings.statusMessage).put("token", pushToken));
            // Any error answer is treated as a taken name. The session stops and no retry is
            // queued.
            if (answer.has("error")) {
                // The name is taken: ask for another one
                active = false;
                connecting = false;
                final String rejected = nickname;
                onScreen(new ScreenTask() {
                    public void run(SessionCallbacks callbacks) {
                        callbacks.setPendingNickname(rejected, false);
                    }
                });
                return;
            }
            // The name is stored only after the server has accepted it.
            app.settings.setNickname(nickname);
            pendingNickname = null;
            // A missing field throws JSONException, and the connect is then retried like a network
            // failure.
            blocked = answer.getBoolean("blocked");
            talkTimeSeconds = answer.getLong("talkTime");
            cooldownMillis = answer.getLong("cooldown");
            transmitAllowed = answer.getBoolean("transmitAllowed");
            statusLocked = answer.getBoolean("statusLocked");
            connected = true;
            ready = true;
            connecting = false;
            state.enabled = true;
            onScreen(new ScreenTask() {
                public void run(SessionCallbacks callbacks) {
                    callbacks.updateActionText();
                    callbacks.requestRefresh();
                }
            });
            // The first poll runs at once on this thread, and that poll queues the next one.
            poll();
        } catch (IOException | JSONException e) {
            // While active, this retries every 5 s. setActive removes any retry that is still
            // waiting.
            if (active) {
                workerHandler.sendEmptyMessageDelayed(MSG_CONNECT, RETRY_INTERVAL);
            }
            refreshScreen();
        }
    }

    private void disconnect() {
        try {
            // A failure is ignored, because the session has already been marked as ended.
            call("disconnect", new JSONObject());
        } catch (IOException | JSONException e) {
        }
    }

    private void changeNickname(final String nickname) {
        try {
            // A refused name goes back to the screen for editing, and the stored name stays as it
            // is.
            if (call("nickname", new JSONObject().put("nickname", nickname)).has("error")) {
                onScreen(new ScreenTask() {
                    public void run(SessionCallbacks callbacks) {
                        callbacks.setPendingNickname(nickname, true);
                    }
                });
                return;
            }
            app.settings.setNickname(nickname);
            onScreen(new ScreenTask() {
                public void run(SessionCallbacks callbacks) {
                    callbacks.updateActionText();
                }
            });
        } catch (IOException | JSONException e) {
        }
    }

    /** Asks the server for new messages and events, and again a second later while active */
    private void poll() {
        // Any queued poll is removed, so polls never pile up. refresh and delayBy rely on this to
        // replace the timer.
        workerHandler.removeMessages(MSG_POLL);
        // Once disconnected, polling stops and nothing is queued again.
        if (!connected) {
            return;
        }
        try {
            readLocation();
            AppSettings settings = app.settings;
            // lastId tells the server what the session already has. With 0 the server sends
            // everything the filters match.
            JSONObject request = new JSONObject().put("lastId", lastId).put("level", settings.level).put("category", settings.category.id)
                    .put("distance", settings.distance);
            Location here = location;
            if (here != null) {
                request.put("latitude", here.getLatitude()).put("longitude", here.getLongitude());
            }
            JSONObject answer = call("poll", request);
            userCount = answer.getInt("userCount");
            final int room = answer.getInt("room");
            state.setRoom(room);
            // The screen is told only when the room changes. A room above 0 is private.
            if (room != roomIndex) {
                roomIndex = room;
                onScreen(new ScreenTask() {
                    public void run(SessionCallbacks callbacks) {
                        callbacks.selectRoom(room);
                    }
                });
            }
            JSONArray messages = answer.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject each = messages.getJSONObject(i);
                VoiceMessage message = new VoiceMessage();
                message.id = each.getLong("id");
                message.sender = each.getString("sender");
                message.verified = each.getBoolean("verified");
                message.audio = Base64.decode(each.getString("audio"), Base64.DEFAULT);
                message.saved = true;
                // lastId only grows here, so the highest id wins whatever order the messages
                // arrive in.
                lastId = Math.max(lastId, message.id);
                // A message that has already played is not queued again, but lastId still moves
                // past it.
                if (!playedMessages.contains(message.id)) {
                    // Another voice: the turn to talk comes back
                    sentCount = 0;
                    receive(message);
                }
            }
            JSONArray events = answer.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.getJSONObject(i);
                // A missing requestId reads as 0, and a missing type or text reads as an empty
                // string. An unknown type is dropped.
                final int requestId = event.optInt("requestId");
                onScreen(new ScreenTask() {
                    public void run(SessionCallbacks callbacks) {
                        switch (event.optString("type")) {
                            case "invite":
                                callbacks.showIncomingInvite(requestId, event.optString("text"));
                                break;
                            case "timer":
                                callbacks.showTimerDialog(new PeerRequest(requestId), event.optString("title"), event.optString("peerId"));
                                break;
                            case "toast":
                                callbacks.showToastMessage(event.optString("text"));
                                break;
                            case "prompt":
                                callbacks.showPromptDialog();
                                break;
                            case "ads":
                                callbacks.requestAdRefresh();
                                break;
                        }
                    }
                });
            }
            refreshScreen();
        } catch (IOException | JSONException e) {
        }
        // This runs after a failed poll too, so a network error does not stop polling while the
        // session is active.
        if (active) {
            // In the background, or while pushes bring the news, the server is asked less often
            boolean pushing = lastActivityTime != 0 && SystemClock.elapsedRealtime() - lastActivityTime < timeoutMillis;
            workerHandler.sendEmptyMessageDelayed(MSG_POLL, pushing || !foreground ? 5 * POLL_INTERVAL : POLL_INTERVAL);
        }
    }

    /** Takes the pushed messages in: those not yet taken in go to the playback queue */
    private void takePushed() {
        // This runs on poll's thread, so lastId and sentCount are never changed by both at once.
        for (PushMessage pushed : dispatcher.takeAll()) {
            // limit is used as the message id. Only ids past lastId are queued, so a message that
            // a poll already brought in is dropped.
            if (pushed.limit > lastId && !playedMessages.contains(pushed.limit)) {
                VoiceMessage message = new VoiceMessage();
                message.id = pushed.limit;
                message.sender = pushed.content;
                message.audio = Base64.decode(pushed.payload, Base64.DEFAULT);
                message.saved = true;
                lastId = pushed.limit;
                sentCount = 0;
                receive(message);
            }
        }
    }

    /** A new message waits to play; without auto play the screen announces it */
    private void receive(final VoiceMessage message) {
        playbackQueue.add(message);
        // With auto play on, the queue plays the message and the screen is not told.
        if (!app.settings.autoPlay) {
            onScreen(new ScreenTask() {
                public void run(SessionCallbacks callbacks) {
                    // Before any message has played, the announced one is the screen's, so that skip plays it
                    if (playbackQueue.last() == null) {
                        callbacks.setCurrentMessage(message);
                    }
                    callbacks.showMessageFrom(message);
                }
            });
        }
    }

    /** Pushes were dropped before they arrived: ask the server */
    public void resume() {
        refresh();
    }

    /** A message of another category is not for this user, except in a private room */
    public boolean isBlocked(String category) {
        // Categories are compared as strings of category.id. A null argument throws.
        return !isInPrivateRoom() && !category.equals(String.valueOf(app.settings.category.id));
    }

    /** Asks the server after the delay */
    public void scheduleRetry(long delayMillis) {
        // Does nothing while not connected, because connect starts polling itself.
        if (connected) {
            workerHandler.removeMessages(MSG_POLL);
            workerHandler.sendEmptyMessageDelayed(MSG_POLL, delayMillis);
        }
    }

    /** The messages the server has that the session has not taken in */
    public int currentCount() {
        // Never negative. For example, maxSeen 12 and lastId 9 give 3, and lastId 14 gives 0.
        return (int) Math.max(0, maxSeen - lastId);
    }

    /** Puts the next call to the server off by the delay */
    public void delayBy(long delayMillis) {
        // For example, delayBy(4000) puts the next poll 5 s out.
        scheduleRetry(POLL_INTERVAL + delayMillis);
    }

    /** Gives the server's answers more time */
    public void extendTimeout(int millis) {
        // Each call adds to the timeout, and nothing here lowers it. It also widens the pushing
        // window in poll.
        timeoutMillis += millis;
    }

    /**
     * Applies a pushed change of the session: "userCount" (number), "blocked", "transmitAllowed"
     * or "statusLocked" (value true or false).
     */
    public void handleAction(Object target, String name, String value, int number) {
        // An unknown name changes nothing and does not refresh the screen. Any value other than
        // "true" (case ignored) reads as false.
        if (name.equals("userCount")) {
            userCount = number;
        } else if (name.equals("blocked")) {
            blocked = Boolean.parseBoolean(value);
        } else if (name.equals("transmitAllowed")) {
            transmitAllowed = Boolean.parseBoolean(value);
        } else if (name.equals("statusLocked")) {
            statusLocked = Boolean.parseBoolean(value);
        } else {
            return;
        }
        refreshScreen();
    }

    /** The last known location, when the location may be read */
    private void readLocation() {
        // Without the permission, or with no reading from the network provider, the old location
        // stays.
        if (app.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location known = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (known != null) {
                location = known;
            }
        }
    }

    /** Posts a call to the server on the worker thread */
    private void post(final String path, final JSONObject request) {
        // This waits behind any connect or poll already queued. A failure is dropped without a
        // retry.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    call(path, request);
                } catch (IOException | JSONException e) {
                }
            }
        });
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /** Starts the recorder, or with null stops it and keeps what it recorded */
    public void setRecorder(Recorder recorder) {
        // The recorder starts before it is stored, so isRecording turns true only once it is
        // running. Passing null with no recorder keeps the last recording.
        if (recorder != null) {
            recorder.start();
            this.recorder = recorder;
        } else if (this.recorder != null) {
            // The recording waits here until endTransmission hands it on.
            recording = this.recorder.stop();
            this.recorder = null;
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** Hands the recording on to the screen, which sends it */
    public void endTransmission() {
        VoiceMessage message = new VoiceMessage();
        // Without a recording the message has null audio. The field is cleared even when no screen
        // is attached, and then the recording is gone.
        message.audio = recording;
        message.sender = app.settings.nickname;
        recording = null;
        SessionCallbacks callbacks = activity;
        if (callbacks != null) {
            callbacks.sendVoiceMessage(message);
        }
    }

    public boolean hasCustomTalkTime() {
        // Only a positive value from the server counts.
        return talkTimeSeconds > 0;
    }

    public boolean isReceiving() {
        return playbackQueue.current() != null;
    }

    public boolean isInPrivateRoom() {
        // Room 0 is the public radio.
        return roomIndex > 0;
    }

    public boolean isCoolingDown() {
        // This uses wall-clock time, so changing the clock moves the end of the cooldown.
        return cooldownEnd > System.currentTimeMillis();
    }

    public void startCooldown(long millis) {
        cooldownEnd = System.currentTimeMillis() + millis;
    }

    public boolean canReplay() {
        return playbackQueue.last() != null;
    }

    public boolean isLastMessage(VoiceMessage message) {
        // The check needs the same object, not an equal one, and nothing left waiting in the
        // queue.
        return playbackQueue.last() == message && playbackQueue.pendingCount() == 0;
    }

    public int getUserCount() {
        return userCount;
    }

    public void skipMessage() {
        playbackQueue.skip();
    }

    /** Plays the last message again */
    public void replay() {
        playbackQueue.replay();
    }

    /** The filters changed: ask again; with all, for every message the filters now match */
    public void reload(boolean all) {
        if (all) {
            // With 0 the next poll asks for every message again. Messages that have already played
            // are still skipped by id.
            lastId = 0;
        }
        refresh();
    }

    /** Asks the server at once */
    public void refresh() {
        scheduleRetry(0);
    }

    /** Sends a recorded message; runs on the worker thread */
    public void sendVoice(VoiceMessage message) {
        try {
            // This blocks the calling thread. A failure is dropped without telling the screen.
            call("send", new JSONObject().put("audio", Base64.encodeToString(message.audio, Base64.NO_WRAP)));
        } catch (IOException | JSONException e) {
        }
    }

    public void sendStatus(String status) {
        try {
            // The JSON is built here and sent on the worker thread, so only building it can throw
            // here.
            post("status", new JSONObject().put("status", status));
        } catch (JSONException e) {
        }
    }

    public void answerInvite(int requestId, boolean accept) {
        try {
            post("answer", new JSONObject().put("requestId", requestId).put("accept", accept));
        } catch (JSONException e) {
        }
        // The poll is queued after the answer, so it sees the result. Nothing happens while not
        // connected.
        refresh();
    }

    public void sendTimer(PeerRequest request, String peerId, int minutes, boolean remind) {
        try {
            post("timer", new JSONObject().put("requestId", request.requestId).put("peerId", peerId).put("minutes", minutes).put("remind", remind));
        } catch (JSONException e) {
        }
    }

    /** Leaves the private room for the public radio */
    public void leaveRoom() {
        post("leave", new JSONObject());
        // The poll is queued after the leave call, so it sees the new room.
        refresh();
    }

    /** Registers the push token, so the server can reach the app while it is away */
    public void registerToken(String token) {
        // The token is kept even if the post fails, and connect sends it again.
        pushToken = token;
        try {
            post("token", new JSONObject().put("token", token));
        } catch (JSONException e) {
        }
    }
}
