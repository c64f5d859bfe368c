package billing;

import core.App;

import java.util.ArrayList;
import java.util.List;

import mainscreen.PurchaseListener;

import storebilling.StoreBilling;

/**
 * The pro subscription through the store: the product on sale, the active subscription, and the
 * listeners told when it changes.
 */
public class BillingManager {
    /**
     * The product queried, bought and stored in a Subscription.
     */
    public static final String PRODUCT_ID = "cb_pro";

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

    /**
     * Reads the purchases again and tells the listeners when the subscription changed; the store
     * answers on the main looper, after the call has returned
     */
    public void refresh() {
        App.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper.
                boolean held = StoreBilling.queryPurchases().contains(PRODUCT_ID);
                // Marked loaded after every query, changed or not.
                app.settings.purchasesLoaded = true;
                // Listeners are told only when held and not held swap, not on every refresh.
                if (held != (subscriptions.active != null)) {
                    subscriptions.active = held ? new Subscription(PRODUCT_ID) : null;
                    // A copy, so a listener may add or remove listeners while being told.
                    for (PurchaseListener listener : new ArrayList<>(listeners)) {
                        listener.onPurchasesChanged();
                    }
                }
            }
        });
    }

    /** The product on sale, or null when the store has none */
    public StoreBilling.Product getProduct() {
        // May be null when the store has no such product.
        return StoreBilling.queryProduct(PRODUCT_ID);
    }

    /**
     * Starts the purchase; done runs once it was paid. The screen that listens reads the
     * purchases back with refresh when it resumes.
     */
    public void purchase(final Runnable done) {
        StoreBilling.launchPurchase(PRODUCT_ID, new StoreBilling.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean paid) {
                if (paid) {
                    // done runs on the main looper; an unpaid result never runs it.
                    App.mainHandler.post(done);
                }
            }
        });
    }
}
