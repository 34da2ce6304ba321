/*
 * Tests the referral screen against a local backend server, started before each test, and a Branch
 * instance whose credits are seeded per email before the screen opens. open stores the email in
 * shared preferences and then builds the activity, because the screen reads it at creation and
 * without it returns to GifScreen. Results that come back asynchronously are waited for by polling
 * view texts, preferences or the latest toast. Share rows are checked through the started intents,
 * whose text carries a channel parameter. Messages and buttons are found by text, by walking the
 * decor view tree after the main looper is drained.
 */
package com.solvira;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.activity.GifScreen;
import com.solvira.activity.ReferralActivity;

import io.branch.referral.Branch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.BackendServer;

import static com.solvira.TestSupport.await;
import static com.solvira.TestSupport.context;
import static com.solvira.TestSupport.nextStarted;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest {
    private ReferralActivity referral;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetState();
        BackendServer.start();
    }

    private void open(String email) {
        // apply updates the in-memory preferences at once, so the activity built on the next line
        // already sees the email.
        prefs().edit().putString("email", email).apply();
        referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) referral.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView, Button included, whose text equals the given string exactly, or null when none
     * matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View shown(String text) {
        // Runs the tasks already queued on the main looper, so a message posted by a click is in
        // place before the search; only views in the activity's own window are found.
        shadowOf(Looper.getMainLooper()).idle();
        return findText(referral.getWindow().getDecorView(), text);
    }

    @Test
    public void showsTheReferralDataFromTheBackend() {
        // Credits are tied to the email, so they must be added before open for the screen to show
        // them.
        Branch.getInstance().addCredits("ref@example.com", 2);
        open("ref@example.com");
        // XXXXXXX is the code shown until the backend reply lands; the offline test checks that it
        // stays when the request fails.
        await(() -> !text(R.id.referralCodeTV).equals("XXXXXXX"));
        assertEquals(prefs().getString("referral_code", ""), text(R.id.referralCodeTV));
        assertEquals(View.GONE, referral.findViewById(R.id.referral_code_used_tv).getVisibility());
        // Expected text is the refer_text resource followed by a fixed sentence.
        assertEquals(referral.getString(R.string.refer_text) + " 3 ads from curtain will be removed.", text(R.id.referral_text_tv));
        assertEquals("2", text(R.id.referralCreditTV));
        assertEquals(View.VISIBLE, referral.findViewById(R.id.accountLL).getVisibility());
        // With two credits the screen leaves the sku at NONE.
        assertEquals("NONE", KurtainAnalytics.subscriptionSku);
    }

    @Test
    public void usedCodeAndReachedThresholdAreShown() throws Exception {
        open("owner@example.com");
        await(() -> prefs().contains("referral_code"));
        String ownerCode = prefs().getString("referral_code", "");
        // Posts to the backend's create-user endpoint the form a new user would send with the
        // owner's code, so friend is recorded as referred by owner.
        HttpURLConnection post = (HttpURLConnection) new URL("https://chat-api.example:8080/solvira2/create/userV2").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The form is URL-encoded, so the @ in the email is sent as %40.
            out.write(("email=friend%40example.com&referral_code=" + ownerCode).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());

        // With three credits and a used code the sku becomes referred_subscription, against NONE
        // with two credits in the first test.
        Branch.getInstance().addCredits("friend@example.com", 3);
        open("friend@example.com");
        await(() -> text(R.id.referral_code_used_tv).equals("Referral Code Used: " + ownerCode));
        assertEquals("referred_subscription", KurtainAnalytics.subscriptionSku);
    }

    @Test
    public void backendErrorShowsTheToastAndTheLocalCredits() throws Exception {
        // With the backend down, the screen shows the error toast but still shows the credits held
        // locally in Branch.
        BackendServer.stop();
        try {
            Branch.getInstance().addCredits("offline@example.com", 1);
            open("offline@example.com");
            await(() -> referral.getString(R.string.some_error_occurred).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("1", text(R.id.referralCreditTV));
            assertEquals("XXXXXXX", text(R.id.referralCodeTV));
        } finally {
            // Restarts the server whether or not the assertions pass.
            BackendServer.start();
        }
    }

    @Test
    public void withoutEmailGoesBackToGifScreen() {
        referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // Both flags together make GifScreen start on a cleared task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, nextStarted(GifScreen.class).getFlags());
    }

    @Test
    public void sharesCarryTheirBranchLinks() {
        open("share@example.com");
        // Each share row starts an intent aimed at its app's package, or a SENDTO for email, and
        // tags the link with its own channel value.
        referral.findViewById(R.id.whatsAppShareLL).performClick();
        Intent whatsApp = shadowOf(referral).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains("channel=whatsapp"));

        referral.findViewById(R.id.fbShareLL).performClick();
        Intent facebook = shadowOf(referral).getNextStartedActivity();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).contains("channel=facebook"));

        referral.findViewById(R.id.emailShareLL).performClick();
        Intent email = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("channel=email"));

        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        // Only the chooser gets a resolving activity, so with activity checks on the direct share
        // to the app package cannot start and the screen falls back to a chooser that wraps the
        // same share intent.
        shadowOf(referral.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        shadowOf(referral.getApplication()).checkActivities(true);
        referral.findViewById(R.id.fbShareLL).performClick();
        Intent sheet = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertTrue(sheet.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("channel=facebook"));
    }

    @Test
    public void smsShareNeedsItsPermission() {
        open("sms@example.com");
        referral.findViewById(R.id.textShareLL).performClick();
        // Robolectric only records the permission request, so the result is delivered by calling
        // onRequestPermissionsResult with the same request code 1.
        assertEquals(1, shadowOf(referral).getLastRequestedPermission().requestCode);
        String[] sms = {Manifest.permission.SEND_SMS};
        referral.onRequestPermissionsResult(1, sms, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial shows this message in the activity's window and starts nothing; a grant then
        // starts the SMS-channel send.
        assertNotNull(shown("Please grant SMS permission to proceed further"));

        referral.onRequestPermissionsResult(1, sms, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent text = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("channel=SMS"));
    }

    @Test
    public void facebookShareOfflineOffersRetry() {
        open("retry@example.com");
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be put back for the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the screen treat the device as offline, so the share is held
        // back and an error with a Retry action is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        referral.findViewById(R.id.fbShareLL).performClick();
        assertNotNull(shown("Network connectivity error"));
        assertEquals(null, shadowOf(referral).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once the network is back, Retry repeats the share and starts the same intent a normal
        // click would.
        shown("Retry").performClick();
        assertEquals("com.facebook.katana", shadowOf(referral).getNextStartedActivity().getPackage());
    }
}
