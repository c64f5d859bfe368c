/*
 * Stand-in for the app store's billing service (a billing service, not rebuilt): it offers the
 * products it is given with offer(), as the store's listing of the app, and answers a purchase as
 * paid only for a product that a test's own call to purchaseForTest() bought, as unpaid otherwise.
 */
package storebilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    private static final Map<String, Product> products = new HashMap<>();

    private StoreBilling() {
    }

    /** The store lists the product at the price */
    public static synchronized void offer(String productId, String price) {
        products.put(productId, new Product(productId, price));
    }

    /** The product of the id, as the store lists it; null when it lists none */
    public static synchronized Product queryProduct(String productId) {
        return products.get(productId);
    }

    /** The purchase flow: paid only when a test bought the product */
    public static void launchPurchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(queryPurchases().contains(productId));
    }

    /** The products the user holds */
    public static synchronized List<String> queryPurchases() {
        return new ArrayList<>(purchased);
    }

    /** For tests only: the user now holds the product */
    public static synchronized void purchaseForTest(String productId) {
        purchased.add(productId);
    }

    /** For tests only: the user holds nothing and the store lists nothing */
    public static synchronized void resetForTest() {
        purchased.clear();
        products.clear();
    }
}
