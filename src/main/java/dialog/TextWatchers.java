package dialog;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextWatchers {

    /** Keeps a one-line entry on one line: removes line breaks */
    public static final TextWatcher DEFAULT = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Walks from the end so a deletion never shifts the indexes still to be checked. The
            // watcher keeps no state, so one instance can serve any number of fields.
            for (int i = s.length() - 1; i >= 0; i--) {
                if (s.charAt(i) == '\n') {
                    s.delete(i, i + 1);
                }
            }
        }
    };

    private TextWatchers() {
    }
}
