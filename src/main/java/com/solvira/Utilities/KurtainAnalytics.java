package com.solvira.Utilities;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;

import java.io.File;

/**
 * The application: holds the analytics tracker, the Volley request queue and the state that the
 * screens and services share.
 */
public class KurtainAnalytics extends Application {

    private static final String TRACKING_ID = "UA-00000000-1";

    /** Sku of the active subscription, "referred_subscription", or "NONE". */
    public static String subscriptionSku = "NONE";
    /** Whether a verified subscription is active. */
    public static boolean isPremium = false;
    /** Whether the active subscription renews itself. */
    public static boolean isAutoRenew = false;
    /** Whether ad requests are built for the registered test device. */
    public static boolean isTestDevice = false;
    /** Referral credits loaded from Branch. */
    public static int referralCredits = 0;
    /**
     * One bus for the whole process. Created this way, an Otto bus accepts registrations and posts
     * only on the main thread.
     */
    public static final Bus dispatcher = new Bus();

    private static KurtainAnalytics instance;
    private Tracker tracker;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this runs. Application.onCreate runs before the app's
        // activities, services and receivers are created.
        instance = this;
    }

    public static synchronized KurtainAnalytics getInstance() {
        return instance;
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            // Created on first use and reused afterwards.
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }

    public synchronized <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            // Built and started on the first request only. Responses are cached in "volley" under
            // the app's cache directory.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        requestQueue.add(request);
    }
}
