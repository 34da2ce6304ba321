/*
 * Drives the navigation drawer fragment inside a fully started SettingsActivity under Robolectric
 * by clicking its rows and checking the intents, toasts, row visibilities and status texts that
 * follow. setUp resets the shared test state, builds a new settings screen and looks up the drawer
 * by its container id, so each test gets a freshly created drawer. Started activities are popped
 * from the application's shadow queue, so each read returns the intent left by the click just
 * before it. Running services are faked through the TestSupport helpers, and after every test the
 * drawer's host is left to show its interstitial.
 */
package com.solvira;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.Utilities.ServiceActions;
import com.solvira.activity.AboutUsActivity;
import com.solvira.activity.PromotionActivity;
import com.solvira.activity.ReferralActivity;
import com.solvira.activity.SettingsActivity;
import com.solvira.activity.SubscriptionActivity;
import com.solvira.activity.TutorialActivity;
import com.solvira.fragment.NavigationFragment;
import com.solvira.services.BubbleService;
import com.solvira.services.CurtainServiceBeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static com.solvira.TestSupport.await;
import static com.solvira.TestSupport.nextStarted;
import static com.solvira.TestSupport.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationFragmentTest {
    private SettingsActivity settings;
    private NavigationFragment drawer;

    @Before
    public void setUp() {
        TestSupport.resetState();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The cast and the later getView calls need the settings layout to hold a
        // NavigationFragment under navFragment; if it does not, findFragmentById returns null and
        // the first click throws.
        drawer = (NavigationFragment) settings.getSupportFragmentManager().findFragmentById(R.id.navFragment);
    }

    /**
     * Searches only inside the drawer's own view, so ids that live elsewhere in the activity are
     * not reachable; performClick runs the listener on the spot.
     */
    private void click(int id) {
        drawer.getView().findViewById(id).performClick();
    }

    private Intent nextActivity() {
        // Pops the oldest unread started intent from the queue, or returns null when none is left.
        return shadowOf(settings.getApplication()).getNextStartedActivity();
    }

    /** The screen shows its interstitial 5 s after it starts; waiting for it keeps it out of later tests. */
    @After
    public void waitForTheInterstitial() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void rowsOpenTheirScreensAndLinks() {
        // The two arrays are paired by index: clicking rows[i] must start screens[i], so both need
        // the same length and order.
        Class<?>[] screens = {AboutUsActivity.class, SubscriptionActivity.class, ReferralActivity.class, TutorialActivity.class, PromotionActivity.class};
        int[] rows = {R.id.ll_aboutus, R.id.ll_subscription, R.id.ll_refer, R.id.play_tutorial_tv, R.id.ll_astro_talk};
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            assertNotNull(nextStarted(screens[i]));
        }
        click(R.id.mask_chat_web_link);
        assertEquals(Uri.parse("http://www.acmesoft.example"), nextActivity().getData());
        click(R.id.astrotalk_web_link);
        assertEquals(Uri.parse("http://www.promotion.example"), nextActivity().getData());
        click(R.id.ll_feedback);
        // The feedback row starts a chooser, so the mail intent is read from its EXTRA_INTENT
        // extra, and the first entry of its EXTRA_EMAIL array is the recipient.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(R.id.ll_share);
        assertEquals(Intent.ACTION_SEND, nextActivity().getAction());
        click(R.id.ll_rateus);
        // With no resolver checks in force, rate-us opens the market-scheme details URI for the
        // app's package.
        assertEquals(Uri.parse("market://details?id=com.solvira"), nextActivity().getData());
    }

    @Test
    public void rateUsFallsBackToTheWebListing() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.solvira"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the https listing gets a resolving activity, so once activity checks are on, the
        // market URI has no handler.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checks on, starting an intent that nothing resolves fails, which pushes rate-us
        // onto its web-listing path; the test passes only if that URI is the one started.
        shadowOf(settings.getApplication()).checkActivities(true);
        click(R.id.ll_rateus);
        assertEquals(web.getData(), nextActivity().getData());
    }

    @Test
    public void removeAdsTogglesSubscriptionAndReferRows() {
        View subscription = drawer.getView().findViewById(R.id.ll_subscription);
        View refer = drawer.getView().findViewById(R.id.ll_refer);
        // Two clicks check the toggle in both directions: the first shows both rows, the second
        // hides them with GONE.
        click(R.id.ll_remove_ads);
        assertEquals(View.VISIBLE, subscription.getVisibility());
        assertEquals(View.VISIBLE, refer.getVisibility());
        click(R.id.ll_remove_ads);
        assertEquals(View.GONE, subscription.getVisibility());
        assertEquals(View.GONE, refer.getVisibility());
    }

    @Test
    public void relaunchStartsTheBubbleOnlyWhenNoMaskRuns() {
        click(R.id.ll_relaunch_mask);
        // With no mask service marked running, relaunch starts BubbleService with this
        // start-foreground action and shows a toast.
        assertEquals("com.codeyeti.kurtain.action.startforeground", nextStarted(BubbleService.class).getAction());
        assertEquals("Mask re-launched", ShadowToast.getTextOfLatestToast());
        // Marks the beta curtain as running, so the second relaunch only shows a toast and starts
        // no BubbleService.
        running(CurtainServiceBeta.class);
        click(R.id.ll_relaunch_mask);
        assertEquals("Mask already running", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(BubbleService.class));
    }

    @Test
    public void betaCurtainNeedsTheOverlayPermission() {
        // Without overlay permission, the beta row asks for it through the system overlay settings
        // screen for this package, started for result.
        ShadowSettings.setCanDrawOverlays(false);
        click(R.id.ll_beta);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(Uri.parse("package:com.solvira"), request.intent.getData());

        // Once overlay drawing is allowed, the same row starts CurtainServiceBeta; after the
        // service is marked running, a third click only shows a toast.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.ll_beta);
        assertEquals(ServiceActions.startForegroundAction, nextStarted(CurtainServiceBeta.class).getAction());
        running(CurtainServiceBeta.class);
        click(R.id.ll_beta);
        assertEquals("Service Already Running", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusShowsEachPlan() {
        // Each case is sku, expected status text and expected time text; the referred plan and
        // NONE both leave the time text empty.
        String[][] cases = {{"one_month_no_ads_cheap", "ACTIVE", "1 Month"}, {"three_months_no_ads", "ACTIVE", "3 Months"},
                {"six_months_no_ads", "ACTIVE", "6 Months"}, {"referred_subscription", "ACTIVE", ""}, {"NONE", "INACTIVE", ""}};
        TextView status = drawer.getView().findViewById(R.id.subscriptionStatusTV);
        TextView time = drawer.getView().findViewById(R.id.subscriptionTimeTV);
        for (String[] plan : cases) {
            KurtainAnalytics.subscriptionSku = plan[0];
            // onResume is called directly so the drawer reads the static sku again without going
            // through the activity lifecycle.
            drawer.onResume();
            assertEquals(plan[1], status.getText().toString());
            assertEquals(plan[2], time.getText().toString());
        }
        // The loop ends on the NONE case, so these checks cover the inactive state only: time row
        // gone, status in red.
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(settings.getColor(R.color.materialRed), status.getCurrentTextColor());
        // This plain one-month sku differs from the cheap one in the table; it checks that an
        // active plan makes the time row visible again after it was hidden.
        KurtainAnalytics.subscriptionSku = "one_month_no_ads";
        drawer.onResume();
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
