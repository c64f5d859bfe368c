package core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinevan.cb.api.ui.activity.Main;

/**
 * Follows the phone state, so the radio knows when a call is going on.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private final Main activity;
    private final int kind;

    public PhoneStateReceiver(Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The call state is read again on every broadcast. The end of a call clears inCall.
        activity.app.settings.reloadPhoneState();
        if (activity.app.settings.inCall) {
            // A call stops the message that plays; the waiting ones play after it
            activity.session.playbackQueue.stop();
        }
        // The screen refreshes whether or not a call is going on, so it always shows the current
        // call state.
        activity.requestRefresh();
    }
}
