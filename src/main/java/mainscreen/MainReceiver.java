package mainscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.brinevan.cb.api.ui.activity.Main;

/**
 * The main screen's receivers: the media button (talk and skip), and by kind 0 connectivity
 * changes and 1 the ongoing notification's state.
 */
public class MainReceiver extends BroadcastReceiver {
    private final Main activity;
    private final int kind;

    public MainReceiver(Main activity) {
        // Kind -1 is the media button receiver.
        this(activity, -1);
    }

    public MainReceiver(Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case -1:
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // With the headset setting off, the press is not handled here and goes on to other
                // receivers.
                if (event != null && activity.app.settings.useHeadset) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        activity.onKeyDown(event.getKeyCode(), event);
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        activity.onKeyUp(event.getKeyCode(), event);
                    }
                    // For an ordered broadcast, this stops lower-priority receivers from handling
                    // the same press.
                    abortBroadcast();
                }
                break;
            case 0:
                // Connectivity changes only matter while a session is active.
                if (activity.session.isActive()) {
                    activity.session.refresh();
                }
                break;
            case 1:
                activity.requestRefresh();
                break;
        }
    }
}
