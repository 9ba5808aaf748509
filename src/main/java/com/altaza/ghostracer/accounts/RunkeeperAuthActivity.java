/*
 * Signs the user in to Runkeeper through OAuth inside an embedded WebView and stores the access
 * token it gets back. The activity only hosts a fragment. The fragment loads the authorization
 * page and watches each navigation for the callback address. When it finds one, it pulls out the
 * authorization code and exchanges it for a token through an asynchronous Retrofit call. A
 * successful exchange writes the account to the settings database and finishes with RESULT_OK,
 * while an HTTP error or network failure finishes with RESULT_CANCELED, so the caller learns the
 * outcome only from the activity result.
 */
package com.altaza.ghostracer.accounts;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

public class RunkeeperAuthActivity extends Activity {

    public static String CLIENT_ID = "YOUR_CLIENT_ID";
    public static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /**
     * CALLBACK_URL is sent as redirect_uri in the authorization URL and is also the prefix
     * shouldOverrideUrlLoading uses to recognise the redirect, so both uses depend on this one
     * value.
     */
    public static String REDIRECT_URI = "http://localhost:8080/runkeeper";
    public static String CALLBACK_URL = "http://localhost:8080/runkeeper";
    public static String OAUTH_URL = "https://runkeeper.com/apps/authorize";
    public static String OAUTH_ACCESS_TOKEN_URL = "https://runkeeper.com/apps/token";
    static String Tag = "OAuth";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava_auth);

        // The fragment is added only on a fresh start; after a configuration change the fragment
        // manager restores the existing fragment, and adding another would stack a second WebView
        // and a second sign-in flow.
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
            // String.format inserts the client id and callback as-is, without URL encoding, so
            // they must not contain characters that need escaping in a query string.
            final String authURL = String.format(
                    Accounts.url(OAUTH_URL) +
                            "?response_type=code" +
                            "&client_id=%s" +
                            "&redirect_uri=%s",
                    RunkeeperAuthActivity.CLIENT_ID,
                    RunkeeperAuthActivity.CALLBACK_URL);
            View rootView = inflater.inflate(R.layout.fragment_strava_auth, container, false);
            WebView authWebView = (WebView) rootView.findViewById(R.id.webView);

            WebSettings webSettings = authWebView.getSettings();
            webSettings.setUseWideViewPort(true);
            webSettings.setJavaScriptEnabled(true);
            authWebView.setWebViewClient(new WebViewClient() {
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                }

                // Returning true for any URL under the callback keeps the WebView from loading the
                // redirect address itself. Only a callback carrying a code parameter starts the
                // token exchange. A callback without one is consumed and nothing further happens,
                // and every other URL loads normally.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith(CALLBACK_URL)) {
                        if (url.indexOf("code=") != -1) {
                            if (url.contains("code=")) {
                                String code = Uri.parse(url).getQueryParameter("code");
                                // A bundled loading page replaces the redirect while the token
                                // request is in flight.
                                view.loadUrl("file:///android_asset/authLoadingPage.html");
                                // Now fetch the access token with the given code
                                getAccessToken(CLIENT_ID,CLIENT_SECRET,code,"authorization_code",CALLBACK_URL);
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
         * Exchanges the authorization code for an access token. The call is enqueued, so its
         * callbacks run later on the main thread, possibly after the fragment has been detached;
         * this is why each use of getActivity() in them is null-checked first.
         */
        private void getAccessToken(String clientId,String clientSecret,String code,String grantType,String redirectUri)
        {
            Call<JsonElement> call = APIRunkeeper.getClient().getAccessToken(clientId,clientSecret,code,grantType,redirectUri);
            // The application context is captured now, while the fragment is still attached, so
            // the database write in onResponse works even if the activity is gone by the time the
            // reply arrives.
            final Context appContext = getActivity().getApplicationContext();
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if(response.isSuccessful())
                    {
                        // The token is read from the access_token member of the top-level JSON
                        // object in the response body.
                        String access_token = response.body().getAsJsonObject().get("access_token").getAsString();

                        // Save the token in the database
                        if(getActivity() != null ) {
                            Toast.makeText(getActivity(), getString(R.string.signed_in), Toast.LENGTH_SHORT).show();
                        }
                        // The account is stored whether or not the activity still exists; only the
                        // toast and the result depend on it.
                        SettingsDBHelper DBHelper = SettingsDBHelper.getInstance(appContext);
                        SQLiteDatabase db = DBHelper.getWritableDatabase();
                        DBHelper.addAccount(db, Accounts.RunKeeper.site_code, Accounts.RunKeeper.name, access_token, false, true);
                        Intent returnIntent = new Intent();
                        if(getActivity() != null ) {
                            getActivity().setResult(Activity.RESULT_OK,returnIntent);
                            getActivity().finish();
                        }
                    }
                    else
                    {
                        // A non-2xx reply and a transport failure in onFailure both end with an
                        // error toast and RESULT_CANCELED, so the caller cannot tell the two
                        // apart.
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
