package updates;

import update.AppUpdateHelper;

/** Hears how an update's install goes */
public class InstallStateListener {
    private final AppUpdateHelper helper;

    public InstallStateListener(AppUpdateHelper helper) {
        this.helper = helper;
    }

    /**
     * Every state is logged as APP_UPDATE_AVAILABLE, with the state as the value.
     */
    public void onStateUpdate(Object state) {
        helper.report(UpdateEvent.APP_UPDATE_AVAILABLE, state);
    }
}
