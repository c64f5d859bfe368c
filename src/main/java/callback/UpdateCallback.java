package callback;

import update.AppUpdateHelper;

import updates.UpdateEvent;

/** Gets the update information of a successful check */
public class UpdateCallback {
    private final AppUpdateHelper helper;
    private final int kind;

    public UpdateCallback(AppUpdateHelper helper, int kind) {
        this.helper = helper;
        this.kind = kind;
        // The newest callback replaces any earlier one.
        helper.callback = this;
    }

    public void onUpdateInfo(Object info) {
        // A callback replaced by a newer one reports nothing.
        if (helper.callback == this) {
            helper.report(UpdateEvent.APP_UPDATE_AVAILABLE, info);
        }
    }
}
