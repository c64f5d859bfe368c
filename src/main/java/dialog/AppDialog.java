package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinevan.cb.api.R;

/**
 * The app's dialog: a title, a message or content view, and up to three buttons (-1 positive,
 * -2 negative, -3 neutral) that close it after their listener has run.
 */
public class AppDialog {
    private final Context context;
    private final Dialog dialog;
    private final TextView titleView;
    private final Button[] buttons = new Button[3];
    private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];
    public String message;
    public String subtitle;
    public View contentView;
    public DialogInterface.OnShowListener showListener;
    public DialogInterface.OnDismissListener dismissListener;

    public AppDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // The platform title bar is dropped; titleView inside the layout shows the title instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        titleView = new TextView(context);
        titleView.setVisibility(View.GONE);
        for (int i = 0; i < buttons.length; i++) {
            // which is the DialogInterface constant for slot i: 0 → -1 positive, 1 → -2 negative,
            // 2 → -3 neutral.
            final int which = -1 - i;
            buttons[i] = new Button(context);
            buttons[i].setVisibility(View.GONE);
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at click time, so a listener set after construction still applies; with
                    // no listener the button only closes.
                    DialogInterface.OnClickListener listener = listeners[-1 - which];
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // The dialog always closes once the listener returns, so no button can keep it
                    // open.
                    dialog.dismiss();
                }
            });
        }
    }

    /** An information dialog with an OK button */
    public static AppDialog create(Context context, String message, String title) {
        AppDialog dialog = new AppDialog(context);
        dialog.message = message;
        if (title != null) {
            // The title view stays gone unless a title is given.
            dialog.titleView.setText(title);
            dialog.titleView.setVisibility(View.VISIBLE);
        }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), null);
        return dialog;
    }

    public void setTitle(int title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setButton(int which, String text, DialogInterface.OnClickListener listener) {
        // Only -1, -2 and -3 map inside the arrays; any other value throws
        // ArrayIndexOutOfBoundsException.
        buttons[-1 - which].setText(text);
        buttons[-1 - which].setVisibility(View.VISIBLE);
        listeners[-1 - which] = listener;
    }

    public Button getButton(int which) {
        return buttons[-1 - which];
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        // 16dp in pixels, e.g. 32 px at density 2.0.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(titleView);
        if (subtitle != null) {
            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitle);
            layout.addView(subtitleView);
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            layout.addView(messageView);
        }
        if (contentView != null) {
            layout.addView(contentView);
        }
        LinearLayout buttonBar = new LinearLayout(context);
        buttonBar.setGravity(android.view.Gravity.END);
        // Neutral first, then negative, then positive at the end
        for (int i = buttons.length - 1; i >= 0; i--) {
            buttonBar.addView(buttons[i]);
        }
        layout.addView(buttonBar);
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both listeners are read only here, so set them before calling show.
        dialog.setOnShowListener(showListener);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }
}
