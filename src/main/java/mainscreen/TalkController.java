package mainscreen;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.brinevan.cb.api.ui.activity.Main;

import core.App;
import core.RadioSession;

/**
 * Push to talk: its own thread starts and stops the recording as the talk key is held, and ends
 * it at the time limit.
 */
public class TalkController {
    public final App app;
    public final RadioSession session;
    public final Main activity;
    public final Handler handler;
    // Ends the recording at the time limit
    public final TalkRunnable timeoutRunnable = new TalkRunnable(this, 0);
    // Starts or ends the recording as the talk key is held or released, or tapped in tap to talk
    public final TalkRunnable stopRunnable = new TalkRunnable(this, 1);
    // Follows the recording while it goes on
    public final Runnable tickRunnable = new TalkRunnable(this, 2);
    public final Recorder recorder = new Recorder();
    public long startTime;
    public long endTime;
    public long elapsed;
    public boolean finished;
    public int level;
    public volatile boolean active;
    /**
     * The talk steps run one at a time on this thread, apart from the UI thread.
     */
    private final HandlerThread thread = new HandlerThread("talk");

    public TalkController(Main activity) {
        this.activity = activity;
        this.app = activity.app;
        this.session = app.session;
        thread.start();
        // The handler is made after start(), since the looper only exists from then on.
        handler = new Handler(thread.getLooper());
    }

    /** Plays the start or end sound when sounds are on */
    public void playSound(int rawRes) {
        if (app.settings.soundsEnabled) {
            // create gives null when the sound cannot be played, and then no sound plays.
            MediaPlayer player = MediaPlayer.create(app, rawRes);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each sound gets its own player, which is freed when the sound ends.
                        mp.release();
                    }
                });
                player.start();
            }
        }
    }

    /** Stops talking; with quit the talk thread ends too */
    public void release(boolean quit) {
        // Drops every pending talk step, the time limit and the tick included, before the state is
        // reset.
        handler.removeCallbacksAndMessages(null);
        if (active) {
            session.setRecorder(null);
            active = false;
        }
        if (quit) {
            // quitSafely still runs the messages already due. Delayed ones are dropped.
            thread.quitSafely();
        }
    }
}
