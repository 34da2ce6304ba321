/*
 * Covers GifScreen as the entry screen: the first-use Start button, the returning-user path that
 * needs a saved email, and the GET_ACCOUNTS result (request 200) that picks or refuses an account.
 * It also covers the tutorial video and Branch referral credits counted in KurtainAnalytics. Each
 * test starts from resetState. Some start BackendServer, build SplashActivity from the intent
 * GifScreen recorded, and then await the backend's forms.
 */
package com.solvira;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.activity.GifScreen;
import com.solvira.activity.SettingsActivity;
import com.solvira.activity.SplashActivity;

import io.branch.referral.Branch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import stubs.BackendServer;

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
public class GifScreenTest {

    @Before
    public void setUp() {
        TestSupport.resetState();
    }

    @Test
    public void startSavesFirstUsageAndOpensSplash() {
        GifScreen screen = Robolectric.buildActivity(GifScreen.class).setup().get();
        screen.findViewById(R.id.buttonStart).performClick();
        // Start must store first_usage false and trans_value 0.95, then open SplashActivity and
        // finish.
        assertFalse(prefs().getBoolean("first_usage", true));
        assertEquals(0.95f, prefs().getFloat("trans_value", 0), 0.001);
        assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void returningUserGoesOnOnlyWithSavedEmail() {
        prefs().edit().putBoolean("first_usage", false).apply();
        // A returning user without an email stays here and is asked for a permission with request
        // code 200. With an email saved, the screen finishes and opens SplashActivity.
        GifScreen withoutEmail = Robolectric.buildActivity(GifScreen.class).setup().get();
        assertFalse(withoutEmail.isFinishing());
        assertEquals(200, shadowOf(withoutEmail).getLastRequestedPermission().requestCode);

        prefs().edit().putString("email", "back@example.com").apply();
        GifScreen withEmail = Robolectric.buildActivity(GifScreen.class).setup().get();
        assertTrue(withEmail.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(withEmail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedAccountsPermissionSavesThePickedAccount() throws Exception {
        // One account of type com.google is added so the chooser list has exactly one row.
        shadowOf(AccountManager.get(TestSupport.context())).addAccount(new Account("me@example.com", "com.google"));
        GifScreen screen = Robolectric.buildActivity(GifScreen.class).setup().get();
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper runs work queued by the permission result before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals("Choose your account", title.getText().toString());
        ListView accounts = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, accounts.getCount());
        // Picking the only row must save its name as the email and dismiss the dialog.
        accounts.performItemClick(null, 0, 0);
        assertEquals("me@example.com", prefs().getString("email", ""));
        assertFalse(dialog.isShowing());

        BackendServer backend = BackendServer.start();
        // Continue records a SplashActivity intent. Building that activity must lead to a form
        // with the chosen email at /service/create/userV2.
        screen.findViewById(R.id.continue_btn).performClick();
        Robolectric.buildActivity(SplashActivity.class, nextStarted(SplashActivity.class)).setup();
        await(() -> backend.forms("/service/create/userV2").stream().anyMatch(form -> "me@example.com".equals(form.get("email"))));
    }

    @Test
    public void deniedAccountsPermissionAsksForSettings() {
        GifScreen screen = Robolectric.buildActivity(GifScreen.class).setup().get();
        screen.onRequestPermissionsResult(200, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle());
        // The negative button of the "Permission Required" dialog must finish the screen without
        // saving any email.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNull(prefs().getString("email", null));
    }

    @Test
    public void tutorialPlaysAfterTheSlideOutAndOffersReplay() {
        GifScreen screen = Robolectric.buildActivity(GifScreen.class).setup().get();
        screen.findViewById(R.id.play_tutorial_button_iv).performClick();
        VideoView video = screen.findViewById(R.id.videoView);
        ShadowVideoView shadowVideo = shadowOf(video);
        // Playback starts only after 1700 ms of main-looper time, which covers the slide-out; by
        // then the video must be playing the raw newtut resource.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertEquals("android.resource://com.solvira/" + R.raw.newtut, shadowVideo.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // Completion is fired through the shadow's listener. The replay panel must show and the
        // video hide, and after layout the continue button must be on screen. Replay then reverses
        // both visibilities.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        View replay = screen.findViewById(R.id.play_again_rl);
        assertEquals(View.VISIBLE, replay.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(R.id.continue_btn).getGlobalVisibleRect(new Rect()));
        screen.findViewById(R.id.play_tutorial_tv_again).performClick();
        assertEquals(View.GONE, replay.getVisibility());
        assertEquals(View.VISIBLE, video.getVisibility());
    }

    @Test
    public void installsWithoutEmailShareNoIdentityOrCredits() {
        // An empty Branch identity with 2 credits in the "N.A" bucket must leave referralCredits
        // at 0 when GifScreen starts without an email.
        Branch.getInstance().setIdentity("");
        Branch.getInstance().addCredits("N.A", 2);
        Robolectric.buildActivity(GifScreen.class).setup();
        assertEquals(0, KurtainAnalytics.referralCredits);
    }

    @Test
    public void referralCreditsLandInTheCounterOnStart() throws Exception {
        BackendServer backend = BackendServer.start();
        prefs().edit().putBoolean("first_usage", false).putString("email", "sharer@example.com").apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.shareIconIV).performClick();
        String text = shadowOf(settings).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The theme screen shows its interstitial 5 s after it starts.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // A fresh install, with no email and no Branch identity, opens the link twice, then the
        // sharer starts the app again.
        prefs().edit().clear().apply();
        Branch.getInstance().setIdentity("");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(text.indexOf("https://"))));
        assertEquals(GifScreen.class.getName(), context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(GifScreen.class, link).setup();
        Robolectric.buildActivity(GifScreen.class, link).setup();

        // With the backend threshold at 1, the one counted referral must turn subscriptionSku into
        // "referred_subscription". finally puts the threshold back to 3 for later tests.
        backend.setThreshold(1);
        try {
            prefs().edit().putBoolean("first_usage", false).putString("email", "sharer@example.com").apply();
            Robolectric.buildActivity(GifScreen.class).setup();
            // Two opens of the link by the same fresh install count as a single credit.
            assertEquals(1, KurtainAnalytics.referralCredits);
            Robolectric.buildActivity(SplashActivity.class, nextStarted(SplashActivity.class)).setup();
            await(() -> KurtainAnalytics.subscriptionSku.equals("referred_subscription"));
            assertEquals(1, prefs().getInt("referred_user_count", 0));
        } finally {
            backend.setThreshold(3);
        }
    }
}
