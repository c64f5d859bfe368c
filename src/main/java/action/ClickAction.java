package action;

import android.view.View;

import com.brinevan.cb.api.ui.activity.Main;

/** A click on the main screen. Kind 18: change the nickname */
public class ClickAction implements View.OnClickListener {
    private final Main activity;
    private final int kind;

    public ClickAction(Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Only kind 18 acts: the dialog starts from the saved nickname, so an earlier unsaved edit
        // is dropped.
        if (kind == 18) {
            activity.pendingNickname = activity.app.settings.nickname;
            activity.showNicknameDialog(true);
        }
    }
}
