package mainscreen;

import com.brinevan.cb.api.ui.activity.Main;

/**
 * A step of push to talk on the talk thread. Kind 0: the time limit; 1: follow the talk key;
 * 2: the tick while recording.
 */
public class TalkRunnable implements Runnable {
    private final TalkController controller;
    private final int kind;

    TalkRunnable(TalkController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        Main activity = controller.activity;
        switch (kind) {
            case 0:
                // Posted for the end of the talk time, and again at once when the talk ends
                if (controller.active) {
                    // Clearing the key stops the next follow-the-key step from starting the talk
                    // again.
                    activity.talkKeyHeld = false;
                    controller.finished = true;
                    activity.setTransmitting(false);
                }
                break;
            case 1:
                if (activity.talkKeyHeld && !controller.active) {
                    // canTalk(true) may refuse. Then the key stays held but nothing is sent.
                    if (activity.canTalk(true)) {
                        activity.setTransmitting(true);
                    }
                } else if (controller.active && (!activity.talkKeyHeld || controller.app.settings.inputMode == 1)) {
                    // Hold to talk ends at the release; tap to talk (input mode 1) at the next tap
                    activity.setTransmitting(false);
                }
                break;
            case 2:
                if (controller.active) {
                    // Wall-clock time since the start, updated every 100 ms.
                    controller.elapsed = System.currentTimeMillis() - controller.startTime;
                    activity.updateTalkProgress();
                    // Posts itself again. The chain stops once active is false.
                    controller.handler.postDelayed(this, 100L);
                }
                break;
        }
    }
}
