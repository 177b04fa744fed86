/*
 * Retrofit endpoints reporting a notification as received, opened or seen; each posts the
 * notification ID and install ID as form fields and ignores the response body.
 */
package com.ixdenor.callzen.Server;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface EngagementServiceInterface {
    @FormUrlEncoded
    @POST("received")
    Call<Void> received(@Field("notification_id") String notificationID, @Field("install_id") String installID);

    @FormUrlEncoded
    @POST("open")
    Call<Void> open(@Field("notification_id") String notificationID, @Field("install_id") String installID);

    @FormUrlEncoded
    @POST("seen")
    Call<Void> seen(@Field("notification_id") String notificationID, @Field("install_id") String installID);
}
