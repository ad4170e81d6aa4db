// Stand-in for Google Play Billing's ProductDetails: not the real library.
package com.android.billingclient.api;

public class ProductDetails {
    public final String productId;

    public ProductDetails(String productId) {
        this.productId = productId;
    }
}
