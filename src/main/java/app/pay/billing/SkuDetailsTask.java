package app.pay.billing;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import app.sdk.core.config.ProductConfig;

public class SkuDetailsTask implements Runnable {

    public final BillingPresenter presenter;

    public SkuDetailsTask(BillingPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        // The feature string is passed as written, and only an OK response selects the
        // product-details branch.
        BillingResult result = presenter.mBillingClient.isFeatureSupported("fff");
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            // A single product, typed as in-app, is requested.
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(ProductConfig.productId)
                    .setProductType(BillingClient.SkuType.INAPP)
                    .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            presenter.mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // On failure or an empty result this branch only logs the code;
                            // nothing is shown to the user.
                            if ((BillingClient.BillingResponseCode.OK
                                    == billingResult.getResponseCode())
                                    && !productDetailsList.isEmpty()) {
                                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        new ArrayList<>();
                                // Only one product was requested, so the first details entry is
                                // the one launched.
                                productDetailsParamsList.add(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetailsList.get(0))
                                                .build());

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setObfuscatedAccountId(ProductConfig.orderId)
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();
                                // Launch the billing flow
                                presenter.mBillingClient.launchBillingFlow(presenter.mActivity,  billingFlowParams);
                            } else {
                                Log.e(BillingPresenter.TAG, "onProductDetailsResponse: " + billingResult.getResponseCode());
                            }
                        }
                    });
        } else {
            // This branch queries the SKU details API with the same single product id.
            List<String> skuIDs = new ArrayList<>();
            skuIDs.add(ProductConfig.productId);
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuIDs).setType(BillingClient.SkuType.INAPP);

            presenter.mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                        // An OK reply with no SKU shows "Failure" through the host.
                        if(list == null || list.size() <= 0){
                            BillingPresenter.showMessage(presenter, "Failure");
                            return;
                        }

                        // Each returned SKU gets its own launchBillingFlow call.
                        for (final SkuDetails skuDetails : list) {
                            BillingFlowParams flowParams;

                            // The order id is attached as the account id only when
                            // ProductConfig.productId is non-empty.
                            if (!TextUtils.isEmpty(ProductConfig.productId)) {
                                // 添加 accountId
                                flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .setObfuscatedAccountId(ProductConfig.orderId)
                                        .build();
                            } else {
                                flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();
                            }

                            // 执行购买流程
                            presenter.mBillingClient.launchBillingFlow(presenter.mActivity, flowParams);
                        }
                    } else {
                        // The code and debug text are joined with no separator; for example, code
                        // 3 and text x give "responseCode : 3x".
                        String message = "responseCode : " + billingResult.getResponseCode() + billingResult.getDebugMessage();
                        BillingPresenter.showMessage(presenter, message);
                    }
                }
            });
        }

    }

}
