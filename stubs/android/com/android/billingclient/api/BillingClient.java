// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
// only the members the app calls. It answers as an unpaid account: see BillingClient.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects at once and answers from the account below: by default it owns no purchases and the
 * store knows no products, so every query comes back empty. Only tests add to them. Callbacks run
 * on the main looper, as Play's do.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int SERVICE_DISCONNECTED = -1;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The store's products and the account's purchases. Empty unless a test adds to them. */
    public static final List<ProductDetails> catalogue = Collections.synchronizedList(new ArrayList<>());
    public static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!connected) {
            main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        // Every purchase this stand-in makes is a one-time (in-app) product.
        List<Purchase> purchases = new ArrayList<>();
        if (params.getProductType().equals(ProductType.INAPP)) {
            synchronized (owned) {
                purchases.addAll(owned);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (catalogue) {
            for (QueryProductDetailsParams.Product wanted : params.getProductList())
                for (ProductDetails details : catalogue)
                    if (details.getProductId().equals(wanted.getProductId()))
                        found.add(details);
        }
        int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> responseListener.onProductDetailsResponse(result(code), found));
    }

    /**
     * Buys the product for the account: the purchase is owned from now on and reported to the
     * purchases listener, as the Play purchase screen does once the user confirms.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        ProductDetails details = params.getProductDetailsParamsList().get(0).getProductDetails();
        if (!catalogue.contains(details))
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        long now = System.currentTimeMillis();
        String token = "token." + details.getProductId() + "." + now;
        Purchase purchase = new Purchase("{\"orderId\":\"GPA." + now + "\",\"productId\":\"" + details.getProductId()
                + "\",\"purchaseTime\":" + now + ",\"purchaseToken\":\"" + token + "\"}", "");
        owned.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }

    /** A consumed purchase is no longer owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed;
        synchronized (owned) {
            removed = owned.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE;
        main.post(() -> responseListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }
}
