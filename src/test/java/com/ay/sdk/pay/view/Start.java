package com.ay.sdk.pay.view;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.pay.billing.PayOrderManager;

/**
 * The start: opens XQBControlActivity under Robolectric, as Android would for one purchase, and
 * prints what happened. Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        PayOrderManager.baseUrl = System.getProperty("payUrl", "http://127.0.0.1:8080/api/");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XQBControlActivity.class)
                .putExtra("productCode", System.getProperty("productCode", "gem_60"))
                .putExtra("tokenParams", System.getProperty("tokenParams", "token"))
                .putExtra("orderId", System.getProperty("orderId", "order-1"));
        Robolectric.buildActivity(XQBControlActivity.class, intent).setup();
        System.out.println("purchase flow launched for " + BillingClient.lastFlow.productId()
                + ", account id " + BillingClient.lastFlow.obfuscatedAccountId);
        System.out.println("user told: " + ShadowToast.getTextOfLatestToast());
    }
}
