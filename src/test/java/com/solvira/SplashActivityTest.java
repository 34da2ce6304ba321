/*
 * Covers the splash screen's start-up work: registering the user with the backend, the referral
 * rule that grants a referred subscription, subscription checks against the billing store and the
 * backend's order records, the dialog shown when no store can be bound, and the permission steps
 * that end in starting the bubble or curtain service. setUp resets the shared state, starts the
 * backend and keeps its handle so tests can read posted forms and seed orders, and registers the
 * billing store for the test to fill with purchases. Results that arrive asynchronously are waited
 * for through preference keys, the static sku or the latest toast.
 */
package com.solvira;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.Utilities.ServiceActions;
import com.solvira.activity.GifScreen;
import com.solvira.activity.SplashActivity;
import com.solvira.services.BubbleService;
import com.solvira.services.CurtainServiceBeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubs.BackendServer;
import stubs.PlayStoreBillingStandIn;

import static com.solvira.TestSupport.await;
import static com.solvira.TestSupport.context;
import static com.solvira.TestSupport.nextStarted;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Path under which the backend records the create-user forms it receives.
     */
    private static final String CREATE_USER = "/service/create/userV2";
    private BackendServer backend;
    private PlayStoreBillingStandIn store;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetState();
        backend = BackendServer.start();
        store = new PlayStoreBillingStandIn().register(context());
    }

    private static void grantStorage() {
        // Granting write-storage up front lets the splash skip its storage request and go on to
        // the overlay check.
        shadowOf(context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void registrationSendsTokenAndSavesReferralData() {
        prefs().edit().putString("email", "reg@example.com").apply();
        // The static credit count of 3 is what the splash uses to grant the referred subscription
        // and to save both the threshold and the referred count as 3.
        KurtainAnalytics.referralCredits = 3;
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> prefs().contains("referral_code") && KurtainAnalytics.subscriptionSku.equals("referred_subscription"));

        List<Map<String, String>> forms = backend.forms(CREATE_USER);
        // Two create-user requests for the same email are expected: one carrying the messaging
        // token as gcm_id and one carrying an empty referral_code.
        assertTrue(forms.stream().anyMatch(form -> FirebaseInstanceId.getInstance().getToken().equals(form.get("gcm_id"))
                && "reg@example.com".equals(form.get("email"))));
        assertTrue(forms.stream().anyMatch(form -> "".equals(form.get("referral_code")) && "reg@example.com".equals(form.get("email"))));
        // The saved referral code has seven characters.
        assertEquals(7, prefs().getString("referral_code", "").length());
        assertEquals(3, prefs().getInt("referral_count_threshold", 0));
        assertEquals(3, prefs().getInt("referred_user_count", 0));
    }

    @Test
    public void withoutEmailReturnsToGifScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(GifScreen.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    private String subscriptionWith(int threshold, int referredCount) {
        KurtainAnalytics.subscriptionSku = "NONE";
        // Clearing the preferences also drops the email, so only the two referral counts are set
        // before each launch; the sku is reset to NONE so that a granted subscription is visible
        // afterwards.
        prefs().edit().clear().putInt("referral_count_threshold", threshold).putInt("referred_user_count", referredCount).apply();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // is_premium is written when the start-up check ends, so its presence marks when the sku
        // can be read.
        await(() -> prefs().contains("is_premium"));
        return KurtainAnalytics.subscriptionSku;
    }

    @Test
    public void referralThresholdRuleAppliesWithoutSubscription() {
        // The four cases fit the rule that the referred count must reach the threshold, with a
        // threshold of 0 acting like 3: 3 of 0 and 2 of 2 pass, while 2 of 0 and 4 of 5 do not.
        assertEquals("referred_subscription", subscriptionWith(0, 3));
        assertEquals("NONE", subscriptionWith(0, 2));
        assertEquals("NONE", subscriptionWith(5, 4));
        assertEquals("referred_subscription", subscriptionWith(2, 2));
        // A referred subscription still leaves is_premium false.
        assertFalse(prefs().getBoolean("is_premium", true));
    }

    @Test
    public void verifiedSubscriptionIsSavedAfterPurchasesUpdate() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first launch, with no purchases, saves NONE as the sku.
        await(() -> prefs().contains("subscription_sku"));
        assertEquals("NONE", prefs().getString("subscription_sku", ""));

        // The last argument marks the purchase as auto-renewing; the backend gets an order whose
        // id and payload match it.
        store.giveSubscription("three_months_no_ads", "GPA.1001", "payload-1", true);
        backend.addOrder("GPA.1001", "three_months_no_ads", "payload-1");
        // The purchases-updated broadcast makes the screen check again, and only then are premium,
        // the sku and auto-renew saved.
        context().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await(() -> prefs().getBoolean("is_premium", false));
        assertEquals("three_months_no_ads", prefs().getString("subscription_sku", ""));
        assertTrue(prefs().getBoolean("is_auto_renew", false));
    }

    @Test
    public void unverifiedSubscriptionsStayInactive() throws Exception {
        // With no matching backend order, the purchase cannot be verified and the sku stays NONE.
        store.giveSubscription("one_month_no_ads", "GPA.2001", "payload-2", false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> "Unable to Verify subscription".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("NONE", prefs().getString("subscription_sku", ""));

        // An order whose payload differs from the purchase's fails verification, so is_premium
        // stays false.
        backend.addOrder("GPA.2001", "one_month_no_ads", "another-payload");
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> "Subscription verification failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs().getBoolean("is_premium", true));
    }

    @Test
    public void missingStoreShowsTheErrorDialog() {
        // Binding to the billing service gives no component or service, so the splash shows an
        // error dialog instead of checking purchases.
        shadowOf(context()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, null);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("billing service unavailable"));
        controller.pause();
    }

    @Test
    public void grantedPermissionsLaunchTheBubble() {
        grantStorage();
        ShadowSettings.setCanDrawOverlays(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With storage and overlay both granted, the splash starts BubbleService and finishes
        // itself.
        Intent service = nextStarted(BubbleService.class);
        assertEquals("com.codeyeti.kurtain.action.startforeground", service.getAction());
        assertTrue(splash.isFinishing());

        // Once the bubble is marked running, a second launch starts no new bubble.
        TestSupport.running(BubbleService.class);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(nextStarted(BubbleService.class));
    }

    @Test
    public void curtainMaskTypeLaunchesTheCurtainWithWakeLock() {
        grantStorage();
        ShadowSettings.setCanDrawOverlays(true);
        // This mask type makes the splash start CurtainServiceBeta instead of the bubble, and it
        // holds a wake lock.
        prefs().edit().putString("mask_type", "solvira_type").apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent service = nextStarted(CurtainServiceBeta.class);
        assertEquals(ServiceActions.startForegroundAction, service.getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void storageAndOverlayPermissionsAreAskedFor() {
        // When a rationale should be shown, the splash opens an explanation dialog titled Storage
        // Permission rather than asking right away.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Robolectric.buildActivity(SplashActivity.class).setup();
        android.widget.TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Storage Permission", title.getText().toString());

        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without a rationale it asks directly with request code 787; the result is then delivered
        // by hand.
        assertEquals(787, shadowOf(splash).getLastRequestedPermission().requestCode);

        ShadowSettings.setCanDrawOverlays(false);
        // With storage granted but overlays still denied, the splash opens the overlay settings
        // for result with request code 211.
        splash.onRequestPermissionsResult(787, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        org.robolectric.shadows.ShadowActivity.IntentForResult overlay = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(211, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // A result code of 0, which is RESULT_CANCELED, makes the splash finish.
        shadowOf(splash).receiveResult(overlay.intent, 0, null);
        assertTrue(splash.isFinishing());

        SplashActivity denied = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Denying storage shows the required-permission toast and finishes the splash.
        denied.onRequestPermissionsResult(787, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("This permission is necessary to run this app", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }
}
