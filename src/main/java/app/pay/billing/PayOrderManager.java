/*
 * Verifies completed Google Play purchases with the pay server and resends requests whose result
 * never came back. verifyPurchase first saves the request fields as JSON in a file named after
 * ProductConfig.orderId under the app's files directory, then posts them to the feedback endpoint.
 * A reply with code "1" records a purchase event, deletes the saved file and reports success to
 * the pay view; any other outcome reports failure and leaves the file. retryMissOrders later walks
 * that directory, uses loadMissOrder to read each file and raise its attempt count, and resends
 * the saved fields. State is shared through ProductConfig and RoleConfig statics.
 */
package app.pay.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ay.sdk.app.SPApp;
import com.ay.sdk.event.Event;
import com.ay.sdk.pay.view.XQBControlActivity;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.api.PayApi;
import app.sdk.core.config.ProductConfig;
import app.sdk.core.config.RoleConfig;
import app.sdk.core.pay.view.PayView;
import app.sdk.core.util.FileStore;

public class PayOrderManager {
    /**
     * Replaced by a freshly built client on every request; the constructor does not set it.
     */
    public PayApi payApi;
    public static final String TAG = "PayOrderManager";
    /** The pay server's base URL, which runs and tests point at a local server. */
    public static String baseUrl = "https://pay.example/api/";

    /**
     * productCode becomes the global ProductConfig.productId. The rest of the request comes from
     * the arguments, fixed constants and the current RoleConfig and ProductConfig.orderId values.
     */
    public void verifyPurchase(final Activity activity, String productCode, String tokenParams, final String purchaseSignature, final String purchaseInfo){
        ProductConfig.productId = productCode;
        Map<String, String> map = new HashMap<>();
        map.put("purchaseData", purchaseInfo);
        map.put("dataSignature", purchaseSignature);
        map.put("gameCode", "ADBZEN");
        map.put("tokenParams", tokenParams);
        map.put("packageName", activity.getPackageName());
        map.put("os", "android");
        map.put("language", "English");
        map.put("serverCode", RoleConfig.serverCode);
        map.put("roleid", RoleConfig.roleId);
        map.put("orderID", ProductConfig.orderId);
        map.put("siteCode", "ADBZENANDROID");
        map.put("passport", RoleConfig.passport);
        // The same fields as JSON make up the saved copy that retryMissOrders resends.
        String tokens = new Gson().toJson(map);
        try {
            // 先把订单保存到 missOrder，供 retryMissOrders 补发
            if(!TextUtils.isEmpty(ProductConfig.orderId)) {
                // With an empty order id nothing is saved, so that request cannot be resent later.
                // The path is filesDir/ADBZEN/<package>/missOrder/<orderId>, the same path that
                // deleteToken and loadMissOrder build.
                FileStore.writeFile(SPApp.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "ADBZEN" + File.separator + SPApp.getApplicationInstance().getApplicationContext().getPackageName() + File.separator + "missOrder", ProductConfig.orderId, tokens);
                Log.e(TAG, "保存token");
            }

        } catch (IOException e) {
            // A failed save is only printed; the request below is still sent.
            e.printStackTrace();
        }
        // 连接超时 15S，读写超时 20S
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false);

        // 设置拦截器
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // No level is set, so the interceptor keeps OkHttp's default level, which logs nothing.
        httpBuilder.addInterceptor(logging);
        // A new OkHttp client and Retrofit instance are built for each call, resolving relative
        // paths against the static baseUrl.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        payApi = retrofit.create(PayApi.class);
        Call<ResponseBody> call = payApi.sendFeedback(map);

