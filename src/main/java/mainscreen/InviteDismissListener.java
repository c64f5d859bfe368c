package mainscreen;

import android.content.DialogInterface;
import android.os.Message;

import com.brinevan.cb.api.ui.activity.Main;

/** Once the invitation is closed, its time-out and its notification go */
public class InviteDismissListener implements DialogInterface.OnDismissListener {
    private final Main activity;
    private final Message timeoutMessage;

    public InviteDismissListener(Main activity, Message timeoutMessage) {
        this.activity = activity;
        this.timeoutMessage = timeoutMessage;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removes the pending time-out by its what and obj, so it cannot fire after the dialog has
        // closed.
        activity.uiHandler.removeMessages(timeoutMessage.what, timeoutMessage.obj);
        // Notification 2 is cancelled too, however the dialog was closed.
        activity.notificationManager.cancel(2);
    }
}
