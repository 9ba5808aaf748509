package com.altaza.ghostracer.accounts;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit client for Runkeeper's OAuth token endpoint.
 */
public class APIRunkeeper {

    /**
     * The server's base address, a setting: a run that has no outside network points it at a
     * server on this machine before the first call.
     */
    public static String API_URL = "https://runkeeper.com/";
    private static RunkeeperAPIInterface apiInterface;
    private static String apiInterfaceUrl;

    /**
     * Built on the first call, and again when API_URL has changed since.
     */
    public static RunkeeperAPIInterface getClient() {
        if (apiInterface == null || !API_URL.equals(apiInterfaceUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(API_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            apiInterface = retrofit.create(RunkeeperAPIInterface.class);
            apiInterfaceUrl = API_URL;
        }
        return apiInterface;
    }

    public interface RunkeeperAPIInterface {

        @FormUrlEncoded
        @POST("apps/token")
        Call<JsonElement> getAccessToken(@Field("client_id") String clientID, @Field("client_secret") String clientSecret,
                                         @Field("code") String code, @Field("grant_type") String grantType,
                                         @Field("redirect_uri") String redirectUri);
    }
}
