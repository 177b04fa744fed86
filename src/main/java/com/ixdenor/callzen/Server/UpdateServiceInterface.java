/*
 * Retrofit interface that posts the build number and platform as form fields to check, and parses
 * the reply as a Gson JsonObject.
 */
package com.ixdenor.callzen.Server;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UpdateServiceInterface {
    @FormUrlEncoded
    @POST("check")
    Call<JsonObject> check(@Field("build") int build, @Field("platform") String platform);
}
