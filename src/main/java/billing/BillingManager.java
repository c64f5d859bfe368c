package billing;

import core.App;

import java.util.ArrayList;
import java.util.List;

import mainscreen.PurchaseListener;

/**
 * The pro subscription: the product on sale, the active subscription, and who hears of changes.
 */
public class BillingManager {
    private final App app;
    public final List<PurchaseListener> listeners = new ArrayList<>();
    public final Subscriptions subscriptions = new Subscriptions();

    public BillingManager(App app) {
        this.app = app;
    }

    /** The subscriptions the user holds */
    public static class Subscriptions {
        Subscription active;

        public Subscription getActive() {
            return active;
        }
    }

    /** Reads the purchases again */
    public void refresh() {
    }

    /** The product on sale, or null when the store has none */
    public Object getProduct() {
        return null;
    }
}
