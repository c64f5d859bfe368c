/*
 * Stand-in for the app store's billing service (a billing service, not rebuilt): it offers the
 * products it is given and answers every purchase as unpaid. Only a test's own call to
 * purchaseForTest() makes a purchase.
 */
package storebilling;

import java.util.ArrayList;
import java.util.List;

public final class StoreBilling {

    /** A product on sale */
    public static final class Product {
        public final String id;
        public final String price;

        Product(String id, String price) {
            this.id = id;
            this.price = price;
        }
    }

    /** Told how a purchase ended */
    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static final List<String> purchased = new ArrayList<>();

    private StoreBilling() {
    }

    /** The product of the id, as the store lists it */
    public static Product queryProduct(String productId) {
        return new Product(productId, "1.99");
    }

    /** The purchase flow: the stand-in answers that it was not paid */
    public static void launchPurchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(false);
    }

    /** The products the user holds */
    public static synchronized List<String> queryPurchases() {
        return new ArrayList<>(purchased);
    }

    /** For tests only: the user now holds the product */
    public static synchronized void purchaseForTest(String productId) {
        purchased.add(productId);
    }

    /** For tests only: the user holds nothing */
    public static synchronized void resetForTest() {
        purchased.clear();
    }
}
