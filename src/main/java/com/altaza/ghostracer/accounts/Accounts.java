package com.altaza.ghostracer.accounts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.altaza.ghostracer.R;
import com.altaza.ghostracer.databases.SettingsDBHelper;
import com.altaza.ghostracer.strava.StravaUploadIntentService;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The sites a recording can be uploaded to, and the upload of a recording to the accounts stored
 * in the accounts table. Site codes: 0 Strava, 1 SmashRun, 2 Runkeeper, the same codes that
 * TrackingDatabaseHelper.updateUploaded takes.
 */
public class Accounts {

    public static class Account {
        public final int site_code;
        public final String name;
        /**
         * Drawable resource id of the site's icon.
         */
        public final int icon;

        Account(int site_code, String name, int icon) {
            this.site_code = site_code;
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * The sites' servers, a setting: null for each site's own host; a run without outside network
     * points it at a server on this machine ("http://127.0.0.1:port"), which answers every site's
     * paths.
     */
    public static String SERVER = null;

    /**
     * The address with its scheme and host swapped for SERVER when that is set.
     */
    public static String url(String address) {
        return SERVER == null ? address : address.replaceFirst("^https?://[^/]+", SERVER);
    }

    /**
     * The Retrofit client of the sites' APIs. The sign-in and refresh callbacks touch the screen:
     * they run on the main thread, on any host.
     */
    public static Retrofit retrofit(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public static final Account Strava = new Account(0, "Strava", R.drawable.ic_strava);
    public static final Account SmashRun = new Account(1, "SmashRun", R.drawable.ic_smashrun);
    public static final Account RunKeeper = new Account(2, "Runkeeper", R.drawable.ic_runkeeper);

    /**
     * One row of the accounts table, as SettingsDBHelper.getAccountList reads it.
     */
    public static class UploadClass {
        public final long id;
        public final int site_code;
        public final String token;
        public final boolean autoUpload;
        public final boolean enabled;

        public UploadClass(long id, int site_code, String token, boolean autoUpload, boolean enabled) {
            this.id = id;
            this.site_code = site_code;
            this.token = token;
            this.autoUpload = autoUpload;
            this.enabled = enabled;
        }
    }

    /**
     * Unknown codes get the Strava icon.
     */
    public static int getSiteIcon(int siteCode) {
        if (siteCode == SmashRun.site_code) {
            return SmashRun.icon;
        } else if (siteCode == RunKeeper.site_code) {
            return RunKeeper.icon;
        }
        return Strava.icon;
    }

    /**
     * The token of the first account of the site, "" when there is none.
     */
    public static String getAccessToken(Context context, int siteCode) {
        return SettingsDBHelper.getInstance(context).getToken(siteCode);
    }

    /**
     * The athlete id of the first account of the site, -1 when there is none.
     */
    public static int getAthlete(Context context, int siteCode) {
        return SettingsDBHelper.getInstance(context).getAthlete(siteCode);
    }

    /**
     * Uploads the recording to every enabled account. Returns false when there is none, so the
     * caller can offer to add one.
     */
    public static boolean upload(Context context, long rowId) {
        boolean started = false;
        for (UploadClass account : SettingsDBHelper.getInstance(context).getAccountList()) {
            if (account.enabled) {
                startUpload(context, account, rowId);
                started = true;
            }
        }
        return started;
    }

    /**
     * Uploads to one account, enabled or not. position is the account's place in the list that
     * SettingsDBHelper.getAllAccounts returns, the same order as getAccountList.
     */
    public static void uploadSingle(Context context, int position, long rowId) {
        List<UploadClass> accounts = SettingsDBHelper.getInstance(context).getAccountList();
        if (position >= 0 && position < accounts.size()) {
            startUpload(context, accounts.get(position), rowId);
        }
    }

    /**
     * Called when a recording is saved: uploads it to the enabled accounts that have auto upload
     * on.
     */
    public static void autoUpload(Context context, long rowId) {
        for (UploadClass account : SettingsDBHelper.getInstance(context).getAccountList()) {
            if (account.enabled && account.autoUpload) {
                startUpload(context, account, rowId);
            }
        }
    }

    private static void startUpload(Context context, UploadClass account, long rowId) {
        switch (account.site_code) {
            case 0:
                StravaUploadIntentService.startActionUpload(context, account.id, account.token, rowId);
                break;
            case 1:
                SmashRunUploadIntentService.startActionUpload(context, account.id, account.token, rowId);
                break;
            case 2:
                RunkeeperUploadIntentService.startActionUpload(context, account.token, rowId);
                break;
        }
    }
}
