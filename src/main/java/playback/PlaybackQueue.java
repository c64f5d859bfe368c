package playback;

import android.os.SystemClock;

import core.AppSettings;

import java.util.LinkedList;

import model.VoiceMessage;

import player.AudioPlayer;

/**
 * The received messages waiting to be played, the one playing and the last one played. The
 * player takes them one by one: none during a call, and without auto play only those the user
 * asks for with skip or replay.
 */
public class PlaybackQueue {
    public final Object player;
    private final AppSettings settings;
    // The user asked for the next message
    private boolean next;
    private final LinkedList<VoiceMessage> pending = new LinkedList<>();
    private VoiceMessage current;
    private long currentEnd;
    private VoiceMessage last;

    public PlaybackQueue(AudioPlayer player, AppSettings settings) {
        this.player = player;
        this.settings = settings;
    }

    /** How long the audio plays: 16-bit mono PCM at 8 kHz is 16 bytes a millisecond */
    public static int millis(VoiceMessage message) {
        // Example: 16000 bytes gives 1000 ms. A message without audio counts as 0.
        return message.audio != null ? message.audio.length / 16 : 0;
    }

    /** Milliseconds of audio still to play, the one playing included */
    public synchronized int getPendingMillis() {
        // Only what is left of the message playing counts, and never below zero.
        long total = current != null ? Math.max(0, currentEnd - SystemClock.uptimeMillis()) : 0;
        for (VoiceMessage message : pending) {
            total += millis(message);
        }
        // Fits an int up to about 24 days of audio.
        return (int) total;
    }

    public synchronized void add(VoiceMessage message) {
        pending.add(message);
        // Wakes take() at once instead of at its next 500 ms check.
        notifyAll();
    }

    /** Waits for the next message that may play and makes it the one playing */
    public synchronized VoiceMessage take() throws InterruptedException {
        // Waits while nothing is queued, while a call is on, or while auto play is off and nothing
        // was asked for.
        while (pending.isEmpty() || settings.inCall || !settings.autoPlay && !next) {
            // The call and the settings are looked at again now and then
            wait(500);
        }
        // A skip or a replay lets through only one message.
        next = false;
        current = pending.removeFirst();
        currentEnd = SystemClock.uptimeMillis() + millis(current);
        return current;
    }

    /** The message has played, or was skipped */
    public synchronized void finish(VoiceMessage message) {
        // A skip or stop may already have cleared the current message.
        if (current == message) {
            current = null;
        }
        last = message;
    }

    public synchronized boolean isIdle() {
        return current == null && pending.isEmpty();
    }

    public synchronized VoiceMessage current() {
        return current;
    }

    public synchronized VoiceMessage last() {
        return last;
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    /** Queues the last message to play again next */
    public synchronized void replay() {
        // Only when nothing is playing. The last message then goes first in line.
        if (last != null && current == null) {
            pending.addFirst(last);
            next = true;
            notifyAll();
        }
    }

    /** Stops the message that plays; the next waiting one plays */
    public synchronized void skip() {
        // When nothing is waiting, no request is left behind to play a later message.
        next = !pending.isEmpty();
        stop();
    }

    /** Stops the message that plays; it stays the last one, to be played again */
    public synchronized void stop() {
        if (current != null) {
            last = current;
            current = null;
        }
        notifyAll();
    }

    public synchronized void clear() {
        pending.clear();
        skip();
    }
}
