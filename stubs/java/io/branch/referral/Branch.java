/*
 * Stand-in for the Branch SDK's session and referral credits (the real SDK talks only to Branch's
 * own servers). Sessions hand the deep-link data of their Uri to the listener; credits are kept
 * for each identity. As Branch's server does for a referred install, the first session of an
 * install that came from a link gives one credit to the link's identity, unless it is the
 * install's own; later sessions add nothing. addCredits gives more.
 */
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchReferralStateChangedListener {
        void onStateChanged(boolean changed, BranchError error);
    }

    public interface BranchListResponseListener {
        void onReceivingResponse(JSONArray list, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;
    private final Map<String, JSONArray> creditHistory = new HashMap<>();
    private String identity = "";
    private JSONObject firstReferringParams = new JSONObject();
    private int credits = 0;

    public static synchronized Branch getInstance() {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Calls the listener before returning, unlike the real SDK, which answers after a server round
     * trip.
     */
    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            listener.onInitFinished(params, new BranchError(e.getMessage()));
            return false;
        }
        // Stays open until a session's Uri carries parameters, unlike Branch, which fixes these at
        // install.
        if (firstReferringParams.length() == 0) {
            String referrer = params.optString("identity");
            if (!referrer.isEmpty() && !referrer.equals(identity)) {
                addCredits(referrer, 1);
            }
            firstReferringParams = params;
        }
        listener.onInitFinished(params, null);
        return true;
    }

    /** Gives an identity referral credits, as Branch's server does for a referred install. */
    public synchronized void addCredits(String identity, int amount) {
        JSONObject transaction = new JSONObject();
        try {
            transaction.put("bucket", "default").put("amount", amount);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        history(identity).put(transaction);
    }

    private JSONArray history(String identity) {
        JSONArray history = creditHistory.get(identity);
        if (history == null) {
            history = new JSONArray();
            creditHistory.put(identity, history);
        }
        return history;
    }

    public synchronized void loadRewards(BranchReferralStateChangedListener listener) {
        int total = 0;
        JSONArray history = history(identity);
        for (int i = 0; i < history.length(); i++) {
            total += history.optJSONObject(i).optInt("amount");
        }
        boolean changed = total != credits;
        credits = total;
        listener.onStateChanged(changed, null);
    }

    public int getCredits() {
        return credits;
    }

    public synchronized void getCreditHistory(BranchListResponseListener listener) {
        listener.onReceivingResponse(history(identity), null);
    }

    public JSONObject getFirstReferringParams() {
        return firstReferringParams;
    }
}
