package consent;

import com.brinevan.cb.api.ui.activity.Main;

import dialog.AppDialog;

/** When consent is done: the progress dialog closes and the consent button follows the status */
public class ConsentCallback implements Runnable {
    private final int kind;
    private final Main activity;
    private final AppDialog progress;

    public ConsentCallback(int kind, Main activity, AppDialog progress) {
        this.kind = kind;
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The dialog closes first. Then the button shows the consent status as it now stands.
        progress.dismiss();
        activity.updateConsentButton();
    }
}
