package com.ay.sdk.pay.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.pay.billing.BillingPresenter;
import app.pay.billing.PayOrderManager;
import app.pay.billing.SkuQueryTask;
import app.sdk.core.config.ProductConfig;
import app.sdk.core.pay.view.PayView;

/**
 * Opened for one purchase with the extras "productCode", "tokenParams" and "orderId". It finishes
 * with the pay result once the pay server has answered.
 */
public class XQBControlActivity extends Activity implements PayView {
    public static final String TAG = "XQBControlActivity";

    public String productCode;
    public String tokenParams;
    public PayOrderManager payOrderManager;

    public static class BillingCallback implements BillingPresenter.Host {
        public final XQBControlActivity activity;

        public BillingCallback(XQBControlActivity activity) {
            this.activity = activity;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productCode = getIntent().getStringExtra("productCode");
        tokenParams = getIntent().getStringExtra("tokenParams");
        String orderId = getIntent().getStringExtra("orderId");
        ProductConfig.productId = productCode;
        ProductConfig.orderId = orderId;
        payOrderManager = new PayOrderManager(this);
        BillingPresenter presenter = BillingPresenter.getInstance(this);
        presenter.mHost = new BillingCallback(this);
        payOrderManager.retryMissOrders();
        new SkuQueryTask(presenter, productCode, orderId).run();
    }

    /**
     * The purchase went through the store and is about to be verified.
     */
    public void onPurchaseUpdated() {
        Log.e(TAG, "onPurchaseUpdated: " + productCode);
    }

    /**
     * Called from OkHttp's threads with the pay server's verdict.
     */
    public void onPayResult(final boolean success, String data, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(success ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("msg", message));
                finish();
            }
        });
    }
}
