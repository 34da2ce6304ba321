/*
 * Saves a refreshed messaging token under "gcm_id" and posts it, with the stored email, as form
 * data to a sync server through the shared Volley queue. onTokenRefresh assigns prefs before
 * calling registerGcmToken, which reads it.
 */
package com.solvira.services;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.solvira.Utilities.KurtainAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceIdServiceInternal extends FirebaseInstanceIdService {
    private final String logTag = FirebaseInstanceIdServiceInternal.class.getSimpleName();
    private SharedPreferences prefs;

    private void registerGcmToken(final String gcmIdCurrent) {
        // If the stored email is missing or only spaces, no request is sent; the token is saved
        // either way.
        if (!prefs.getString("email", "").trim().equalsIgnoreCase("")) {
            Request<String> stringRequest = new StringRequest(Request.Method.POST, "https://sync.example:8080/app/create/userV2", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(FirebaseInstanceIdServiceInternal.this.logTag, "GCM ADDED Response: " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            }) {
                // Form parameters sent with the POST request.
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("gcm_id", gcmIdCurrent);
                    // The email is read again when Volley builds the body, not when the request is
                    // queued.
                    params.put("email", FirebaseInstanceIdServiceInternal.this.prefs.getString("email", ""));
                    Log.e(FirebaseInstanceIdServiceInternal.this.logTag, params.toString());
                    return params;
                }
            };
            // Timeout of 30000 ms with 2 retries; a backoff multiplier of 0 keeps the timeout the
            // same on every retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 0.0f));
            KurtainAnalytics.getInstance().addToRequestQueue(stringRequest);
        }
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(this.logTag, "Refreshed token: " + refreshedToken);
        this.prefs = getSharedPreferences("preference_name", MODE_PRIVATE);
        // Stored before sending, so the token is kept even if the request fails.
        this.prefs.edit().putString("gcm_id", refreshedToken).apply();
        registerGcmToken(refreshedToken);
    }
}
