package mainscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brinevan.cb.api.ui.activity.Main;

/** Puts the cursor into the dialog's entry and opens the keyboard */
public class DialogShowListener implements DialogInterface.OnShowListener {
    private final Main activity;
    private final EditText editText;
    private final int kind;

    public DialogShowListener(Main activity, EditText editText, int kind) {
        this.activity = activity;
        this.editText = editText;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        editText.requestFocus();
        // Puts the cursor after any text already there, so typing adds to it instead of starting
        // at the front.
        editText.setSelection(editText.getText().length());
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it. This happens on show, once the
        // entry can take focus.
        input.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
