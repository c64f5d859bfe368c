package updates;

import com.google.android.gms.tasks.OnFailureListener;

import update.AppUpdateHelper;

/** Reports that the update check failed */
public class UpdateFailureListener implements OnFailureListener {
    private final AppUpdateHelper helper;

    public UpdateFailureListener(AppUpdateHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onFailure(Exception e) {
        // Logs the exception's message; one without a message logs a null value.
        helper.report(UpdateEvent.CHECK_APP_UPDATE_FAILED, e.getMessage());
    }
}
