package player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import contract.SessionCallbacks;

import core.RadioSession;

import model.VoiceMessage;

import playback.PlaybackQueue;

/**
 * Plays the session's voice messages one after another on an AudioTrack, holding the audio
 * focus while it does, and tells the screen which message plays.
 */
public class AudioPlayer implements Runnable {
    static final int SAMPLE_RATE = 8000;

    public final AudioFocus focus;
    private RadioSession session;

    public AudioPlayer(Context context) {
        focus = new AudioFocus((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /** Starts playing the session's queue on its own thread */
    public void start(RadioSession session) {
        this.session = session;
        Thread thread = new Thread(this, "player");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** The messages waiting to be played */
    public int getQueueSize() {
        return session.playbackQueue.pendingCount();
    }

    @Override
    public void run() {
        PlaybackQueue queue = session.playbackQueue;
        try {
            // The loop ends only by an interrupt, either in take() or while waiting for a message
            // to end.
            while (true) {
                VoiceMessage message = queue.take();
                tell(message);
                // Focus is asked for on each message and only given up once nothing is left.
                focus.request();
                play(message, queue);
                // Every message is recorded here, including one that was skipped or stopped, since
                // play returns in either case.
                session.playedMessages.add(message.id);
                queue.finish(message);
                // The last message stays the screen's message, to be played again
                if (queue.isIdle()) {
                    focus.release();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    private void tell(VoiceMessage message) {
        SessionCallbacks callbacks = session.activity;
        if (callbacks != null) {
            callbacks.setCurrentMessage(message);
        }
    }

    /** Plays the PCM audio until its end, or until it is skipped */
    private void play(VoiceMessage message, PlaybackQueue queue) throws InterruptedException {
        // At least 3200 bytes, which is 200 ms of 8 kHz 16-bit mono. The audio is written in
        // pieces of this size.
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        // The end comes from the audio length: 32000 bytes ends 2 s later.
        long end = SystemClock.uptimeMillis() + PlaybackQueue.millis(message);
        try {
            track.play();
            // Stops writing as soon as the message is skipped or stopped.
            for (int offset = 0; offset < message.audio.length && queue.current() == message; offset += bufferSize) {
                track.write(message.audio, offset, Math.min(bufferSize, message.audio.length - offset));
            }
            // The track plays what it was given; wait for its end unless skipped
            while (queue.current() == message && SystemClock.uptimeMillis() < end) {
                Thread.sleep(20);
            }
            track.stop();
        } finally {
            // The track is released in finally, even when the wait is interrupted.
            track.release();
        }
    }

    /** The audio focus for playing */
    public static class AudioFocus {
        private final AudioManager audioManager;

        AudioFocus(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        public void request() {
            // A transient gain, so other apps may duck or pause while a message plays.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        public void release() {
            audioManager.abandonAudioFocus(null);
        }
    }
}
