/*
 * Signs the user in to SmashRun through OAuth in an embedded WebView and stores the access token
 * together with its refresh token and expiry time. The activity only hosts a fragment. The
 * fragment loads the authorization page, catches the redirect to the callback address, pulls out
 * the code and exchanges it through an asynchronous Retrofit call. A successful exchange saves the
 * account in the settings database and finishes with RESULT_OK, while an HTTP error or network
 * failure finishes with RESULT_CANCELED.
 */
package com.altaza.ghostracer.accounts;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmashRunAuthActivity extends Activity {

    public static String CLIENT_ID = "YOUR_CLIENT_ID";
    public static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * CALLBACK_URL is sent as redirect_uri and is also the prefix that identifies the redirect in
     * shouldOverrideUrlLoading, so both uses depend on this one value.
     */
    public static String CALLBACK_URL = "http://localhost:8080/smashrun";
    public static String OAUTH_URL = "https://secure.smashrun.com/oauth2/authenticate";
    public static String OAUTH_ACCESS_TOKEN_URL = "https://secure.smashrun.com/oauth2/token";
    static String Tag = "OAuth";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava_auth);

        // The fragment is added only on a fresh start; after a configuration change the restored
        // fragment is reused instead of a second sign-in flow being stacked on top.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            // The scope parameter is sent empty and state carries the fixed value smash. The
            // client id and callback are inserted by String.format without URL encoding.
            final String authURL = String.format(
                    Accounts.url(OAUTH_URL) +
                            "?client_id=%s" +
                            "&scope=" +
                            "&redirect_uri=%s" +
                            "&response_type=code" +
                            "&state=smash",
                    SmashRunAuthActivity.CLIENT_ID,
                    SmashRunAuthActivity.CALLBACK_URL);
            View rootView = inflater.inflate(R.layout.fragment_strava_auth, container, false);
            WebView authWebView = (WebView) rootView.findViewById(R.id.webView);

            WebSettings webSettings = authWebView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setJavaScriptEnabled(true);
            authWebView.setWebViewClient(new WebViewClient() {
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                // Intercepts every navigation under the callback, so the WebView never loads the
                // redirect address. Only a callback with a code starts the exchange, and other
                // URLs load normally.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith(CALLBACK_URL)) {
                        if (url.indexOf("code=") != -1) {
                            if (url.contains("code=")) {
                                String code = Uri.parse(url).getQueryParameter("code");
                                view.loadUrl("file:///android_asset/authLoadingPage.html");
                                // Now fetch the access token with the given code
                                getAccessToken(CLIENT_ID,CLIENT_SECRET,code,"authorization_code");
                            }

                        }
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

            });
            authWebView.loadUrl(authURL);

            return rootView;
        }
        /**
         * Exchanges the code for tokens; unlike the Runkeeper exchange, no redirect URI is passed.
         * The callbacks may run after the fragment is detached, hence the null checks on
         * getActivity() before any UI work.
         */
        private void getAccessToken(String clientId,String clientSecret,String code,String grantType)
        {
            Call<JsonElement> call = APISmashRun.getClient().getAccessToken(clientId,clientSecret,code,grantType);
            // The application context is captured while the fragment is attached, so the database
            // write still works if the activity has gone by the time the reply arrives.
            final Context appContext = getActivity().getApplicationContext();

            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if(response.isSuccessful())
                    {
                        String access_token = response.body().getAsJsonObject().get("access_token").getAsString();
                        long expires_in = response.body().getAsJsonObject().get("expires_in").getAsLong();
                        // expires_in is a lifetime in seconds, and adding it to the current epoch
                        // seconds gives an absolute expiry. Example: a current time of 1000 s and
                        // expires_in of 3600 give expires_at of 4600.
                        long expires_at = (System.currentTimeMillis() / 1000L) + expires_in;


                        // A successful body must carry access_token, expires_in and refresh_token;
                        // the refresh token is stored alongside the access token and its expiry.
                        String refresh_token = response.body().getAsJsonObject().get("refresh_token").getAsString();

                        if(getActivity() != null ) {
                            Toast.makeText(getActivity(), getString(R.string.signed_in), Toast.LENGTH_SHORT).show();
                        }
                        SettingsDBHelper DBHelper = SettingsDBHelper.getInstance(appContext);
                        // The account is stored whether or not the activity still exists; only the
                        // toast and the result depend on it.
                        DBHelper.addAccountSmash(Accounts.SmashRun.site_code, Accounts.SmashRun.name, access_token, false, true,refresh_token,expires_at);

                        Intent returnIntent = new Intent();
                        if(getActivity() != null ) {
                            getActivity().setResult(Activity.RESULT_OK,returnIntent);
                            getActivity().finish();
                        }
                    }
                    else
                    {
                        // A non-2xx reply ends with an error toast and RESULT_CANCELED, the same
                        // as a transport failure in onFailure.
                        if(getActivity() != null ) {
                            Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                            Intent returnIntent = new Intent();
                            getActivity().setResult(Activity.RESULT_CANCELED,returnIntent);
                            getActivity().finish();
                        }

                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                String error = t.getMessage();
                if(getActivity() != null ) {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    Intent returnIntent = new Intent();
                    getActivity().setResult(Activity.RESULT_CANCELED,returnIntent);
                    getActivity().finish();
                }
                }

            });
        }
    }

}
