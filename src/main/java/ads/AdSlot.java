package ads;

import android.view.View;
import android.view.ViewGroup;

/** A place on the screen that shows an ad view */
public class AdSlot {
    final View view;

    AdSlot(View view) {
        this.view = view;
    }

    public void destroy() {
        // Only an attached view is removed, so a second call does nothing.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
