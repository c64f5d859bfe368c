package action;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brinevan.cb.api.ui.activity.Main;

/** A text dialog's button. Kind 2: OK saves and sends the status message */
public class InputDialogAction implements DialogInterface.OnClickListener {
    private final int kind;
    private final Main activity;
    private final EditText editText;

    public InputDialogAction(int kind, Main activity, EditText editText) {
        this.kind = kind;
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Other kinds, and the negative or neutral button, do nothing.
        if (kind == 2 && which == DialogInterface.BUTTON_POSITIVE) {
            // Trimmed, so surrounding spaces are neither saved nor sent; the setting is saved
            // before the session sends it and the button is redrawn.
            String status = editText.getText().toString().trim();
            activity.app.settings.setStatusMessage(status);
            activity.session.sendStatus(status);
            activity.updateStatusButton();
        }
    }
}
