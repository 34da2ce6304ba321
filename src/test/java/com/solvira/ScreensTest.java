/*
 * Checks four smaller screens, each built fresh inside its own test with no shared setup or state
 * reset: the about screen, the video tutorial, the subscription purchase screen and the promotion
 * screen. Each test clicks the screen's links or buttons and reads the started intent, the
 * finishing flag, the video view's shadow state or the latest toast. The subscription test shows
 * that purchase behaviour depends on whether the billing store has been registered on the
 * application context before the screen is built.
 */
package com.solvira;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.solvira.activity.AboutUsActivity;
import com.solvira.activity.PromotionActivity;
import com.solvira.activity.SettingsActivity;
import com.solvira.activity.SubscriptionActivity;
import com.solvira.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import stubs.PlayStoreBillingStandIn;

import static com.solvira.TestSupport.context;
import static com.solvira.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void aboutOpensTheWebsiteAndGoesBackToSettings() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.tv_codeyeti_link).performClick();
        // The about link opens the web address as a view intent.
        assertEquals(Uri.parse("http://www.acmesoft.example"), shadowOf(about).getNextStartedActivity().getData());

        // The back button starts SettingsActivity and finishes the about screen.
        about.findViewById(R.id.iv_back_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());

        // A second instance is needed because the first is already finishing; here the hardware
        // back key is tested.
        AboutUsActivity backKey = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        backKey.onBackPressed();
        Intent settings = shadowOf(backKey).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Flags must equal REORDER_TO_FRONT alone, so an existing settings screen is brought
        // forward and no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, settings.getFlags());
        assertTrue(backKey.isFinishing());
    }

    @Test
    public void tutorialPlaysItsVideoAndOffersReplay() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) tutorial.findViewById(R.id.videoView));
        // The video URI is built from the android.resource scheme, the package name and the raw
        // resource id of the tutorial clip.
        assertEquals("android.resource://com.solvira/" + R.raw.newtut, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The completion listener is called with a null player, so the passed argument must not be
        // used; completion reveals the replay overlay.
        video.getOnCompletionListener().onCompletion(null);
        View replay = tutorial.findViewById(R.id.play_again_rl);
        assertEquals(View.VISIBLE, replay.getVisibility());
        // Tapping replay hides the overlay again; the toolbar back arrow finishes the screen.
        tutorial.findViewById(R.id.play_tutorial_button_iv_again).performClick();
        assertEquals(View.GONE, replay.getVisibility());
        tutorial.findViewById(R.id.toolbarBackIV).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void subscriptionPurchaseIsRefusedByTheStore() {
        // Built before any billing store is registered, so a purchase button only shows the
        // not-available toast.
        SubscriptionActivity offline = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        offline.findViewById(R.id.sixMonthsButton).performClick();
        assertEquals("In-app billing is not available", ShadowToast.getTextOfLatestToast());

        // Once the store is registered, the purchase reaches it and is refused, leaving is_premium
        // unset and the screen open.
        new PlayStoreBillingStandIn().register(context());
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        subscription.findViewById(R.id.oneMonthButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase failed"));
        assertFalse(prefs().contains("is_premium"));
        assertFalse(subscription.isFinishing());
    }

    @Test
    public void promotionLinkOpensThePartnerSite() {
        PromotionActivity promotion = Robolectric.buildActivity(PromotionActivity.class).setup().get();
        // The promotion link opens the partner address as a view intent, and the toolbar back
        // arrow finishes the screen.
        promotion.findViewById(R.id.promotionLinkTV).performClick();
        Intent link = shadowOf(promotion).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("http://www.promotion.example"), link.getData());
        promotion.findViewById(R.id.toolbarBackIV).performClick();
        assertTrue(promotion.isFinishing());
    }
}
