/*
 * Tests the theme pager on the settings screen, keeping the activity controller so tests can pause
 * and recreate the screen. The apply button shows Applied when the current page equals the saved
 * theme and an apply label otherwise. Applying saves the page as the theme, broadcasts
 * change_curtain with the theme extra and, when the beta curtain is marked running, stops and
 * restarts it. Tapping a page image only previews it through the same broadcast, and pausing
 * broadcasts the saved theme again. Unlock clicks on the last pages set their unlock keys without
 * changing the saved theme.
 */
package com.solvira;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.solvira.Utilities.ServiceActions;
import com.solvira.activity.SettingsActivity;
import com.solvira.activity.SubscriptionActivity;
import com.solvira.services.CurtainServiceBeta;

import constants.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.solvira.TestSupport.await;
import static com.solvira.TestSupport.context;
import static com.solvira.TestSupport.nextStarted;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;
    private ViewPager pager;
    private Button apply;

    @Before
    public void setUp() {
        TestSupport.resetState();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        pager = settings.findViewById(R.id.viewPager);
        apply = settings.findViewById(R.id.applyThemeButton);
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(settings.getApplication()).getBroadcastIntents();
        // Returns the most recent broadcast; it throws when nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** The screen shows its interstitial 5 s after it starts; waiting for it keeps it out of later tests. */
    @After
    public void waitForTheInterstitial() {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void applyingAPageSavesItAndRestartsTheCurtain() {
        // Ten pages means positions 0 to 9.
        assertEquals(10, pager.getAdapter().getCount());
        // Marks the curtain running so that applying has a service to restart.
        TestSupport.running(CurtainServiceBeta.class);
        pager.setCurrentItem(3);
        assertEquals("Apply \nTheme", apply.getText().toString());
        apply.performClick();

        assertEquals("Applied", apply.getText().toString());
        assertEquals(3, prefs().getInt("theme", 0));
        assertEquals("change_curtain", lastBroadcast().getAction());
        assertEquals(3, lastBroadcast().getIntExtra("theme", -1));
        assertEquals(ServiceActions.startForegroundAction, nextStarted(CurtainServiceBeta.class).getAction());
        // A restart shows up as one start intent with the start action and one stop intent with
        // the stop action.
        assertEquals(ServiceActions.stopForegroundAction, shadowOf(settings.getApplication()).getNextStoppedService().getAction());

        pager.setCurrentItem(5);
        // For a page already created by setCurrentItem, instantiateItem hands back that same
        // fragment, whose view holds the tappable image.
        ImageView image = ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 5)).getView().findViewById(R.id.curtainImages);
        image.performClick();
        // The tap broadcasts 5 but does not save it; pausing then broadcasts the saved theme 3,
        // which undoes the preview.
        assertEquals(5, lastBroadcast().getIntExtra("theme", -1));
        controller.pause();
        assertEquals("change_curtain", lastBroadcast().getAction());
        assertEquals(3, lastBroadcast().getIntExtra("theme", -1));

        controller.recreate();
        // recreate builds a new activity, so the pager is looked up again; the old field still
        // points at the destroyed screen.
        pager = controller.get().findViewById(R.id.viewPager);
        ((androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, 5)).getView().findViewById(R.id.curtainImages).performClick();
        assertEquals(5, lastBroadcast().getIntExtra("theme", -1));
        // Both the first and the recreated screen show their interstitial.
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void buttonStatesAndUnlockKeys() {
        // The theme is saved after the screen was built; the label is worked out again on each
        // page change, so page 9 reads Applied and page 8 does not.
        prefs().edit().putInt("theme", 9).apply();
        pager.setCurrentItem(8);
        assertEquals("Apply \nTheme", apply.getText().toString());
        pager.setCurrentItem(9);
        assertEquals("Applied", apply.getText().toString());

        // Keys are indexed by position minus 7, so page 7 maps to keys[0] and page 9 to keys[2].
        String[] keys = {Constants.pageSevenUnlockKey, Constants.pageEightUnlockKey, Constants.pageNineUnlockKey};
        for (int position = 7; position <= 9; position++) {
            pager.setCurrentItem(position);
            // The click's behaviour depends on the button label, so the test forces the label to
            // Unlock before each click; each unlock flips the label back to the apply text.
            apply.setText("Unlock");
            apply.performClick();
            assertEquals("Apply \nTheme", apply.getText().toString());
            assertTrue(prefs().getBoolean(keys[position - 7], false));
        }
        // The adapter has no page 10, so onPageSelected is called directly to reach the fourth
        // unlock key.
        settings.onPageSelected(10);
        apply.setText("Unlock");
        apply.performClick();
        assertTrue(prefs().getBoolean(Constants.pageTenUnlockKey, false));

        pager.setCurrentItem(2);
        apply.setText("Unlock");
        apply.performClick();
        // Four unlocks were made, so exactly four keys with this prefix must exist; the unlock on
        // page 2 adds none, and the saved theme stays 9.
        assertEquals(4, prefs().getAll().keySet().stream().filter(key -> key.startsWith("kurtain constant")).count());
        assertEquals(9, prefs().getInt("theme", 0));
    }

    @Test
    public void shareOpensTheShareSheetWithTheLink() {
        prefs().edit().putString("email", "share@example.com").apply();
        settings.findViewById(R.id.shareIconIV).performClick();
        Intent share = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Someone peeking into your phone"));
        // The share text embeds a Branch link with the URL-encoded email as identity and the
        // whatsapp channel.
        assertTrue(text.contains("https://link.branch.example?identity=share%40example.com&channel=whatsapp&feature=sharing"));
    }

    @Test
    public void bannerLoadsAndInterstitialShowsAfterFiveSeconds() {
        // The banner view is read as a TextView showing the ad text; the interstitial comes later,
        // as a shown AlertDialog titled Ad.
        assertEquals("Ad", ((TextView) settings.findViewById(R.id.adView)).getText().toString());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("Ad", shadowOf((AlertDialog) ad).getTitle());
        assertTrue(ad.isShowing());
    }

    @Test
    public void subscribeOpensTheSubscriptionScreen() {
        // Both buttons open their screens directly with a started activity intent.
        settings.findViewById(R.id.subscribeTV).performClick();
        assertTrue(nextStarted(SubscriptionActivity.class) != null);
        settings.findViewById(R.id.applyCustomThemeButton).performClick();
        assertTrue(nextStarted(com.solvira.activity.CustomThemeActivity.class) != null);
    }
}
