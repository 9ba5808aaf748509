/*
 * Declares the Strava v3 REST calls the app makes and hands out one shared Retrofit implementation
 * of them. getClient resolves the base address through Accounts.url, builds the interface with
 * Accounts.retrofit, and keeps it together with the address it was built for, so later callers
 * reuse it until that address changes. Each data call takes its Authorization header value from
 * the caller; DownLoadSegmentData passes "Bearer " plus its access token. The two token calls send
 * form fields instead. Every method returns an unexecuted Call, which the caller runs with execute
 * or enqueue.
 */
package com.altaza.ghostracer.strava;

import androidx.annotation.Keep;

import com.altaza.ghostracer.accounts.Accounts;

import com.altaza.ghostracer.strava.Models.Activities;
import com.altaza.ghostracer.strava.Models.DetailedSegmentEffort;
import com.altaza.ghostracer.strava.Models.Leaderboard;
import com.altaza.ghostracer.strava.Models.Routes;
import com.altaza.ghostracer.strava.Models.SearchResultMap;
import com.altaza.ghostracer.strava.Models.Segment;
import com.altaza.ghostracer.strava.Models.StarredSegment;
import com.altaza.ghostracer.strava.Models.UploadResponse;
import com.google.gson.JsonElement;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class APIStrava {

    private static final String API_URL = "https://www.strava.com/api/v3/";
    /**
     * Cached proxy. When the address changes it is replaced, not changed in place.
     */
    private static StravaAPIInterface apiInterface;
    /**
     * Address the cached apiInterface was built from. It is compared on every getClient call.
     */
    private static String apiUrl;
    /**
     * Built on the first call, and again when the address (Accounts.SERVER) has changed since.
     */
    public static StravaAPIInterface getClient(){
        String url = Accounts.url(API_URL);
        // A rebuild does not affect interfaces handed out earlier. Those keep using the old base
        // address.
        if(apiInterface == null || !url.equals(apiUrl)){

            apiInterface = Accounts.retrofit(url).create(StravaAPIInterface.class);
            apiUrl = url;
        }
        return apiInterface;
    }
    public interface StravaAPIInterface {

        @GET("athlete/activities")
        Call<List<Activities>> getActivities(@Query("page") String page, @Query("per_page") String per_page, @Header("Authorization") String header);

        @GET("activities/{id}")
        Call<JsonElement> getActivitySegments(@Path("id") String id, @Header("Authorization") String header);

        /**
         * The stream keys sit in the path as one comma-separated segment. The body is a JSON array
         * of objects with type and data members, which getEffortStream splits by type.
         */
        @GET("segment_efforts/{effort_id}/streams/time,latlng,distance,altitude,velocity_smooth")
        Call<JsonElement> effort(@Path("effort_id") String id, @Header("Authorization") String header);

        @GET("segment_efforts")
        Call<List<DetailedSegmentEffort>> userEfforts(@Query("segment_id") String id, @Header("Authorization") String header, @Query("per_page") String perPage);

        @GET("segments/{id}/leaderboard")
        Call<Leaderboard> leaderboard(@Path("id") String id, @Header("Authorization") String header, @Query("page") String page);

        /**
         * This is the same endpoint as leaderboard plus a gender filter. Retrofit leaves out a
         * query parameter passed as null, so a null gender sends the unfiltered request.
         */
        @GET("segments/{id}/leaderboard")
        Call<Leaderboard> leaderboardFemale(@Path("id") String id, @Header("Authorization") String header, @Query("page") String page, @Query("gender") String gender);

        @GET("segments/explore")
        Call<SearchResultMap> segmentExplorer(@Query("bounds") String bounds, @Query("activity_type") String type, @Header("Authorization") String header);

        @GET("segments/{segment}")
        Call<Segment> segment(@Path("segment") String id, @Header("Authorization") String header);

        @FormUrlEncoded
        @POST("oauth/token")
        Call<JsonElement> refreshToken(@Field("client_id") String clientID, @Field("client_secret") String clientSecret,
                                       @Field("grant_type") String grantType, @Field("refresh_token") String refeshToken);

        /**
         * The leading slash makes Retrofit resolve this path against the host root of the base
         * URL, which skips its api/v3 part. The relative path in refreshToken keeps that part.
         * Keep stops code shrinking from removing this method.
         */
        @FormUrlEncoded
        @Keep
        @POST("/oauth/token")
        Call<JsonElement> getAccessToken(@Field("client_id") String clientID, @Field("client_secret") String clientSecret,
                                         @Field("code") String code, @Field("grant_type") String grantType);

        @GET("segments/starred")
        Call<List<StarredSegment>> getStarredSegements(@Query("page") String page, @Query("per_page") String per_page, @Header("Authorization") String header);

        @GET("athletes/{athlete}/routes")
        Call<List<Routes>> getRoutes(@Path("athlete") String id, @Header("Authorization") String header);

        @GET("routes/{id}/streams")
        Call<JsonElement> getRouteStream(@Path("id") String id, @Header("Authorization") String header);

        @GET("uploads/{upload}")
        Call<UploadResponse> checkUpload(@Path("upload") String uploadID, @Header("Authorization") String header);
    }
}
