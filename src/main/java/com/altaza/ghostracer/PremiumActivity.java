/*
 * Base activity that gates a premium in-app item through Play Billing and shares the result in the
 * static isPremium flag. onCreate trusts a cached flag that is under a day old. If the user is
 * still not premium, it connects a BillingClient, then queries owned purchases and the item's
 * details. The GhostLimit dialog calls purchaseItem to start the purchase flow. Results come back
 * through onPurchasesUpdated or the purchase query into handlePurchase, and setPremium stores the
 * flag with a fresh timestamp.
 */
package com.altaza.ghostracer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PremiumActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Static, so every activity in the process sees the same value; setPremium also writes it to
     * preferences.
     */
    public static boolean isPremium = false;
    static final int RC_REQUEST = 10001;
    public static final String SKU_GHOSTS = "unlimited_ghosts";
    protected BillingClient billingClient;
    private SkuDetails skuDetails;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Timestamp is in seconds; the default 0 makes the cache count as stale.
        long timeStamp = sharedPreferences.getLong("key_pro_time_stamp", 0);
        // Stale after one day: saved at T and opened at T+3600 reads the cached flag; opened at
        // T+90000 skips it and goes to billing.
        boolean proSettings = (((System.currentTimeMillis() / 1000) - timeStamp) > 86400);

        Timber.d("timestamp" + timeStamp + "now = " + System.currentTimeMillis() / 1000);

        // On a stale timestamp the static flag keeps its current in-process value, so billing is
        // skipped only if it is already true.
        if (!proSettings) {
            isPremium = sharedPreferences.getBoolean("key_pro", false);
            Timber.d("timestamp is recent just check settings, premium = %b", isPremium);
        } else {
            Timber.d("old timestamp check premium");
        }

        if (!isPremium) {

//            Setup BillingClient
            billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // On any other code nothing is queried and skuDetails stays null, so
                    // purchaseItem only logs an error.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (!isPremium) {
                            queryInAppPremium();
                        }
                        // Item details are fetched even for premium users, because purchaseItem
                        // needs them to launch the flow.
                        getDetails();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }
    @Override
    public void onPurchasesUpdated( BillingResult billingResult, List<Purchase> purchases) {
        // Each purchase with the ghosts product goes to handlePurchase, which acknowledges it if
        // needed and sets premium.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    if (sku.equals(SKU_GHOSTS)) {
                        handlePurchase(purchase);
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            setPremium(true);
        }
    }

    public void showPurchaseFragment(String purchaseItem, int messageRes) {
        // messageRes is resolved to text here so the dialog only receives strings.
        DialogFragment newFragment = GhostLimit.newInstance(purchaseItem, getString(messageRes));
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

//        Destroy the billing client
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void queryInAppPremium() {
        // Returns early when onCreate skipped billing setup because the user was already premium.
        if (billingClient == null) {
            return;
        }
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                for (Purchase purchase: list) {
                    for (String sku : purchase.getProducts())
                        if (sku.equals(SKU_GHOSTS) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Unacknowledged purchases go through handlePurchase so they are
                            // acknowledged as well as recorded.
                            if (!purchase.isAcknowledged()) {
                                Timber.d("purchase not acknowledged, handle purchase");
                            handlePurchase(purchase);
                            } else {
                                Timber.d("purchase found and acknowledged, set premium");
                                setPremium(true);
                            }
                        }
                }
            }
        });
    }

    /**
     * Caches the SkuDetails of the ghosts item; it is called only after a successful connection.
     */
    private void getDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_GHOSTS);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // The response comes back asynchronously, so purchaseItem can run before skuDetails is
        // set.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse( BillingResult billingResult,
                             List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                Timber.d("skudetails = %s", skuDetails.getSku());
                                if (skuDetails.getSku().equals(SKU_GHOSTS)) {
                                    PremiumActivity.this.skuDetails = skuDetails;
                                }
                            }
                        }
                    }
                });

    }

    public void purchaseItem(String sku) {
        // Uses the cached details, not the passed sku, to build the flow.
        if (skuDetails != null) {
            Timber.i("start purchase flow");
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The outcome of the flow is delivered to onPurchasesUpdated, not through this return
            // value.
            billingClient.launchBillingFlow(this, flowParams).getResponseCode();
        } else {
            Timber.e("skuDetails = null, cannot purchase");
        }
    }

    @SuppressLint("ValidFragment")
    public static class GhostLimit extends DialogFragment {
        String purchase;
        String message;

        public static GhostLimit newInstance(String purchaseItem, String message) {
            GhostLimit f = new GhostLimit();

            Bundle args = new Bundle();
            args.putString("purchase", purchaseItem);
            args.putString("message", message);

            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Missing arguments become empty strings; title and message are set only for the
            // ghosts item.
            purchase = getArguments() != null ? getArguments().getString("purchase") : "";
            message = getArguments() != null ? getArguments().getString("message") : "";

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Casts the host to PremiumActivity, so the dialog must be shown from a
            // PremiumActivity or subclass.
            DialogInterface.OnClickListener updateListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((PremiumActivity) getActivity()).purchaseItem(purchase);
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };

//            Set dialog title
            if (purchase.equals(SKU_GHOSTS)) {
                builder.setTitle(this.getString(R.string.pro_feature));
                builder.setMessage(message);
            }

//            buttons
            builder.setNegativeButton(R.string.cancel, cancelListener);
            builder.setPositiveButton(R.string.ok, updateListener);
            return builder.create();
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only completed purchases grant premium; pending ones fall through untouched.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement is asynchronous and its result is only logged; premium is set
                // without waiting for it.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse( BillingResult billingResult) {
                                Timber.d("acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

                            }
                        });
            }
            setPremium(true);
        }
    }

    /**
     * Also resets the one-day cache window by storing the current time in seconds with the flag;
     * apply writes asynchronously.
     */
    private void setPremium(boolean premium) {
        isPremium = premium;
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(
                PremiumActivity.this).edit();
        sharedPreferencesEditor.putLong("key_pro_time_stamp", System.currentTimeMillis() / 1000);
        sharedPreferencesEditor.putBoolean("key_pro", isPremium);
        sharedPreferencesEditor.apply();
    }


}
