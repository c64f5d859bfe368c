package core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public final class Permissions {

    /**
     * What the radio needs: the microphone to talk, the location for the distance filter, the
     * phone state so that nothing plays during a call
     */
    public static final List<String> REQUIRED = Arrays.asList("android.permission.RECORD_AUDIO", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_PHONE_STATE");

    private Permissions() {
    }

    public static boolean areGranted(Context context, List<String> permissions) {
        for (String permission : permissions) {
            // An empty list counts as granted. checkSelfPermission needs Android 6.0 or later.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions that are missing; true when it had to ask */
    public static boolean shouldRequest(Activity activity, List<String> permissions) {
        if (areGranted(activity, permissions)) {
            return false;
        }
        // This asks for the whole list, including permissions already granted. Request code 1 is
        // what the activity's result callback receives.
        activity.requestPermissions(permissions.toArray(new String[0]), 1);
        return true;
    }
}
