/*
 * Drives app start-up: each resume registers the user with the backend, starts in-app billing, and
 * checks storage permission so the screen-mask service can be started. Billing setup leads to an
 * inventory query. The first owned subscription found is sent to the backend for verification. The
 * resulting subscription state lives in static KurtainAnalytics fields and is saved to the
 * "preference_name" preferences, which onCreate reads back on the next launch. When no
 * subscription is verified, a referral rule can mark the SKU as "referred_subscription". The
 * activity finishes itself once a mask service is started or already running, or when a result
 * comes back from the overlay settings screen.
 */
package com.solvira.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solvira.Utilities.AlwaysOnManager;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.Utilities.ServiceActions;
import com.solvira.billing.IabBroadcastReceiver;
import com.solvira.billing.IabHelper;
import com.solvira.billing.IabResult;
import com.solvira.billing.Inventory;
import com.solvira.billing.Purchase;
import com.solvira.services.BubbleService;
import com.solvira.services.CurtainServiceBeta;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements IabBroadcastReceiver.Listener {

    /**
     * Key string handed to the IabHelper constructor in onResume; nothing else in this class reads
     * it.
     */
    static final String BILLING_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlkqt/oe1ofv66e9hSty/I7rKKXNwaKyFII6NODmLZnEvCToglolHntLs7/B8c3ea1XEt7iBiHG/Q1+UdN2StXKkF05c9SwmGZxnJEV8c+jp0t509XmNSZrAFrCA9ozG/A12xGiLIZlL7btc3uN2j5X4+mS9LACqTH9TSlH0dN0hBEBPPNnFnUGtcd3tpxWbKBpaRZmzPb7iPkeKBNPuxUjvUODXOuboSsFRUcWU6ZLkMgSmb3SF9QoRE+RLv+0LPk2/sXo1uF2ktytvlJqNKBnhWAfCRz21MktQ0hDaCcbLju3iCtfnsH2N7ink/mzTkciJ5805AD/yS6M1Fwnzs0QIDAQAB";

    /**
     * Set to this in onCreate so anonymous listeners and dialogs can use the activity as their
     * Context.
     */
    private Activity activity;
    SharedPreferences prefs;
    /**
     * One shared editor for the "preference_name" file, used by both the inventory listener and
     * the registerUser callback; nothing is stored until apply() is called.
     */
    SharedPreferences.Editor prefsEditor;
    IabHelper billingHelper;
    IabBroadcastReceiver broadcastReceiver;
    AccountManager accountManager;
    /**
     * Called after queryInventoryAsync, both from setup in onResume and from onBroadcastReceived.
     * It returns early if the helper has been cleared, and a failed query only shows an error
     * dialog, leaving the cached state untouched.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
            Log.d("SPLASH ACTIVITY", "Query inventory finished.");
            if (billingHelper == null) return;
            if (result.isFailure()) {
                reportError("Failed to query inventory: " + result);
                return;
            }

            Log.d("SPLASH ACTIVITY", "Query inventory was successful.");
            // The six SKUs are checked in a fixed order and only the first one owned is verified,
            // so one query sends at most one verification request. For example, owning both
            // three_months_no_ads and one_month_no_ads_cheap verifies only three_months_no_ads.
            Purchase oneMonth = inventory.getPurchase("one_month_no_ads");
            Purchase threeMonths = inventory.getPurchase("three_months_no_ads");
            Purchase sixMonths = inventory.getPurchase("six_months_no_ads");
            Purchase oneMonthCheap = inventory.getPurchase("one_month_no_ads_cheap");
            Purchase threeMonthsCheap = inventory.getPurchase("three_months_no_ads_cheap");
            Purchase sixMonthsCheap = inventory.getPurchase("six_months_no_ads_cheap");
            if (oneMonth != null) {
                verifySubscription(oneMonth);
            } else if (threeMonths != null) {
                verifySubscription(threeMonths);
            } else if (sixMonths != null) {
                verifySubscription(sixMonths);
            } else if (oneMonthCheap != null) {
                verifySubscription(oneMonthCheap);
            } else if (threeMonthsCheap != null) {
                verifySubscription(threeMonthsCheap);
            } else if (sixMonthsCheap != null) {
                verifySubscription(sixMonthsCheap);
            } else {
                KurtainAnalytics.subscriptionSku = "NONE";
                KurtainAnalytics.isPremium = false;
                KurtainAnalytics.isAutoRenew = false;
                checkReferralThreshold();
            }

            // Runs right after verifySubscription has only queued its request, so this saves the
            // state as it stands now (for an owned purchase, the values restored in onCreate).
            // verifySubscription saves again when its response arrives.
            prefsEditor.putBoolean("is_premium", KurtainAnalytics.isPremium);
            prefsEditor.putString("subscription_sku", KurtainAnalytics.subscriptionSku);
            prefsEditor.putBoolean("is_auto_renew", KurtainAnalytics.isAutoRenew);
            prefsEditor.apply();

            Log.d("SPLASH ACTIVITY", "User " + (KurtainAnalytics.isPremium ? "HAS" : "DOES NOT HAVE") + " infinite gas subscription.");
            Log.d("SPLASH ACTIVITY", "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Any result finishes the splash screen, whatever the request code; the overlay settings
     * screen opened with code 211 in launchMaskService returns here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The same file name is used by the separate editor in verifySubscription and by every
        // preference read in this class.
        prefs = getSharedPreferences("preference_name", MODE_PRIVATE);
        prefsEditor = prefs.edit();


        // The token is fetched twice, once for the log and once for the backend. Any exception
        // from fetching or posting it is caught and printed, so start-up continues.
        try {
            Log.e("FCM ID", FirebaseInstanceId.getInstance().getToken());
            registerGcmId(FirebaseInstanceId.getInstance().getToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores the last saved subscription state into the static fields before billing gives a
        // fresh answer. Defaults are "NONE", false and false when nothing was saved.
        KurtainAnalytics.subscriptionSku = prefs.getString("subscription_sku", "NONE");
        KurtainAnalytics.isPremium = prefs.getBoolean("is_premium", false);
        KurtainAnalytics.isAutoRenew = prefs.getBoolean("is_auto_renew", false);

        Log.e("APP", "LAUNCHED Thrice");
        // The tracker is used in onResume, where failures are swallowed, and in the 201 permission
        // result.
        tracker = ((KurtainAnalytics) getApplication()).getDefaultTracker();

        Log.e("APP", "LAUNCHED Fourth TIME");
    }


    // Starts the mask service once storage permission is granted, otherwise asks for it.
    private void checkStoragePermission() {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            // Starts a mask only when neither the bubble nor the curtain service is running, so
            // two masks never run at once.
            if (!AppUtils.isServiceRunning(activity, BubbleService.class) && !AppUtils.isServiceRunning(activity, CurtainServiceBeta.class)) {
                Log.e("MASK ENABLED AGAIN", "HULA");

                launchMaskService();
            } else {
                Log.e("MASK NOT ENABLED AGAIN", " HULA");

                finish();
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setTitle("Storage Permission");
                builder.setMessage("We need this permission so that you can easily change your picture.");
                builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openAppSettings(activity);
                        finish();
                    }
                });
                builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.showToast(activity, "This permission is necessary to run this app");
                        finish();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        787
                );
            }
        }
    }


    private void checkReferralThreshold() {
        // A stored threshold of 0 means none was received, so the default of 3 referred users
        // applies. For example, threshold 0 with count 3 applies the referral, and threshold 5
        // with count 4 does not.
        if ((prefs.getInt("referral_count_threshold", 0) == 0 && 3 <= prefs.getInt("referred_user_count", 0)) || (prefs.getInt("referral_count_threshold", 0) != 0 && prefs.getInt("referral_count_threshold", 0) <= prefs.getInt("referred_user_count", 0))) {
            applyReferredSubscription();
        }

    }

    /**
     * Posts the purchase's order id to the backend. On a "success" status, data.subscription and
     * data.dev_payload must match the purchase's SKU and developer payload (case-insensitive) to
     * mark the user premium. Any other answer clears the state, tries the referral rule and shows
     * a toast. A network error is only printed and leaves the state unchanged. A missing JSON key
     * throws JSONException, so nothing is saved for that response.
     */
    private void verifySubscription(final Purchase purchase) {
        Request<String> request = new StringRequest(StringRequest.Method.POST, "https://backend.example:8080/service/get/order-by-orderid", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("GET ORDER Response", response.toString());

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        if (dataObject.getString("subscription").equalsIgnoreCase(purchase.getSku()) && dataObject.getString("dev_payload").equalsIgnoreCase(purchase.getDeveloperPayload())) {
                            KurtainAnalytics.subscriptionSku = purchase.getSku();
                            KurtainAnalytics.isPremium = true;
                            // The auto-renew flag is only ever raised here. When the purchase is
                            // not auto-renewing, the flag keeps whatever value it already had.
                            if (purchase.isAutoRenewing()) {
                                KurtainAnalytics.isAutoRenew = true;

                            }

                        } else {
                            KurtainAnalytics.subscriptionSku = "NONE";
                            KurtainAnalytics.isPremium = false;
                            KurtainAnalytics.isAutoRenew = false;
                            checkReferralThreshold();
                            try {
                                Toast.makeText(activity, "Subscription verification failed", Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        KurtainAnalytics.subscriptionSku = "NONE";
                        KurtainAnalytics.isPremium = false;
                        KurtainAnalytics.isAutoRenew = false;
                        checkReferralThreshold();
                        try {
                            Toast.makeText(activity, "Unable to Verify subscription", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                    // A fresh local editor, separate from the shared field, saves the verified
                    // result once the response has been handled.
                    SharedPreferences.Editor prefsEditor = getSharedPreferences("preference_name", MODE_PRIVATE).edit();
                    prefsEditor.putBoolean("is_premium", KurtainAnalytics.isPremium);
                    prefsEditor.putString("subscription_sku", KurtainAnalytics.subscriptionSku);
                    prefsEditor.putBoolean("is_auto_renew", KurtainAnalytics.isAutoRenew);
                    prefsEditor.apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", purchase.getOrderId());
                Log.e("like params", params.toString());
                return params;
            }
        };
        // Settings: a 30000 ms timeout, 2 retries, and a backoff multiplier of 0, so each retry
        // keeps the same 30 s timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 0.0F));
        KurtainAnalytics.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void registerGcmId(final String gcm_id) {
        // Without a stored email (empty or blank) the token is not sent; the response is only
        // logged.
        if (prefs.getString("email", "").trim().equalsIgnoreCase(""))
            return;
        Request<String> request = new StringRequest(StringRequest.Method.POST, "https://backend.example:8080/service/create/userV2", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("SPLASH ACTIVITY", "GCM ADDED Response: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("gcm_id", gcm_id);
                params.put("email", prefs.getString("email", ""));
                Log.e("SPLASH ACTIVITY", params.toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 0.0F));
        KurtainAnalytics.getInstance().addToRequestQueue(request);
    }

    /**
     * Sends the user to GifScreen when no email is stored; otherwise posts the email to the
     * backend with an empty referral code. Because onResume keeps going after this call, billing
     * setup and the storage check still run even when GifScreen is launched.
     */
    private void registerUser() {


        // The default " " trims to "", so a missing email and a blank one both take the GifScreen
        // path.
        if (prefs.getString("email", " ").trim().equalsIgnoreCase("")) {
            Intent i = new Intent(activity, GifScreen.class);
            // NEW_TASK with CLEAR_TASK starts GifScreen in a fresh task, clearing this activity's
            // task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            Request<String> request = new StringRequest(StringRequest.Method.POST, "https://backend.example:8080/service/create/userV2", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        AppUtils.logError("SPLASH ACTIVITY", response);


                        if (jsonObject.has("status") && jsonObject.getString("status").trim().equalsIgnoreCase("success")) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");

                            if (dataObj.has("referral_code")) {
                                prefsEditor.putString("referral_code", dataObj.getString("referral_code"));
                                prefsEditor.apply();
                            }
                            // The stored count comes from the static
                            // KurtainAnalytics.referralCredits, not from the response.
                            // checkReferralThreshold later compares this stored value with the
                            // threshold.
                            prefsEditor.putInt("referred_user_count", KurtainAnalytics.referralCredits).apply();
                            // When the response has a threshold, it is saved for
                            // checkReferralThreshold and applied at once. For example, with
                            // threshold 3 and 3 credits, the referral SKU is applied.
                            if (dataObj.has("threshold")) {
                                prefsEditor.putInt("referral_count_threshold", dataObj.getInt("threshold")).apply();
                                if (KurtainAnalytics.referralCredits >= dataObj.getInt("threshold")) {
                                    applyReferredSubscription();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.logError("SPLASH ACTIVITY", error.getLocalizedMessage());

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("email", prefs.getString("email", " "));
                    params.put("referral_code", "");
                    AppUtils.logError("SPLASH ACTIVITY", params.toString());
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 0.0F));
            KurtainAnalytics.getInstance().addToRequestQueue(request);
        }

    }

    /**
     * Plain message dialog; the neutral OK button has no listener and only closes it.
     */
    void showAlertDialog(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("SPLASH ACTIVITY", "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Used for billing failures, so they appear both in the log and in a dialog.
     */
    void reportError(String errorMessage) {
        Log.e("SPLASH ACTIVITY", "**** TrivialDrive Error: " + errorMessage);
        showAlertDialog("Error: " + errorMessage);
    }

    private void applyReferredSubscription() {
        // Only a "NONE" SKU (trimmed, case-insensitive) is replaced, so a verified subscription
        // SKU is never overwritten. isPremium is not changed here.
        if (KurtainAnalytics.subscriptionSku.trim().equalsIgnoreCase("NONE"))
            KurtainAnalytics.subscriptionSku = "referred_subscription";
    }

    // Starts the bubble or curtain mask service; on API 23+ the overlay permission is requested first.
    private void launchMaskService() {
        // Settings.canDrawOverlays exists only from API 23, so older versions skip the overlay
        // check and go straight to the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.e("APP", "LAUNCHED FIFTH TIME");

            // Without overlay permission, the system overlay settings screen for package
            // com.solvira opens with code 211, and onActivityResult finishes the splash when it
            // returns. If that screen cannot be started, a toast is shown and the activity stays
            // open.
            if (!Settings.canDrawOverlays(activity)) {
                Log.e("APP", "LAUNCHED SIXTH");

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:com.solvira"));
                try {
                    startActivityForResult(intent, 211);
                } catch (Exception ex) {
                    Toast.makeText(activity, "Please enable draw over apps in advanced setting in app settings", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e("APP", "LAUNCHED SEVENTH");

                // mask_type defaults to the bubble. Any other stored value starts
                // CurtainServiceBeta with ServiceActions.startForegroundAction and also calls
                // AlwaysOnManager.start.
                if (prefs.getString("mask_type", "mask_type_bubble").equals("mask_type_bubble")) {
                    Intent bubbleIntent = new Intent(activity, BubbleService.class);
                    bubbleIntent.setAction("com.codeyeti.kurtain.action.startforeground");
                    startService(bubbleIntent);

                    finish();
                } else {
                    Intent intent = new Intent(ServiceActions.startForegroundAction);
                    intent.setClass(activity, CurtainServiceBeta.class);
                    intent.setAction(ServiceActions.startForegroundAction);
                    startService(intent);
                    AlwaysOnManager.start(activity, "Main");
                    finish();
                }
            }


        } else {
            Log.e("APP", "LAUNCHED EIGTH");
            if (prefs.getString("mask_type", "mask_type_bubble").equals("mask_type_bubble")) {
                Intent bubbleIntent = new Intent(activity, BubbleService.class);
                bubbleIntent.setAction("com.codeyeti.kurtain.action.startforeground");
                startService(bubbleIntent);

                finish();
            } else {
                Intent intent = new Intent(ServiceActions.startForegroundAction);
                intent.setClass(activity, CurtainServiceBeta.class);
                intent.setAction(ServiceActions.startForegroundAction);
                startService(intent);
                AlwaysOnManager.start(activity, "Main");
                finish();
            }
        }

    }


    /**
     * Assigned in onCreate from the application's default tracker.
     */
    Tracker tracker;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the backend registration is repeated each time the screen comes
        // back.
        registerUser();

        // Analytics failures are swallowed so they cannot stop billing setup or the permission
        // check below.
        try {
            tracker.setScreenName("Splash Screen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder()
                    .setCategory("os_version")
                    .setAction(String.valueOf(Build.VERSION.SDK_INT));
        } catch (Exception ex) {

        }

        Log.d("SPLASH ACTIVITY", "Creating IAB helper.");
        // A new helper is made on every resume and replaces the previous one in the field that the
        // listeners check.
        billingHelper = new IabHelper(this, BILLING_KEY);


        billingHelper.enableDebugLogging(true);

        Log.d("SPLASH ACTIVITY", "Starting setup.");
        // Setup completes asynchronously. On failure the listener shows an error and returns, so
        // no receiver is registered and no query is made.
        billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.d("SPLASH ACTIVITY", "Setup finished.");

                if (!result.isSuccess()) {

                    reportError("Problem setting up in-app billing: " + result);
                    return;
                }

                if (billingHelper == null)
                    return;

                // The purchase-update receiver is registered only after a successful setup and is
                // unregistered in onPause. Each broadcast triggers onBroadcastReceived, which
                // queries the inventory again.
                broadcastReceiver = new IabBroadcastReceiver(SplashActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(broadcastReceiver, broadcastFilter);
                Log.d("SPLASH ACTIVITY", "Setup successful. Querying inventory.");
                try {
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.AsyncInProgressException e) {
                    reportError("Error querying inventory. Another async operation in progress.");
                }
            }
        });

        // Called without waiting for billing setup, so the activity may already be finishing when
        // the inventory callbacks arrive.
        checkStoragePermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver exists only after a successful setup. Clearing the field stops a later
        // pause from unregistering it twice.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }

    }

    @Override
    public void onBroadcastReceived() {
        Log.d("SPLASH ACTIVITY", "Received broadcast notification. Querying inventory.");
        try {
            // Only one async IabHelper operation may run at a time; an overlapping query is
            // reported instead of queued.
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.AsyncInProgressException e) {
            reportError("Error querying inventory. Another async operation in progress.");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String message;
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts.length > 0) {
                    for (Account account : accounts) {
                        Log.e("TAG", "onCreate: " + account.name + "type " + account.type);
                    }
                }

                return;
            } else {
                message = "Permission not enabled";
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (requestCode == 201) {
            // Only the number of results is checked, not whether each permission was granted.
            if (grantResults.length == 3) {
                tracker.setScreenName("Splash Screen");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } else {
                message = "Not all permissions granted";
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }


        } else if (requestCode == 787) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Unlike checkStoragePermission, the activity is not finished here when a mask is
                // already running; it stays open.
                if (!AppUtils.isServiceRunning(activity, BubbleService.class) && !AppUtils.isServiceRunning(activity, CurtainServiceBeta.class)) {
                    Log.e("MASK ENABLED AGAIN", "HULA");
                    launchMaskService();
                } else {
                    Log.e("MASK NOT ENABLED AGAIN", " HULA");
                }
            } else {
                // Denial shows a toast and closes the splash, so the mask cannot start without
                // this permission.
                AppUtils.showToast(activity, "This permission is necessary to run this app");
                finish();
            }
        }
    }
}
