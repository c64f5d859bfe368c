package runnable;

import com.brinevan.cb.api.ui.activity.Main;

/** Updates the main screen when run */
public class ActivityRunnable implements Runnable {
    private final Main activity;
    private final int kind;

    public ActivityRunnable(Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // When this runs, the update is scheduled rather than done.
        activity.scheduleUpdate();
    }
}
