/*
 * Retrofit interface that posts the platform and FCM token as form fields to update, with no
 * response body.
 */
package com.ixdenor.callzen.Server;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TokenServiceInterface {
    @FormUrlEncoded
    @POST("update")
    Call<Void> update(@Field("platform") String platform, @Field("fcm_token") String fcmToken);
}
