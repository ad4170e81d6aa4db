/*
 * Looks up the user's owned in-app purchases on a connected BillingClient. For each purchase in
 * state 1, it sends that purchase's JSON and signature with the current role fields to the pay
 * server's receipt endpoint, then asks the presenter to consume purchases. It uses
 * presenter.mBillingClient directly, so it must run through BillingPresenter.runWhenConnected. The
 * server reply goes to ReceiptCallback.
 */
package app.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.ay.sdk.app.SPApp;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.api.PayApi;
import app.sdk.core.config.RoleConfig;

public class PurchaseQueryTask implements Runnable{
    public final BillingPresenter presenter;
    public PurchaseQueryTask(BillingPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        // Only in-app purchases are queried, and the answer arrives asynchronously in the
        // listener.
        presenter.mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                // A failed query or an empty list does nothing.
                if ((BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) && !list.isEmpty()) {
                    if (list.size() > 0) {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == 1) {
                                String purchaseInfo = purchase.getOriginalJson();
                                String purchaseSignature = purchase.getSignature();
                                // Unlike the request from verifyPurchase, this one carries no
                                // orderID or tokenParams.
                                HashMap<String, String> map = new HashMap<>();
                                map.put("purchaseData", purchaseInfo);
                                map.put("dataSignature", purchaseSignature);
                                map.put("siteCode", "ADBZENANDROID");
                                map.put("passport", RoleConfig.passport);
                                map.put("gameCode", "ADBZEN");
                                map.put("serverCode", RoleConfig.serverCode);
                                map.put("roleid", RoleConfig.roleId);
                                map.put("packageName",
                                        SPApp.getApplicationInstance().getApplicationContext().getPackageName());
                                map.put("os", "android");
                                map.put("language", "English");
                                OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                                        .connectTimeout(15, TimeUnit.SECONDS)
                                        .readTimeout(20, TimeUnit.SECONDS)
                                        .writeTimeout(20, TimeUnit.SECONDS)
                                        .retryOnConnectionFailure(false);
                                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                                // BASIC logs the request and response lines of each call.
                                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
                                httpBuilder.addInterceptor(logging);
                                // 补发未完成订单的收据
                                new Retrofit.Builder().baseUrl(PayOrderManager.baseUrl)
                                        .client(httpBuilder.build()).addConverterFactory(GsonConverterFactory.create())
                                        .build().create(PayApi.class).setReceipt(map).enqueue(new ReceiptCallback(presenter));
                                // consumePurchases gets the whole list and consumes only the
                                // entries in state 1.
                                presenter.consumePurchases(list);
                            }
                        }
                    }
                }
            }
        });

    }

}
