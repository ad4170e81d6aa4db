// Stand-in for Google Play Billing's BillingFlowParams: not the real library.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    public String obfuscatedAccountId;
    public List<ProductDetailsParams> productDetailsParamsList;
    public SkuDetails skuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setObfuscatedAccountId(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        return this;
    }

    public BillingFlowParams setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
        this.productDetailsParamsList = productDetailsParamsList;
        return this;
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    /**
     * Returns the same object without checks, whereas the real builder throws when no product or
     * SKU details were set.
     */
    public BillingFlowParams build() {
        return this;
    }

    /** The product that the flow buys. */
    public String productId() {
        return skuDetails != null ? skuDetails.getSku() : productDetailsParamsList.get(0).productDetails.productId;
    }

    public static class ProductDetailsParams {
        public ProductDetails productDetails;

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
            this.productDetails = productDetails;
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }
}
