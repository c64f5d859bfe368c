package setup;

import com.brinevan.cb.api.ui.activity.Main;

import core.Permissions;

import steps.SetupStep;

/**
 * The first steps of the main screen: asking for the permissions the radio needs.
 */
public class SetupFlow {
    private final Main activity;
    /**
     * Holds a SetupStep; null until start runs.
     */
    public Object step;

    public SetupFlow(Main activity) {
        this.activity = activity;
    }

    /** Asks for the missing permissions, or is done */
    public void start() {
        if (Permissions.areGranted(activity, Permissions.REQUIRED)) {
            step = SetupStep.DONE;
        } else {
            step = SetupStep.CHECK_PERMISSIONS;
            // The launcher takes an array, so the required list is copied into one.
            activity.permissionLauncher.launch(Permissions.REQUIRED.toArray(new String[0]));
        }
    }

    public void next() {
        step = SetupStep.DONE;
    }
}
