/*
 * Holds one cached Retrofit interface for Runkeeper's token exchange, rebuilt through
 * Accounts.retrofit whenever Accounts.url gives a different base address.
 */
package com.altaza.ghostracer.accounts;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit client for Runkeeper's OAuth token endpoint.
 */
public class APIRunkeeper {

    private static final String API_URL = "https://runkeeper.com/";
    private static RunkeeperAPIInterface apiInterface;
    private static String apiInterfaceUrl;

    /**
     * Built on the first call, and again when the address (Accounts.SERVER) has changed since.
     */
    public static RunkeeperAPIInterface getClient() {
        String url = Accounts.url(API_URL);
        if (apiInterface == null || !url.equals(apiInterfaceUrl)) {
            apiInterface = Accounts.retrofit(url).create(RunkeeperAPIInterface.class);
            apiInterfaceUrl = url;
        }
        return apiInterface;
    }

    public interface RunkeeperAPIInterface {

        /**
         * Posts the five fields form-encoded to apps/token under the base address; the reply is
         * left as raw JSON for the caller to read.
         */
        @FormUrlEncoded
        @POST("apps/token")
        Call<JsonElement> getAccessToken(@Field("client_id") String clientID, @Field("client_secret") String clientSecret,
                                         @Field("code") String code, @Field("grant_type") String grantType,
                                         @Field("redirect_uri") String redirectUri);
    }
}
