package mainscreen;

import android.content.DialogInterface;

import com.brinevan.cb.api.ui.activity.Main;

/** Accepts another user's invitation */
public class InviteDialogListener implements DialogInterface.OnClickListener {
    private final Main activity;
    private final int requestId;

    public InviteDialogListener(Main activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Always answers yes for this request id, whichever button was pressed.
        activity.session.answerInvite(requestId, true);
    }
}
