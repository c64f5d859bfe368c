package player;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import model.VoiceMessage;

/**
 * Plays voice messages one after another, holding the audio focus while it does.
 */
public class AudioPlayer {
    public final AudioFocus focus;
    private final List<VoiceMessage> queue = new ArrayList<>();

    public AudioPlayer(Context context) {
        focus = new AudioFocus((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    public synchronized int getQueueSize() {
        return queue.size();
    }

    /** The audio focus for playing */
    public static class AudioFocus {
        private final AudioManager audioManager;

        AudioFocus(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        public void request() {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        public void release() {
            audioManager.abandonAudioFocus(null);
        }
    }
}
