package mainscreen;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.brinevan.cb.api.ui.activity.Main;

import contract.PeerRequest;

/** Sends the chosen timer, in 30-minute steps, to the user who asked for it */
public class TimerDialogListener implements DialogInterface.OnClickListener {
    private final Main activity;
    private final PeerRequest request;
    private final SeekBar seekBar;
    private final String peerId;
    private final CheckBox checkBox;
    private final String title;

    public TimerDialogListener(Main activity, PeerRequest request, SeekBar seekBar, String peerId, CheckBox checkBox, String title) {
        this.activity = activity;
        this.request = request;
        this.seekBar = seekBar;
        this.peerId = peerId;
        this.checkBox = checkBox;
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each seek bar step is 30 minutes, so progress 3 gives 90.
        int minutes = seekBar.getProgress() * 30;
        // The choice is kept in the settings before it is sent.
        activity.app.settings.setTimerMinutes(minutes);
        activity.session.sendTimer(request, peerId, minutes, checkBox.isChecked());
    }
}
