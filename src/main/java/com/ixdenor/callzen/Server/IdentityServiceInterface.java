/*
 * Retrofit endpoints registering identity details: device sends the install ID with device, OS and
 * messaging-token fields, and user links an account's type, ID and email to an install ID. Neither
 * reads a response body.
 */
package com.ixdenor.callzen.Server;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface IdentityServiceInterface {
    @FormUrlEncoded
    @POST("device")
    Call<Void> device(@Field("install_id") String installID, @Field("device_type") String deviceType, @Field("device_manufacturer") String deviceManufacturer,
                      @Field("device_model") String deviceModel, @Field("os_version") String osVersion, @Field("fcm_token") String fcmToken);

    @FormUrlEncoded
    @POST("user")
    Call<Void> user(@Field("account_type") String accountType, @Field("account_id") String accountID, @Field("account_email") String accountEmail, @Field("install_id") String installID);

}
