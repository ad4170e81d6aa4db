// Stand-in for Google Play Billing's Purchase: not the real library. Its token comes from the original
// JSON, and its signature is a digest of that JSON, where the real store signs it with its key.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public final String originalJson;
    public final int purchaseState;

    public Purchase(String originalJson, int purchaseState) {
        this.originalJson = originalJson;
        this.purchaseState = purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return UUID.nameUUIDFromBytes(originalJson.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        try {
            return new JSONObject(originalJson).getString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }
}
