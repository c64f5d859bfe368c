package mainscreen;

import com.brinevan.cb.api.ui.activity.Main;

/** Refreshes the main screen's controls when run */
public class DeferredAction implements Runnable {
    private final Main activity;
    private final int kind;

    public DeferredAction(Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Whoever posts this decides when it runs; what gets redrawn is up to the activity.
        activity.requestRefresh();
    }
}
