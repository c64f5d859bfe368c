package mainscreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.brinevan.cb.api.ui.activity.Main;

import core.App;

import util.UiUtils;

/**
 * A main screen dialog's button. Kind 0: the location settings; 3: rate the app; 4: leave the
 * private room.
 */
public class MainDialogListener implements DialogInterface.OnClickListener {
    private final Main activity;
    private final int kind;

    public MainDialogListener(Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other kind does nothing, and which button was pressed is never looked at. Each click
        // acts once.
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case 3:
                UiUtils.openUrl(activity, App.getStoreUrl());
                break;
            case 4:
                activity.session.leaveRoom();
                break;
        }
    }
}
