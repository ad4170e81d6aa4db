/*
 * Runs a purchase step through runWhenConnected: a PurchaseQueryTask resends receipts for owned
 * purchases, then a SkuDetailsTask launches the purchase screen for ProductConfig.productId.
 */
package app.pay.billing;

import android.util.Log;

public class SkuQueryTask implements Runnable {
    public final BillingPresenter presenter;
    public final String productId;
    public final String accountId;

    public SkuQueryTask(BillingPresenter presenter, String productId, String accountId) {
        this.presenter = presenter;
        this.productId = productId;
        this.accountId = accountId;
    }

    @Override
    public void run() {
        presenter.runWhenConnected(new PurchaseQueryTask(presenter));
        Log.e(BillingPresenter.TAG, "querySkuDetailsAsync: ");
        presenter.runWhenConnected(new SkuDetailsTask(presenter));
    }

}
