// Stand-in for Google Play Billing's SkuDetailsParams: not the real library.
package com.android.billingclient.api;

import java.util.List;

/**
 * build() here accepts a missing SKU list or type, unlike Play Billing, which throws.
 */
public class SkuDetailsParams {
    public List<String> skusList;
    public String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