        // enqueue runs the request in the background and calls back later, so verifyPurchase
        // returns before the result is known.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()){
                    try {
                        // string() reads and consumes the body, so the text is read once and each
                        // field is pulled from it.
                        String json = response.body().string();
                        String code = FileStore.getJsonValue(json, "code");
                        // Only code "1" counts as verified. Any other code, a non-2xx status, a
                        // read error or a network failure reports false with a message and keeps
                        // the saved file for a later resend.
                        if("1".equals(code)){
                            // The lpoint value from the reply is passed along with the purchase
                            // event.
                            String lpoint = FileStore.getJsonValue(json,"lpoint");
                            Event.getInstance().purchaseEvent(activity,lpoint);
                            // Removing the saved copy after success keeps retryMissOrders from
                            // resending a verified order.
                            deleteToken(PayOrderManager.this);
                            ((XQBControlActivity) payView).onPayResult(true,null,null);
                        }else{
                            ((XQBControlActivity) payView).onPayResult(false,null,FileStore.getJsonValue(json, "msg"));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        ((XQBControlActivity) payView).onPayResult(false,null,e.getMessage());
                    }
                }else{
                    ((XQBControlActivity) payView).onPayResult(false,null,response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ((XQBControlActivity) payView).onPayResult(false,null,t.getMessage());
            }
        });
    }
    /**
     * Deletes the file named by ProductConfig.orderId as it reads at call time; the argument is
     * not read.
     */
    public static void deleteToken(PayOrderManager payOrderManager){
        Log.e(TAG,"删除token");
        FileStore.deleteFile(SPApp.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"ADBZEN"+File.separator+SPApp.getApplicationInstance().getApplicationContext().getPackageName()+File.separator+"missOrder", ProductConfig.orderId);
    }
    public PayView payView;
    /**
     * Every verifyPurchase callback casts payView to XQBControlActivity, so it must be that type.
     */
    public PayOrderManager(PayView payView) {
        this.payView = payView;
    }

    /**
     * Reads the saved request for orderId, counts this read as one more attempt and writes the
     * count back before returning. Returns null when the file is missing or empty, or after
     * deleting it once too many attempts have been made. On a read failure it returns null; on a
     * write failure it returns the already updated map.
     */
    public final Map<String, String> loadMissOrder(String orderId){
        Map<String,String> map = null;
        try {
            String savePath = SPApp.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"ADBZEN" + File.separator+SPApp.getApplicationInstance().getPackageName()+File.separator+"missOrder";
            String orderStr = FileStore.readFile(savePath, orderId);
            if(!TextUtils.isEmpty(orderStr)){
                // Values come back as strings because they were saved from a string map, and count
                // is also stored as a string.
                map = new Gson().fromJson(orderStr,Map.class);
                int count = 0;
                if(map.containsKey("count")){
                    count = Integer.parseInt(map.get("count"));
                }
                // Trace: with no count the read gives 0 and stores 1; stored 1 to 3 are returned
                // incremented; stored 4 stores 5 and then deletes the file. Each order is
                // therefore returned at most four times.
                map.put("count",String.valueOf(count+1));
                // 重试超过 3 次后删除该订单
                if(count > 3){
                    FileStore.deleteFile(SPApp.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"ADBZEN" + File.separator+SPApp.getApplicationInstance().getPackageName()+File.separator+"missOrder",orderId);
                    return null;
                }
                // The new count is saved before any send, so an attempt is counted even if the
                // request never goes out.
                FileStore.writeFile(SPApp.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"ADBZEN" + File.separator+SPApp.getApplicationInstance().getPackageName()+File.separator+"missOrder",orderId,new Gson().toJson(map));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }
    /**
     * Resends each saved request in the missOrder directory. Results are only logged, and a
     * success deletes that request's file.
     */
    public void retryMissOrders(){
        try {
            String savePath = SPApp.getApplicationInstance().getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+"ADBZEN" + File.separator+SPApp.getApplicationInstance().getApplicationContext().getPackageName()+File.separator+"missOrder";
            File dir = new File(savePath);
            // isDirectory is checked first because listFiles gives null for a missing directory;
            // an empty directory only logs.
            if(dir.isDirectory() && dir.listFiles().length > 0){
                File[] orders = dir.listFiles();
                for(File order : orders) {
                    Map<String,String> loadOrder = loadMissOrder(order.getName());
                    // A null load ends the whole pass, leaving any remaining files for the next
                    // call.
                    if(loadOrder == null){
                        return;
                    }
                    OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false);
                    // 设置拦截器
                    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                    httpBuilder.addInterceptor(logging);
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .client(httpBuilder.build())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    payApi = retrofit.create(PayApi.class);
                    // Only the named request fields are copied, so the count bookkeeping key is
                    // not sent.
                    Map<String, String> params = new HashMap<>();
                    params.put("passport", loadOrder.get("passport"));
                    params.put("siteCode", loadOrder.get("siteCode"));
                    params.put("gameCode", loadOrder.get("gameCode"));
                    params.put("serverCode", loadOrder.get("serverCode"));
                    params.put("packageName", loadOrder.get("packageName"));
                    params.put("os", loadOrder.get("os"));
                    params.put("roleid", loadOrder.get("roleid"));
                    params.put("language", loadOrder.get("language"));
                    params.put("purchaseData", loadOrder.get("purchaseData"));
                    params.put("dataSignature", loadOrder.get("dataSignature"));
                    params.put("tokenParams", loadOrder.get("tokenParams"));
                    params.put("orderID", loadOrder.get("orderID"));

                    Call<ResponseBody> call = payApi.sendFeedback(params);

                    // savePath and order are captured by the callback, so a success deletes
                    // exactly the file that was loaded.
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if(response.isSuccessful()){
                                try {
                                    String json = response.body().string();
                                    String code = FileStore.getJsonValue(json, "code");
                                    if("1".equals(code)){
                                        String lpoint = FileStore.getJsonValue(json,"lpoint");
                                        // No activity is at hand here, so the purchase event gets
                                        // the application context.
                                        Event.getInstance().purchaseEvent(SPApp.getApplicationInstance().getApplicationContext(),lpoint);
                                        FileStore.deleteFile(savePath, order.getName());
                                    }else{
                                        // A rejected or failed resend keeps the file, and the next
                                        // pass counts another attempt through loadMissOrder.
                                        Log.e(TAG, FileStore.getJsonValue(json, "msg"));
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.e(TAG,e.getMessage());
                                }
                            }else{
                                Log.e(TAG,response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.e(TAG,t.getMessage());
                        }
                    });
                }
            }else {
                Log.e(TAG,"reCallbackPay no file");
            }
        }catch (Exception e){
            // Any exception thrown during the pass stops it and is only printed.
            e.printStackTrace();
        }
    }
}
