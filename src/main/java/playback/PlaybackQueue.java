package playback;

import android.os.SystemClock;

import java.util.LinkedList;

import model.VoiceMessage;

import player.AudioPlayer;

/**
 * The received messages waiting to be played, the one playing and the last one played. The
 * player takes them one by one.
 */
public class PlaybackQueue {
    public final Object player;
    private final LinkedList<VoiceMessage> pending = new LinkedList<>();
    private VoiceMessage current;
    private long currentEnd;
    private VoiceMessage last;

    public PlaybackQueue(AudioPlayer player) {
        this.player = player;
    }

    /** How long the audio plays: 16-bit mono PCM at 8 kHz is 16 bytes a millisecond */
    public static int millis(VoiceMessage message) {
        return message.audio != null ? message.audio.length / 16 : 0;
    }

    /** Milliseconds of audio still to play, the one playing included */
    public synchronized int getPendingMillis() {
        long total = current != null ? Math.max(0, currentEnd - SystemClock.uptimeMillis()) : 0;
        for (VoiceMessage message : pending) {
            total += millis(message);
        }
        return (int) total;
    }

    public synchronized void add(VoiceMessage message) {
        pending.add(message);
        notifyAll();
    }

    /** Waits for the next message and makes it the one playing */
    public synchronized VoiceMessage take() throws InterruptedException {
        while (pending.isEmpty()) {
            wait();
        }
        current = pending.removeFirst();
        currentEnd = SystemClock.uptimeMillis() + millis(current);
        return current;
    }

    /** The message has played, or was skipped */
    public synchronized void finish(VoiceMessage message) {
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
        if (last != null && current == null) {
            pending.addFirst(last);
            notifyAll();
        }
    }

    /** Stops the message that plays */
    public synchronized void skip() {
        if (current != null) {
            last = current;
            current = null;
            notifyAll();
        }
    }

    public synchronized void clear() {
        pending.clear();
        skip();
    }
}
