/*
 * Wraps a Google Play BillingClient behind one shared presenter. Work is queued with
 * runWhenConnected, which builds and connects a client when none is ready, and every client it
 * builds reports purchase results to mPurchasesUpdatedListener. On success that listener consumes
 * the purchases and passes each one's signature and JSON to the host activity's PayOrderManager
 * for server verification. On failure it turns the response code into a message shown on the host
 * activity's UI thread. mHost must be set to an XQBControlActivity.BillingCallback before results
 * arrive; without it, purchases are still consumed but are neither verified nor reported.
 */
package app.pay.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ay.sdk.pay.view.XQBControlActivity;

import java.util.List;

import app.sdk.core.pay.view.MessageRunnable;

public class BillingPresenter {
    public static final String TAG = "GooglePlayBilPresenter";

    public Host mHost;
    public Activity mActivity;

    public BillingClient mBillingClient;
    /**
     * An empty marker type: the code casts mHost to XQBControlActivity.BillingCallback, so a host
     * of any other type makes those casts throw ClassCastException.
     */
    public interface Host {

    }
    public PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
            Log.d(TAG, "mPurchasesUpdatedListener");
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only purchases in state 1 are consumed, but the loop below sends every purchase
                // in the list for verification, whatever its state.
                consumePurchases(purchaseList);
            for (Purchase purchase : purchaseList) {
                String purchaseSignature = purchase.getSignature();
                String purchaseInfo = purchase.getOriginalJson();
                if (mHost != null) {
                   XQBControlActivity.BillingCallback callback = (XQBControlActivity.BillingCallback)mHost;
                    // The activity is notified first. Verification then uses the activity's
                    // current productCode and tokenParams, not values taken from the purchase.
                    callback.activity.onPurchaseUpdated();
                    callback.activity.payOrderManager.verifyPurchase(callback.activity,callback.activity.productCode,callback.activity.tokenParams, purchaseSignature, purchaseInfo);
                }

            }
            } else {
                String message = null;
                // Known codes map to fixed texts, and ERROR uses the library's debug message. Any
                // other code falls back to the code plus the debug message; for example, code 42
                // with debug text x gives "responseCode : 42   x".
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        message ="user canceled";
                        break;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        message = "service unavailable";
                        break;
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        message = "billing unavailable";
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        message = "item unavailable";
                        break;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        message = "developer unavailable";
                        break;
                    case BillingClient.BillingResponseCode.ERROR:
                        message = billingResult.getDebugMessage();
                        break;
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        message = "item already owned";
                        break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                        message = "item not owned";
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                        message = "feature not supported";
                        break;
                    default:
                        message = ("responseCode : " + billingResult.getResponseCode()+ "   " + billingResult.getDebugMessage());
                        break;
                }
                // The message goes through the host, so nothing is shown when mHost is unset or
                // its activity is finishing.
                showMessage(BillingPresenter.this, message);
                Log.e(TAG, billingResult.getResponseCode() + "'");
            }
        }
    };

    public static volatile BillingPresenter sInstance;

    /**
     * One instance serves the app. It keeps the activity from the latest call, so an earlier,
     * finished activity is released and not used for a later purchase flow.
     */
    public static BillingPresenter getInstance(Activity activity) {
        // This is double-checked locking. The volatile field makes a fully built instance visible
        // to other threads, and the second null check inside the lock stops two racing first
        // callers from each creating one.
        if (null == sInstance) {
            synchronized (BillingPresenter.class) {
                if (null == sInstance) {
                    sInstance = new BillingPresenter(activity);
                }
            }
        }
        sInstance.mActivity = activity;
        return sInstance;
    }

    public BillingPresenter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Static so that the task classes can report through a presenter reference, which must not be
     * null. The message runnable is posted to the host activity's UI thread and is skipped when
     * that activity is finishing.
     */
    public static void showMessage(BillingPresenter presenter, String message) {
        if (presenter.mHost != null) {
            final XQBControlActivity.BillingCallback callback = (XQBControlActivity.BillingCallback)presenter.mHost;
            if (!callback.activity.isFinishing()) {
                callback.activity.runOnUiThread(new MessageRunnable(callback, message));
            }
        }
    }

    /**
     * 客户端已连接时直接执行，否则先建立连接再执行
     */
    public final void runWhenConnected(final Runnable runnable) {
        // A ready client runs the task at once, synchronously on the caller's thread.
        if (mBillingClient != null && mBillingClient.isReady()) {
            runnable.run();
        } else {
            // Otherwise a fresh client replaces the field. It is wired to
            // mPurchasesUpdatedListener with pending purchases enabled, and the runnable is handed
            // to a ConnectionListener with this presenter instead of being run here.
            mBillingClient = BillingClient.newBuilder(mActivity)
                    .setListener(mPurchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            mBillingClient.startConnection(new ConnectionListener(this, runnable));
        }
    }

    /**
     * Queues one consume per purchase in state 1, each through runWhenConnected and keyed by that
     * purchase's token; purchases in other states are skipped. Consuming lets the same in-app
     * product be bought again.
     */
    public void consumePurchases(List<Purchase> purchases) {
        for (final Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == 1) {
                runWhenConnected(new Runnable() {
                    @Override
                    public void run() {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {

                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            }
                        });
                    }
                });
            }
        }
    }

}
