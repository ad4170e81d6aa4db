// Stand-in for Google Play Billing's SkuDetails: not the real library.
package com.android.billingclient.api;

public class SkuDetails {
    public final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
