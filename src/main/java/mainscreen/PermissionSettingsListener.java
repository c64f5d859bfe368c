package mainscreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.brinevan.cb.api.ui.activity.Main;

/** Opens the app's settings, where denied permissions can be granted */
public class PermissionSettingsListener implements DialogInterface.OnClickListener {
    private final Main activity;

    public PermissionSettingsListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package URI opens the settings on this app's own page rather than on the list of
        // apps.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
