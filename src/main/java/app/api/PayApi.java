/*
 * Declares the pay server's HTTP endpoints for Retrofit: seven form-encoded POSTs that each send a
 * map of string fields, and one GET to a full address. Every call returns the raw ResponseBody, so
 * callers read and parse the reply themselves. Relative paths resolve against the base URL of the
 * Retrofit instance that creates the interface.
 */
package app.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface PayApi {
    @FormUrlEncoded
    @POST("odc/chekIsp.do")
    Call<ResponseBody> checkIsp(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("gpcc/v2/googleplay_change.do")
    Call<ResponseBody> changeGooglePlay(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("iapGc/v2/googlePayFeedBack.do")
    Call<ResponseBody> sendFeedback(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("iapGc/v2/setReceipt.do")
    Call<ResponseBody> setReceipt(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("iapGc/v2/initPayToGameGooglePay.do")
    Call<ResponseBody> initPayToGame(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("iapGc/v2/getProductID.do")
    Call<ResponseBody> getProductId(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("switchSDK/index_all.do")
    Call<ResponseBody> indexAll(@FieldMap Map<String, String> map);

    @GET
    Call<ResponseBody> fetchUrl(@Url String url);
}
