package core;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import contract.PeerRequest;
import contract.SessionCallbacks;

import java.util.HashSet;
import java.util.Set;

import mainscreen.Recorder;

import model.VoiceMessage;

import playback.PlaybackQueue;

import player.AudioPlayer;

/**
 * The app's one session with the radio server: its state, the messages to play and the talk
 * rules. Its work with the server runs on workerHandler's thread.
 */
public class RadioSession {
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
    public int roomIndex;
    public final Set<Long> playedMessages = new HashSet<>();
    public final BillingState billingState = new BillingState();
    public Location location;
    public final AudioDevices audioDevices;
    public volatile int userCount;
    private volatile boolean active;
    private volatile boolean foreground;
    private volatile Recorder recorder;

    public RadioSession(App app) {
        this.app = app;
        HandlerThread thread = new HandlerThread("radio");
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        audio = new AudioPlayer(app);
        playbackQueue = new PlaybackQueue(audio);
        audioDevices = new AudioDevices(app);
    }

    /** The subscription state that the session acts on */
    public class BillingState {
        public boolean isPro() {
            return app.settings.isPremium();
        }
    }

    public boolean isActive() {
        return active;
    }

    /** Starts or ends the session */
    public void setActive(boolean active) {
        this.active = active;
        if (active && pendingNickname != null && !pendingNickname.isEmpty()) {
            app.settings.setNickname(pendingNickname);
        }
        if (!active) {
            connected = false;
            connecting = false;
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    public boolean isRecording() {
        return recorder != null;
    }

    public boolean hasCustomTalkTime() {
        return talkTimeSeconds > 0;
    }

    public boolean isReceiving() {
        return playbackQueue.current() != null;
    }

    public boolean isInPrivateRoom() {
        return roomIndex > 0;
    }

    public boolean isCoolingDown() {
        return cooldownEnd > System.currentTimeMillis();
    }

    public void startCooldown(long millis) {
        cooldownEnd = System.currentTimeMillis() + millis;
    }

    public boolean canReplay() {
        return playbackQueue.last() != null;
    }

    public boolean isLastMessage(VoiceMessage message) {
        return playbackQueue.last() == message && playbackQueue.pendingCount() == 0;
    }

    public int getUserCount() {
        return userCount;
    }

    /** Ends the recording and hands the message on to be sent */
    public void endTransmission() {
        recorder = null;
    }

    public void skipMessage() {
        playbackQueue.skip();
    }

    /** Plays the last message again */
    public void replay() {
        playbackQueue.replay();
    }

    public void reload(boolean all) {
    }

    public void refresh() {
    }

    /** Sends a recorded message */
    public void sendVoice(VoiceMessage message) {
    }

    public void sendStatus(String status) {
    }

    public void answerInvite(int requestId, boolean accept) {
    }

    public void sendTimer(PeerRequest request, String peerId, int minutes, boolean remind) {
    }

    /** Leaves the private room for the public radio */
    public void leaveRoom() {
        if (activity != null) {
            activity.selectRoom(0);
        }
    }
}
