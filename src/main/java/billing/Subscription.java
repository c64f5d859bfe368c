package billing;

/** An active subscription */
public class Subscription {
    /**
     * Set by BillingManager to PRODUCT_ID.
     */
    public final String productId;

    public Subscription(String productId) {
        this.productId = productId;
    }
}
