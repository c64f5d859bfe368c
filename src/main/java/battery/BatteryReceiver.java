package battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.brinevan.cb.api.ui.activity.Main;

/** Keeps the screen on while the phone charges, as in a car */
public class BatteryReceiver extends BroadcastReceiver {
    private final Main activity;

    public BatteryReceiver(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_PLUGGED is 0 on battery and nonzero for any power source; a missing extra counts
        // as unplugged.
        activity.keepScreenOn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        activity.updateWakeLock();
    }
}
