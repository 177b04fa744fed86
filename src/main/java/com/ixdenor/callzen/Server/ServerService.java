/*
 * Builds the Retrofit clients for each server endpoint group once per process and hands them out
 * through static accessors; it also turns objects into form-encoded request bodies. Class
 * initialization runs the private constructor through the static instance field, and the
 * constructor fills all six service fields, so the first call to any accessor triggers this setup.
 * Each group uses the host from build configuration plus its own script path.
 */
package com.ixdenor.callzen.Server;

import android.util.Log;

import com.zalnolia.callzen.beta.BuildConfig;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServerService {

    // region INTERFACES
    private static AnalyticServiceInterface analyticService;

    public static AnalyticServiceInterface Analytic(){
        return analyticService;
    }

    private static TokenServiceInterface tokenService;

    public static TokenServiceInterface Token(){
        return tokenService;
    }

    private static APIServiceInterface apiService;

    public static APIServiceInterface API(){
        return apiService;
    }

    private static UpdateServiceInterface updateService;

    public static UpdateServiceInterface Update(){
        return updateService;
    }

    private static IdentityServiceInterface identityService;

    public static IdentityServiceInterface Identity(){
        return identityService;
    }

    private static EngagementServiceInterface engagementService;

    public static EngagementServiceInterface Engagement(){
        return engagementService;
    }

    // endregion

    private static ServerService mInstance= new ServerService();

    private ServerService(){
        Log.d("HOST_URL", BuildConfig.V3_HOST);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        Retrofit analytic=new Retrofit.Builder()
                .client(httpClient)
                .client(getOkHttpClient())
                .baseUrl(BuildConfig.V3_HOST + "analytic.php/")
                .build();

        analyticService=analytic.create(AnalyticServiceInterface.class);

        Retrofit token = new Retrofit.Builder()
                .client(httpClient)
                .client(getOkHttpClient())
                .baseUrl(BuildConfig.V3_HOST + "fcm.php/")
                .build();

        tokenService=token.create(TokenServiceInterface.class);

        Retrofit api = new Retrofit.Builder()
                .client(httpClient)
                .client(getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BuildConfig.V3_HOST + "api.php/")
                .build();

        apiService=api.create(APIServiceInterface.class);

        Retrofit update = new Retrofit.Builder()
                .client(httpClient)
                .client(getOkHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(BuildConfig.V3_HOST + "force_update.php/")
                .build();

        updateService=update.create(UpdateServiceInterface.class);

        Retrofit identity = new Retrofit.Builder()
                .client(httpClient)
                .client(getOkHttpClient())
                .baseUrl(BuildConfig.V3_HOST + "identity.php/")
                .build();

        identityService=identity.create(IdentityServiceInterface.class);

        Retrofit engagement = new Retrofit.Builder()
                .client(httpClient)
                .client(getOkHttpClient())
                .baseUrl(BuildConfig.V3_HOST + "engagement.php/")
                .build();

        engagementService=engagement.create(EngagementServiceInterface.class);

    }

    /**
     * Callback for calls whose result is not used: a reply only logs its HTTP status message, and
     * a failure only prints its stack trace.
     */
    public static class EmptyCallback<T> implements Callback<T>{
        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            Log.d("DEBUG_ANALYTIC", response.message());
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Gson serializes the object to JSON, which must be an object at the top level; an array or
     * plain value makes the JSONObject parse fail, and the body is then sent empty.
     */
    public static RequestBody objectToRequestBody(Object obj){
        String json = new Gson().toJson(obj);

        String postData="";
        try {
            postData = jsonToURLEncodingAux(new JSONObject(json), "", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postData);
    }

    /**
     * Flattens JSON into form encoding with bracketed names; number is the nesting depth, and a
     * key is used bare only at depth 0. For {"a":{"b":1},"c":[2,3]} the result is
     * a[b]=1&c[0]=2&c[1]=3&, trailing ampersand included, with keys in the object's iterator
     * order. Values are URL-encoded as UTF-8, while keys and brackets are added as they are.
     */
    public static String jsonToURLEncodingAux(Object json, String initName, int number){
        String postData="";

        // object
        if ( json instanceof JSONObject ) {
            JSONObject obj = (JSONObject)json;

            Iterator it = obj.keys();

            while( it.hasNext() ) {
                String key = (String)it.next();
                String newName;

                if (number>0)
                    newName=initName+"["+key+"]";
                else
                    newName=initName+key;

                try {
                    // A key whose value cannot be read is skipped, and the remaining keys are
                    // still encoded.
                    postData+=jsonToURLEncodingAux(obj.get(key), newName, number+1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        // array
        }else if ( json instanceof JSONArray ) {
            JSONArray obj = (JSONArray)json;
            int len = obj.length();

            for( int i = 0; i < len; i++ ) {
                // Array elements always get a bracketed index, even at depth 0, so a top-level
                // array under the name x yields x[0], x[1] and so on.
                String newName=initName+"["+i+"]";

                try {
                    postData+=jsonToURLEncodingAux(obj.get(i), newName, number+1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        // value
        }else{
            try {
                // Leaf values, numbers and booleans included, are sent as their toString text.
                postData+=initName+"="+URLEncoder.encode(json.toString(), "UTF-8")+"&";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return postData;
    }

    /**
     * Returns a new default client on each call, so each service group gets its own instance.
     */
    public static OkHttpClient getOkHttpClient() {
        try {
            // The platform's certificate and host-name checks apply
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
