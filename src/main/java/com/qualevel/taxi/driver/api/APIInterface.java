/*
 * Retrofit interface of four form-encoded POST calls, each naming the driver by an integer id
 * field. RestClient builds the implementation against its configurable base URL, and callers parse
 * the raw ResponseBody themselves.
 */
package com.qualevel.taxi.driver.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The driver API; each reply is JSON with api_status, api_message and, for checkOrder, items. */
public interface APIInterface {

    @FormUrlEncoded
    @POST("drivers/logout")
    Call<ResponseBody> logout(@Field("id") int id);

    /**
     * Order and customer ids are sent as strings, the driver id as an int.
     */
    @FormUrlEncoded
    @POST("drivers/acceptOrder")
    Call<ResponseBody> acceptOrder(@Field("id_orders") String idOrders, @Field("id") int id,
                                   @Field("id_customers") String idCustomers);

    @FormUrlEncoded
    @POST("drivers/checkOrder")
    Call<ResponseBody> checkOrder(@Field("id") int id);

    @FormUrlEncoded
    @POST("drivers/ping")
    Call<ResponseBody> ping(@Field("id") int id, @Field("latitude") String latitude,
                            @Field("longitude") String longitude);
}
