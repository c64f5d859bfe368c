package playback;

import java.util.LinkedList;

import model.VoiceMessage;

import player.AudioPlayer;

/**
 * The received messages waiting to be played, the one playing and the last one played.
 */
public class PlaybackQueue {
    public final Object player;
    private final LinkedList<VoiceMessage> pending = new LinkedList<>();
    private VoiceMessage current;
    private VoiceMessage last;

    public PlaybackQueue(AudioPlayer player) {
        this.player = player;
    }

    /** Milliseconds of audio still to play: 16-bit mono PCM at 8 kHz */
    public synchronized int getPendingMillis() {
        long bytes = 0;
        for (VoiceMessage message : pending) {
            bytes += message.audio != null ? message.audio.length : 0;
        }
        return (int) (bytes / 16);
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
        }
    }

    /** Stops the message that plays */
    public synchronized void skip() {
        if (current != null) {
            last = current;
            current = null;
        }
    }
}
