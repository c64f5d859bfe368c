package update;

import androidx.activity.result.ActivityResultRegistry;

import callback.UpdateCallback;

import com.brinevan.cb.api.ui.activity.Main;

import core.App;

import updates.InstallStateListener;
import updates.UpdateEvent;

/**
 * The in-app update check: the store's update manager, and the report of how the check goes.
 */
public class AppUpdateHelper {
    private final App app;
    public final Object manager;
    public final Object listener;
    public UpdateCallback callback;
    public boolean closed;

    public AppUpdateHelper(App app, ActivityResultRegistry registry, Main activity) {
        this.app = app;
        R7.d_2 updateManager = new R7.d_2(app);
        manager = updateManager;
        // The listener is handed this helper during construction; its only call back is report.
        listener = new InstallStateListener(this);
        updateManager.b.a(listener);
    }

    public void report(UpdateEvent event, Object value) {
        // A null value is passed on as null, not as the text "null".
        app.analytics.logEvent(event.name(), value == null ? null : String.valueOf(value));
    }
}
