/*
 * Runs Strava's OAuth code flow inside an activity: the fragment loads the authorize page with the
 * app's client id, scopes and redirect address, watches the WebView for that redirect, and on
 * seeing a code hands it to APIStrava for a token. The token reply is stored through
 * SettingsDBHelper and decides the activity's result, and the activity finishes once the exchange
 * answers.
 */
package com.altaza.ghostracer.accounts;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.strava.APIStrava;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Strava sign-in in a WebView, the same flow as the SmashRun and Runkeeper screens. The code
 * from the redirect is exchanged for a token, the account is stored, and the activity finishes
 * with RESULT_OK and the access token in the extra "token".
 */
public class StravaAuth extends Activity {

    /**
     * The client id goes both on the authorize page and with the token exchange, the secret only
     * with the latter.
     */
    public static String CLIENT_ID = "YOUR_STRAVA_CLIENT_ID";
    public static String CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";
    /**
     * Sent as redirect_uri and matched by prefix in shouldOverrideUrlLoading, so the two must
     * agree; the address itself is never loaded.
     */
    public static String CALLBACK_URL = "http://localhost/ghostracer";
    /**
     * The sign-in page; Accounts.SERVER points it at a server on this machine when set.
     */
    public static String OAUTH_URL = "https://www.strava.com/oauth/mobile/authorize";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strava_auth);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second WebView.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    public static class PlaceholderFragment extends Fragment {

        /**
         * The framework re-creates a restored fragment through this public no-argument
         * constructor.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Uri.Builder encodes each value, so redirect_uri goes out as
            // http%3A%2F%2Flocalhost%2Fghostracer and the commas of the scope list as %2C.
            String authURL = Uri.parse(Accounts.url(OAUTH_URL)).buildUpon()
                    .appendQueryParameter("client_id", CLIENT_ID)
                    .appendQueryParameter("redirect_uri", CALLBACK_URL)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("approval_prompt", "force")
                    .appendQueryParameter("scope", "read,read_all,activity:read,activity:read_all,activity:write")
                    .build().toString();
            View rootView = inflater.inflate(R.layout.fragment_strava_auth, container, false);
            WebView authWebView = rootView.findViewById(R.id.webView);
            authWebView.getSettings().setJavaScriptEnabled(true);
            authWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith(CALLBACK_URL)) {
                        String code = Uri.parse(url).getQueryParameter("code");
                        if (code != null) {
                            // A bundled page is shown while the exchange runs.
                            view.loadUrl("file:///android_asset/authLoadingPage.html");
                            getAccessToken(code);
                        }
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            authWebView.loadUrl(authURL);
            return rootView;
        }

        private void getAccessToken(String code) {
            Call<JsonElement> call = APIStrava.getClient().getAccessToken(CLIENT_ID, CLIENT_SECRET, code, "authorization_code");
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    // The reply can arrive after the fragment has left its activity; then there is
                    // nothing to report to or finish.
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.isSuccessful() && response.body() != null) {
                        // The body must carry access_token, athlete.id, refresh_token and
                        // expires_at, each read without a presence check.
                        JsonObject json = response.body().getAsJsonObject();
                        String accessToken = json.get("access_token").getAsString();
                        int athlete = json.getAsJsonObject("athlete").get("id").getAsInt();
                        // Stores the account under the name Strava with its token, athlete id,
                        // refresh token and expiry.
                        SettingsDBHelper.getInstance(getActivity()).addAccountStrava(Accounts.Strava.name, accessToken,
                                false, true, athlete, json.get("refresh_token").getAsString(), json.get("expires_at").getAsLong());
                        Toast.makeText(getActivity(), getString(R.string.signed_in), Toast.LENGTH_SHORT).show();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("token", accessToken);
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                        getActivity().setResult(Activity.RESULT_CANCELED);
                    }
                    // Both branches end the activity, returning to the caller with the result just
                    // set.
                    getActivity().finish();
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    if (getActivity() == null) {
                        return;
                    }
                    // A network failure is reported like a rejected reply: an error toast and
                    // RESULT_CANCELED.
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            });
        }
    }
}
