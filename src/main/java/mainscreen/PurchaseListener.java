package mainscreen;

import com.brinevan.cb.api.ui.activity.Main;

/** Told by billing when the purchases change */
public class PurchaseListener {
    private final Main activity;
    private final int kind;

    public PurchaseListener(Main activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public void onPurchasesChanged() {
        // Any change in purchases makes Main look at the pro status again.
        activity.onProStatusChanged();
    }
}
