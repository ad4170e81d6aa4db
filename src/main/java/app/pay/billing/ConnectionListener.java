/*
 * Gates a task on the billing client's setup result. The task runs inline inside the setup
 * callback, on whatever thread the client uses, and on any non-OK code it is dropped, not kept for
 * later. A disconnect is only logged, so nothing here reconnects.
 */
package app.pay.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

/**
 * Runs the task once the billing client is connected. Any other setup result is shown to the user.
 */
public class ConnectionListener implements BillingClientStateListener {
    public final BillingPresenter presenter;
    public final Runnable runnable;

    public ConnectionListener(BillingPresenter presenter, Runnable runnable) {
        this.presenter = presenter;
        this.runnable = runnable;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            runnable.run();
        } else {
            // For BILLING_UNAVAILABLE with debug text "no store", the user sees "responseCode : 3
            // no store".
            BillingPresenter.showMessage(presenter, "responseCode : " + billingResult.getResponseCode() + "   " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(BillingPresenter.TAG, "onBillingServiceDisconnected");
    }
}
