/*
 * Retrofit endpoints for the analytic service: one posts an event log entry and one posts a
 * feedback submission, and both ignore the response body.
 */
package com.ixdenor.callzen.Server;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AnalyticServiceInterface {
    /**
     * Each argument is sent as the form field named in its annotation; every field is a string,
     * timestamp included.
     */
    @FormUrlEncoded
    @POST("log")
    Call<Void> log(@Field("sessionid") String sessionID, @Field("callid") String callID, @Field("installid") String installID, @Field("devicetype") String deviceType, @Field("accounttype") String accountType, @Field("accountid") String accountID, @Field("version") String version,
                   @Field("event") String event, @Field("id") String id, @Field("datatype") String dataType, @Field("value") String value, @Field("timestamp") String timestamp);

    @FormUrlEncoded
    @POST("feedback")
    Call<Void> feedback(@Field("topic") String topic, @Field("content") String content, @Field("email") String email, @Field("install_id") String installID, @Field("call_id") String callID);
}
