/*
 * Retrofit endpoint posting the form fields offset and count to news_list, with the reply
 * converted to a Gson JSON array.
 */
package com.ixdenor.callzen.Server;

import com.google.gson.JsonArray;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface APIServiceInterface {
    @FormUrlEncoded
    @POST("news_list")
    Call<JsonArray> newsList(@Field("offset") int offset, @Field("count") int count);
}
