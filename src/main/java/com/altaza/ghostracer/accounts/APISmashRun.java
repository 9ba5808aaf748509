/*
 * Caches one Retrofit interface for SmashRun's token endpoint, which both exchanges an
 * authorization code and refreshes a token; getClient rebuilds it through Accounts.retrofit when
 * Accounts.url yields another base address.
 */
package com.altaza.ghostracer.accounts;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit client for SmashRun's OAuth token endpoint.
 */
public class APISmashRun {

    /**
     * Both take SmashRunAuthActivity's values when this class is initialized; later changes there
     * are not seen here.
     */
    public static String CLIENT_ID = SmashRunAuthActivity.CLIENT_ID;
    public static String CLIENT_SECRET = SmashRunAuthActivity.CLIENT_SECRET;
    private static final String API_URL = "https://secure.smashrun.com/";
    private static SmashRunAPIInterface apiInterface;
    private static String apiInterfaceUrl;

    /**
     * Built on the first call, and again when the address (Accounts.SERVER) has changed since.
     */
    public static SmashRunAPIInterface getClient() {
        String url = Accounts.url(API_URL);
        if (apiInterface == null || !url.equals(apiInterfaceUrl)) {
            apiInterface = Accounts.retrofit(url).create(SmashRunAPIInterface.class);
            apiInterfaceUrl = url;
        }
        return apiInterface;
    }

    public interface SmashRunAPIInterface {

        @FormUrlEncoded
        @POST("oauth2/token")
        Call<JsonElement> getAccessToken(@Field("client_id") String clientID, @Field("client_secret") String clientSecret,
                                         @Field("code") String code, @Field("grant_type") String grantType);

        /**
         * Same path as getAccessToken, with a refresh_token field in place of the code.
         */
        @FormUrlEncoded
        @POST("oauth2/token")
        Call<JsonElement> refreshToken(@Field("client_id") String clientID, @Field("client_secret") String clientSecret,
                                       @Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);
    }
}
