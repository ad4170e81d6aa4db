/*
 * Retrofit callback for setReceipt that parses the raw body with FileStore.getJsonValue instead of
 * a converter. Only an HTTP success whose code field reads "1" counts, and its lpoint goes to the
 * purchase event with the presenter's activity; lpoint is null when absent. A failed status, an
 * unreadable body and a transport error all end in a log line, with no retry.
 */
package app.pay.billing;

import android.util.Log;

import com.ay.sdk.event.Event;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.sdk.core.util.FileStore;

/**
 * Handles the pay server's answer to setReceipt. Code "1" fires the purchase event with lpoint;
 * anything else is only logged.
 */
public class ReceiptCallback implements Callback<ResponseBody> {
    public final BillingPresenter presenter;

    public ReceiptCallback(BillingPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            try {
                // string() reads and closes the body, so the text is kept once and each key parses
                // it again.
                String json = response.body().string();
                // A numeric 1 also passes, since getJsonValue turns any value into its string
                // form.
                if ("1".equals(FileStore.getJsonValue(json, "code"))) {
                    Event.getInstance().purchaseEvent(presenter.mActivity, FileStore.getJsonValue(json, "lpoint"));
                } else {
                    Log.e(BillingPresenter.TAG, "setReceipt : " + FileStore.getJsonValue(json, "msg"));
                }
            } catch (IOException e) {
                Log.e(BillingPresenter.TAG, "setReceipt : " + e.getMessage());
            }
        } else {
            Log.e(BillingPresenter.TAG, "setReceipt : " + response.message());
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e(BillingPresenter.TAG, "setReceipt : " + t.getMessage());
    }
}
