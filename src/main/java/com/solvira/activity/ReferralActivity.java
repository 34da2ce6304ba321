/*
 * Loads the signed-in user's referral details from a server, shows the code, the credit count and
 * the reward threshold, and gives four ways to share a referral link. Every share path starts a
 * Branch session under the stored email and creates a short link tagged with its channel. That
 * link is then handed to the Facebook share dialog, a messaging app, an email app or an SMS app.
 * Each time the screen starts, a separate Branch session loads reward credits into the static
 * KurtainAnalytics.referralCredits. The server response handler reads that field to show the count
 * and to decide whether the threshold unlocks the referred subscription.
 */
package com.solvira.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.solvira.R;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.KurtainAnalytics;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the four share rows. Its view fields are filled once in
 * initViews and read later by network and Branch callbacks, which run after onCreate returns.
 */
@SuppressWarnings({"ConstantConditions", "deprecation"})
public class ReferralActivity extends AppCompatActivity implements View.OnClickListener {

    // Log tag passed to AppUtils.logError for the request parameters, the raw response and request
    // errors.
    private final String TAG = ReferralActivity.class.getSimpleName();
    private TextView referralCodeTV, referralCreditTV, toolbarTV, referralTextTV, usedTV;
    private RelativeLayout accountLayout;
    // Both handles point at the "preference_name" file opened in initViews. The email read from it
    // drives the server request and every Branch identity.
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    // Holds the same object as this, so the anonymous listener classes can pass the activity
    // wherever a Context or Activity is needed.
    private Activity mActivity;
    // Assigned only when a successful response carries referral_code, and stays null until then.
    private String referralCode;
    private ImageView backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        initViews();
    }

    // prefs must be assigned before fetchReferralData runs, because that method reads the email
    // from it straight away.
    private void initViews() {
        mActivity = this;
        accountLayout = findViewById(R.id.accountLL);
        referralCodeTV = findViewById(R.id.referralCodeTV);
        referralCreditTV = findViewById(R.id.referralCreditTV);
        referralTextTV = findViewById(R.id.referral_text_tv);
        usedTV = findViewById(R.id.referral_code_used_tv);
        backIV = findViewById(R.id.toolbarBackIV);
        toolbarTV = findViewById(R.id.toolbarTV);
        toolbarTV.setText("Referrals");
        LinearLayout fbShareLL = findViewById(R.id.fbShareLL);
        LinearLayout whatsAppShareLL = findViewById(R.id.whatsAppShareLL);
        LinearLayout emailShareLL = findViewById(R.id.emailShareLL);
        LinearLayout textShareLL = findViewById(R.id.textShareLL);
        fbShareLL.setOnClickListener(this);
        whatsAppShareLL.setOnClickListener(this);
        emailShareLL.setOnClickListener(this);
        textShareLL.setOnClickListener(this);
        prefs = getSharedPreferences("preference_name", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The request is asynchronous, so the next line shows the cached code, or the placeholder
        // when none is stored, until a successful response replaces it.
        fetchReferralData();
        referralCodeTV.setText(prefs.getString("referral_code", "XXXXXXX"));
    }

    // Changes the shared subscription SKU only when it currently reads NONE, ignoring case and
    // surrounding spaces. Any other SKU already set is left untouched.
    private void markReferredSubscription() {
        if (KurtainAnalytics.subscriptionSku.trim().equalsIgnoreCase("NONE"))
            KurtainAnalytics.subscriptionSku = "referred_subscription";
    }

    // With no stored email, this leaves the screen for GifScreen. Otherwise it hides the account
    // area, shows a progress dialog and POSTs the email. Both listeners restore the area and
    // dismiss the dialog before doing anything else.
    private void fetchReferralData() {
        String emailID = prefs.getString("email", "");
        // An email made only of spaces also counts as missing. The flags clear the whole task, so
        // this screen goes away and no request is sent.
        if (emailID.trim().equalsIgnoreCase("")) {
            Intent intent = new Intent(mActivity, GifScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // INVISIBLE keeps the layout's space reserved while loading, so the screen does not
            // shift when it reappears.
            accountLayout.setVisibility(View.INVISIBLE);
            AppUtils.showProgressDialog(mActivity, "Loading...");
            Request<String> request = new StringRequest(Request.Method.POST, "https://chat-api.example:8080/solvira2/create/userV2",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            accountLayout.setVisibility(View.VISIBLE);
                            // The dialog is dismissed before parsing, so a JSONException caught
                            // below still leaves it closed.
                            AppUtils.hideProgressDialog();
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                AppUtils.logError(TAG, response);
                                // Status is trimmed and compared without case, so " SUCCESS "
                                // passes. A missing or different status only shows the local
                                // credit count.
                                if (responseObject.has("status") && responseObject.getString("status")
                                        .trim().equalsIgnoreCase("success")) {
                                    // getString returns the field's string form, so parsing it
                                    // again works whether data arrives as a nested object or as
                                    // JSON text.
                                    JSONObject dataObject = new JSONObject(responseObject.getString("data"));
                                    if (dataObject.has("referral_code")) {
                                        // Caching the code lets the next visit show it before this
                                        // request finishes.
                                        prefsEditor.putString("referral_code", dataObject.getString("referral_code"));
                                        prefsEditor.apply();
                                        referralCodeTV.setText(dataObject.getString("referral_code"));
                                        referralCode = dataObject.getString("referral_code");
                                    }

                                    // A missing or empty used code hides the label entirely
                                    // instead of showing it with no value.
                                    if (dataObject.has("used_referral_code") && !dataObject.getString("used_referral_code").isEmpty()){
                                        usedTV.setText("Referral Code Used: "+dataObject.getString("used_referral_code"));
                                    }else{
                                        usedTV.setVisibility(View.GONE);
                                    }

                                    // Stores the credit count held in KurtainAnalytics, which the
                                    // Branch loadRewards callback fills, not a number from this
                                    // response. If that callback has not run yet, whatever the
                                    // field already holds is stored.
                                    prefsEditor.putInt("referred_user_count", KurtainAnalytics.referralCredits).apply();
                                    if (dataObject.has("threshold")) {
                                        prefsEditor.putInt("referral_count_threshold", dataObject.getInt("threshold")).apply();
                                        // Example: with 4 credits and a threshold of 3, 4 >= 3, so
                                        // the subscription SKU is switched. With 2 credits nothing
                                        // changes.
                                        if (KurtainAnalytics.referralCredits >= dataObject.getInt("threshold")) {
                                            //activated referred threshold
                                            markReferredSubscription();
                                        }
                                        // The threshold number is placed after the refer_text
                                        // string. For example, a threshold of 5 puts "5" ahead of
                                        // the rest of the sentence.
                                        referralTextTV.setText(getString(R.string.refer_text) + " " + dataObject.getInt("threshold") + " ads from curtain will be removed.");
                                    }
                                    // The response key only decides whether a number is shown at
                                    // all. The number itself is the local Branch credit count, and
                                    // "N.A." appears when the key is absent.
                                    if (dataObject.has("referred_user_count")) {
                                        //show count
                                        referralCreditTV.setText("" + KurtainAnalytics.referralCredits);
                                    } else {
                                        referralCreditTV.setText("N.A.");
                                    }
                                } else {
                                    referralCreditTV.setText("" + KurtainAnalytics.referralCredits);
                                }
                            } catch (JSONException e) {
                                // A malformed field stops processing at that point. Updates
                                // already made, such as the cached code, stay, and the rest of the
                                // screen keeps its earlier text.
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley calls this after all retries fail. The screen still shows the
                            // locally known credit count, and a toast reports the error.
                            accountLayout.setVisibility(View.VISIBLE);
                            AppUtils.hideProgressDialog();
                            referralCreditTV.setText("" + KurtainAnalytics.referralCredits);
                            AppUtils.logError(TAG, error.getLocalizedMessage());
                            AppUtils.showToast(mActivity, getString(R.string.some_error_occurred));
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley form-encodes this map as the POST body. The email is read again from
                    // preferences at send time, and referral_code is always sent empty.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("email", prefs.getString("email", ""));
                    params.put("referral_code", "");
                    AppUtils.logError(TAG, params.toString());
                    return params;
                }
            };
            // The timeout is 30 s with 2 retries. A backoff multiplier of 0 keeps each attempt at
            // 30 s, giving up to three attempts, about 90 s, before the error listener runs.
            request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 0));
            // The request goes onto the app-wide queue kept by KurtainAnalytics.getInstance.
            KurtainAnalytics.getInstance().addToRequestQueue(request);
        }
    }

    // Called only on API 23 and later. With SEND_SMS already granted, it shares at once; otherwise
    // it asks with request code 1, and the answer arrives in onRequestPermissionsResult.
    private void requestSmsPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.SEND_SMS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.SEND_SMS)) {
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 1);
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 1);
            }
        } else {
            shareViaSms();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareViaSms();

                } else {
                    // After a denial, nothing is retried automatically; the user has to tap the
                    // text row again.
                    AppUtils.showShortSnackbar(accountLayout, "Please grant SMS permission to proceed further", Color.RED);

                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        // Each share row maps to its own share method. Only the SMS row goes through a runtime
        // permission check, and only from API 23.
        switch (view.getId()) {
            case R.id.fbShareLL:
                shareViaFacebook();
                break;
            case R.id.whatsAppShareLL:
                shareViaWhatsApp();
                break;
            case R.id.emailShareLL:
                shareViaEmail();
                break;
            case R.id.textShareLL:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestSmsPermission();
                } else {
                    shareViaSms();
                }
                break;

            default:
                break;
        }
    }

    // Flags map 1 to Facebook, 2 to WhatsApp, 3 to email and 4 to SMS. The snackbar stays until
    // dismissed, and Retry reruns the whole share method, including a new Branch session.
    private void showRetrySnackbar(final int flag) {
        AppUtils.showIndefiniteSnackbar(accountLayout, "Network connectivity error", Color.RED)
                .setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (flag) {
                            case 1:
                                // retry facebook sharing
                                shareViaFacebook();
                                break;
                            case 2:
                                //retry what's app sharing
                                shareViaWhatsApp();
                                break;
                            case 3:
                                //retry email sharing
                                shareViaEmail();
                                break;
                            case 4:
                                //retry SMS sharing
                                shareViaSms();
                                break;
                        }
                    }
                });
    }

    // Sets the Branch identity, starts a session, then creates a short link with channel
    // "facebook". An error from either step ends the flow with no message. The dialog opens only
    // when the network is up and ShareDialog.canShow allows link content; otherwise the retry
    // snackbar with flag 1 appears.
    private void shareViaFacebook() {
        final Branch branch = Branch.getInstance();
        // The identity is the stored email, or "N.A" when none is saved. It is set before
        // initSession so the session is tied to that user.
        branch.setIdentity(getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    BranchUniversalObject buo = new BranchUniversalObject();
                    buo.setContentDescription("SolviRa");
                    // The same email, or "N.A", is attached to the link as the "name" metadata.
                    buo.addContentMetadata("name", mActivity.getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));
                    LinkProperties lp = new LinkProperties()
                            .setChannel("facebook")
                            .setFeature("sharing");


                    buo.generateShortUrl(mActivity, lp, new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                if (AppUtils.isNetworkConnected(mActivity) && ShareDialog.canShow(ShareLinkContent.class)) {
                                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                                    builder.setContentTitle(getString(R.string.share_title));
                                    // The short link travels inside the description text, while
                                    // the content URL points at the website_link resource.
                                    builder.setContentDescription(getString(R.string.share_description) + url);
                                    builder.setContentUrl(Uri.parse(getString(R.string.website_link)));
                                    ShareLinkContent shareContent = builder.build();
                                    ShareDialog shareDialog = new ShareDialog(mActivity);
                                    shareDialog.show(shareContent);
                                } else {
                                    showRetrySnackbar(1);
                                }
                            }
                        }
                    });
                }
            }
        }, this.getIntent().getData(), this);

    }

    // Same session and link steps as the Facebook path, with channel "whatsapp". The link is sent
    // as plain text after the share_description string.
    private void shareViaWhatsApp() {
        final Branch branch = Branch.getInstance();
        branch.setIdentity(getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    BranchUniversalObject buo = new BranchUniversalObject();
                    buo.setContentDescription("SolviRa");
                    buo.addContentMetadata("name", mActivity.getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));
                    LinkProperties lp = new LinkProperties()
                            .setChannel("whatsapp")
                            .setFeature("sharing");


                    buo.generateShortUrl(mActivity, lp, new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_description) + " " + url);
                                    intent.setType("text/plain");
                                    // setPackage limits the intent to that one package. If it is
                                    // not installed, startActivity throws
                                    // ActivityNotFoundException, which shows a snackbar; other
                                    // exceptions are only printed.
                                    intent.setPackage("com.whatsapp");
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (e instanceof ActivityNotFoundException) {
                                        AppUtils.showShortSnackbar(accountLayout, "Application not found", Color.RED);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }, this.getIntent().getData(), this);
    }

    // Same session and link steps with channel "email". The subject is fixed, and the body is the
    // share_description string, a space and the link.
    private void shareViaEmail() {
        final Branch branch = Branch.getInstance();
        branch.setIdentity(getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    BranchUniversalObject buo = new BranchUniversalObject();
                    buo.setContentDescription("SolviRa");
                    buo.addContentMetadata("name", mActivity.getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));
                    LinkProperties lp = new LinkProperties()
                            .setChannel("email")
                            .setFeature("sharing");


                    buo.generateShortUrl(mActivity, lp, new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                try {
                                    String body = getString(R.string.share_description) + " " + url;
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "SolviRa referral code");
                                    intent.putExtra(Intent.EXTRA_TEXT, body);
                                    startActivity(intent);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (e instanceof ActivityNotFoundException) {
                                        AppUtils.showShortSnackbar(accountLayout, "Application not found", Color.RED);
                                    } else {
                                        // Failures other than a missing app offer the retry
                                        // snackbar with flag 3.
                                        showRetrySnackbar(3);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }, this.getIntent().getData(), this);
    }

    // Same session and link steps with channel "SMS". Reached directly below API 23, or on later
    // versions once SEND_SMS is granted.
    private void shareViaSms() {
        final Branch branch = Branch.getInstance();
        branch.setIdentity(getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    BranchUniversalObject buo = new BranchUniversalObject();
                    buo.setContentDescription("SolviRa");
                    buo.addContentMetadata("name", mActivity.getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));
                    LinkProperties lp = new LinkProperties()
                            .setChannel("SMS")
                            .setFeature("sharing");


                    buo.generateShortUrl(mActivity, lp, new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                try {
                                    String smsBody = getString(R.string.share_description) + " " + url;
                                    // API 23 and below open the messaging app through the mms-sms
                                    // type with an sms_body extra. Above 23, any app that accepts
                                    // plain-text ACTION_SEND can take it. The two conditions cover
                                    // every version, so exactly one branch runs.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.putExtra("sms_body", smsBody);
                                        intent.setType("vnd.android-dir/mms-sms");
                                        startActivity(intent);
                                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_TEXT, smsBody);
                                        intent.setType("text/plain");
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    // Only a missing app gets user feedback here; every exception
                                    // is printed.
                                    if (e instanceof ActivityNotFoundException) {
                                        AppUtils.showShortSnackbar(accountLayout, "Application not found", Color.RED);
                                    }
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        }, this.getIntent().getData(), this);
    }

    // Starts a Branch session for the stored email. On success, loadRewards writes the current
    // credit count into KurtainAnalytics.referralCredits, and the credit history is fetched only
    // to be logged.
    public void initBranchSession() {

        final Branch branch = Branch.getInstance();
        branch.setIdentity(getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));

        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    branch.loadRewards(new Branch.BranchReferralStateChangedListener() {

                        @Override
                        public void onStateChanged(boolean changed, BranchError error) {
                            AppUtils.logError("BRANCH CREDITS", "" + branch.getCredits());
                            // This write is asynchronous. If the server response in
                            // fetchReferralData arrives first, it displays and stores the value
                            // the field held before.
                            KurtainAnalytics.referralCredits = branch.getCredits();
                            AppUtils.logError("BRANCH MAIL", branch.getFirstReferringParams().toString());
                        }
                    });
                    // get transaction history
                    branch.getCreditHistory(new Branch.BranchListResponseListener() {
                        @Override
                        public void onReceivingResponse(JSONArray list, BranchError error) {
                            if (error == null) {
                                Log.e("MyApp", list.toString());
                            } else {
                                Log.e("MyApp", error.getMessage());
                            }
                        }
                    });
                    // Logs the referring parameters delivered with the session, including deep
                    // link data from the intent URI passed to initSession.
                    Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
                }
            }
        }, this.getIntent().getData(), this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart follows onCreate and runs again on every return to the foreground. Credits are
        // reloaded each time, while the server request runs once per creation.
        initBranchSession();
    }
}
