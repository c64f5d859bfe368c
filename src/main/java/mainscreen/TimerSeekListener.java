package mainscreen;

import android.widget.SeekBar;
import android.widget.TextView;

import com.brinevan.cb.api.ui.activity.Main;

/** Shows the duration that the timer's seek bar stands at */
public class TimerSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final Main activity;
    private final TextView durationText;

    public TimerSeekListener(Main activity, TextView durationText) {
        this.activity = activity;
        this.durationText = durationText;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Uses the same 30-minute steps as the timer dialog: progress 4 shows 120 minutes,
        // formatted by formatDuration.
        durationText.setText(activity.formatDuration(progress * 30));
    }

    /**
     * Only the value matters, so touches need no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
