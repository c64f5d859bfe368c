package mainscreen;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brinevan.cb.api.ui.activity.Main;

/**
 * The nickname dialog's buttons. The entry, the editing flag and the button pressed all go to
 * Main.onNicknameDialogResult.
 */
public class NicknameDialogListener implements DialogInterface.OnClickListener {
    private final Main activity;
    private final EditText editText;
    private final boolean editing;

    public NicknameDialogListener(Main activity, EditText editText, boolean editing) {
        this.activity = activity;
        this.editText = editText;
        this.editing = editing;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Main.onNicknameDialogResult(activity, editText, editing, which);
    }
}
