/*
 * Stand-in for the Branch SDK's content object: builds a share link from the session's identity,
 * the link's channel and feature, and the content's description and metadata.
 */
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

public class BranchUniversalObject {
    private final Map<String, String> metadata = new LinkedHashMap<>();
    private String description = "";

    public BranchUniversalObject setContentDescription(String description) {
        this.description = description;
        return this;
    }

    public BranchUniversalObject addContentMetadata(String key, String value) {
        metadata.put(key, value);
        return this;
    }

    public void generateShortUrl(Context context, LinkProperties linkProperties, Branch.BranchLinkCreateListener listener) {
        // The link is built locally from query parameters and handed to the listener at once,
        // unlike the Branch SDK, which asks Branch's servers for a short link.
        Uri.Builder link = new Uri.Builder().scheme("https").authority("link.branch.example")
                .appendQueryParameter("identity", Branch.getInstance().getIdentity())
                .appendQueryParameter("channel", linkProperties.getChannel())
                .appendQueryParameter("feature", linkProperties.getFeature())
                .appendQueryParameter("description", description);
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            link.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        listener.onLinkCreate(link.build().toString(), null);
    }
}
