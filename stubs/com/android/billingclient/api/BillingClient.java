// Stand-in for Google Play Billing's BillingClient, which no registry here serves: not the real library.
// The store is this process: listeners are called at once on the calling thread, and it answers unpaid
// unless a test's own call sets pays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /** Items the account owns and has not consumed, shared by every client as the store's account is. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** Only a test sets this: the purchase flow then pays instead of being canceled. */
    public static boolean pays;
    /** The answer to isFeatureSupported. */
    public static int featureCode = BillingResponseCode.OK;
    /** The last purchase flow launched. */
    public static BillingFlowParams lastFlow;

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        public PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public final PurchasesUpdatedListener listener;
    public boolean ready;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always reports OK and the client never disconnects here. The real client can report
     * codes such as BILLING_UNAVAILABLE and later call onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * The feature argument is ignored and every feature gets the one static code, whereas the real
     * client answers per feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(featureCode, "");
    }

    /**
     * Every non-empty id gets details, whereas the real store returns only products set up for the
     * app.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (product.productId != null && !product.productId.isEmpty()) {
                details.add(new ProductDetails(product.productId));
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            if (sku != null && !sku.isEmpty()) {
                details.add(new SkuDetails(sku));
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params;
        if (!pays) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null);
        } else {
            Map<String, Object> json = new HashMap<>();
            json.put("productId", params.productId());
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("purchaseTime", System.currentTimeMillis());
            Purchase purchase = new Purchase(new Gson().toJson(json), 1);
            owned.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * The type is ignored and all owned purchases come back, whereas the real client returns only
     * those of the type asked for.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                it.remove();
                code = BillingResponseCode.OK;
                break;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(code, ""), params.purchaseToken);
    }
}
