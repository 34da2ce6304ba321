/*
 * Drawer menu of the app: onViewCreated stores a context and calls initViews, which looks up every
 * entry and routes most taps to one onClick that compares the tapped view with the stored fields.
 * Entries open activities, the store page, an email chooser, web pages or a Branch share link, and
 * two entries start background services only after checking that none is already running. Each
 * onResume shows the subscription state derived from KurtainAnalytics.subscriptionSku. The hosting
 * activity calls setupDrawer to link its drawer and toolbar; that needs the fragment's view to
 * exist, since it calls getView().
 */
package com.solvira.fragment;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.solvira.R;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.AlwaysOnManager;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.Utilities.ServiceActions;
import com.solvira.activity.AboutUsActivity;
import com.solvira.activity.PromotionActivity;
import com.solvira.activity.ReferralActivity;
import com.solvira.activity.SubscriptionActivity;
import com.solvira.activity.TutorialActivity;
import com.solvira.services.BubbleService;
import com.solvira.services.CurtainServiceBeta;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class NavigationFragment extends Fragment implements View.OnClickListener {
    DrawerLayout drawerLayout;

    ActionBarDrawerToggle drawerToggle;
    LinearLayout rateUsLayout, aboutUsLayout, shareLayout, feedbackLayout;
    LinearLayout relaunchMaskLayout, subscriptionLayout, removeAdsLayout;
    LinearLayout astroTalkLayout, betaLayout;
    private LinearLayout solviRaWebLayout, astrotalkWebLayout, referLayout;
    private TextView subscriptionStatusText, subscriptionTimeText, playTutorialText;

    private Context context;
    /**
     * Starts false and flips on each tap of the remove-ads entry; the first tap shows the
     * subscription and referral entries, the second hides them again.
     */
    private boolean isExpanded = false;

    /**
     * Opens the system screen where the user grants draw-over-other-apps permission to this
     * package; the request code comes back with the activity result, and nothing here starts a
     * service after the grant.
     */
    private void requestOverlayPermission(int requestCode) {
        Intent settingIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        settingIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        startActivityForResult(settingIntent, requestCode);
    }

    /**
     * Needs the context field set first, which onViewCreated does before calling this; every id
     * must exist in navigation_fragment or the setOnClickListener calls throw.
     */
    private void initViews(View view) {
        context.getSharedPreferences("preference_name", Context.MODE_PRIVATE);
        rateUsLayout = view.findViewById(R.id.ll_rateus);
        shareLayout = view.findViewById(R.id.ll_share);
        referLayout = view.findViewById(R.id.ll_refer);
        feedbackLayout = view.findViewById(R.id.ll_feedback);
        aboutUsLayout = view.findViewById(R.id.ll_aboutus);
        relaunchMaskLayout = view.findViewById(R.id.ll_relaunch_mask);
        subscriptionLayout = view.findViewById(R.id.ll_subscription);
        removeAdsLayout = view.findViewById(R.id.ll_remove_ads);
        astroTalkLayout = view.findViewById(R.id.ll_astro_talk);
        betaLayout = view.findViewById(R.id.ll_beta);
        subscriptionStatusText = view.findViewById(R.id.subscriptionStatusTV);
        subscriptionTimeText = view.findViewById(R.id.subscriptionTimeTV);
        playTutorialText = view.findViewById(R.id.play_tutorial_tv);

        solviRaWebLayout = view.findViewById(R.id.mask_chat_web_link);
        solviRaWebLayout.setOnClickListener(this);
        astrotalkWebLayout = view.findViewById(R.id.astrotalk_web_link);
        astrotalkWebLayout.setOnClickListener(this);

        rateUsLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        // Referral is handled by its own listener, so the shared onClick never sees referLayout.
        referLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent referIntent = new Intent(getContext(), ReferralActivity.class);
                startActivity(referIntent);
            }
        });
        feedbackLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        relaunchMaskLayout.setOnClickListener(this);
        subscriptionLayout.setOnClickListener(this);
        playTutorialText.setOnClickListener(this);
        astroTalkLayout.setOnClickListener(this);
        // Toggles the visibility of the subscription and referral entries
        removeAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isExpanded = !isExpanded;
                if (isExpanded){
                    subscriptionLayout.setVisibility(View.VISIBLE);
                    referLayout.setVisibility(View.VISIBLE);
                }
                else{
                    subscriptionLayout.setVisibility(View.GONE);
                    referLayout.setVisibility(View.GONE);
                }
            }
        });

        // With overlay permission the curtain service starts at once; without it only the
        // permission screen opens with request code 501.
        betaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.hasOverlayPermission(getActivity())){
                    startCurtainService();
                }
                else{
                    requestOverlayPermission(501);
                }


            }
        });
    }

    /**
     * Shows the plan length and a green ACTIVE label; Resources.getColor with a theme exists only
     * from API 23 (M), so older devices use the deprecated one-argument form.
     */
    private void showSubscriptionActive(String time){
        subscriptionTimeText.setText(time);
        subscriptionTimeText.setVisibility(View.VISIBLE);
        subscriptionStatusText.setText("ACTIVE");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            subscriptionStatusText.setTextColor(getResources().getColor(R.color.materialGreen));
        }
        else{
            subscriptionStatusText.setTextColor(getResources().getColor(R.color.materialGreen, getActivity().getTheme()));
        }

    }

    /**
     * Matches by fully qualified class name against the running services; Integer.MAX_VALUE puts
     * no limit on how many are returned. On newer Android versions this list holds only the
     * caller's own services, which is enough here since both checked services belong to the app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the time text; showSubscriptionActive shows it again.
     */
    private void setInactiveStatus(){
        subscriptionTimeText.setVisibility(View.GONE);
        subscriptionStatusText.setText("INACTIVE");
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            subscriptionStatusText.setTextColor(getResources().getColor(R.color.materialRed));
        }
        else{
            subscriptionStatusText.setTextColor(getResources().getColor(R.color.materialRed, getActivity().getTheme()));
        }
    }

    /**
     * Guards against a second instance: if CurtainServiceBeta already runs the user only gets a
     * toast, otherwise the service gets the start-foreground action and AlwaysOnManager is started
     * with "Main".
     */
    private void startCurtainService() {
        if(isServiceRunning(CurtainServiceBeta.class)){
            Toast.makeText(getActivity(), "Service Already Running", Toast.LENGTH_SHORT).show();
        }
        else {
            Intent startServiceIntent = new Intent(ServiceActions.startForegroundAction);
            startServiceIntent.setClass(getContext(), CurtainServiceBeta.class);
            startServiceIntent.setAction(ServiceActions.startForegroundAction);
            getActivity().startService(startServiceIntent);
            AlwaysOnManager.start(getActivity(),"Main");
        }
    }

    /**
     * Builds a Branch object tagged with the email stored in preferences ("N.A" when none is
     * saved) and asks for a short link asynchronously. Only when the callback reports no error
     * does it open a plain-text send intent with the message and link; on a Branch error the tap
     * does nothing visible.
     */
    public void shareApp() {

        final BranchUniversalObject buo = new BranchUniversalObject()
                .setContentDescription("SolviRa")
                .addContentMetadata("name", getActivity().getSharedPreferences("preference_name", Context.MODE_PRIVATE).getString("email", "N.A"));

        final LinkProperties lp = new LinkProperties()
                .setChannel("whatsapp")
                .setFeature("sharing");

        buo.generateShortUrl(getActivity(), lp, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    Log.i("MyApp", "got my Branch link to share: " + url);
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    String shareMessage = "Someone peeking into your phone makes you furious?" +
                    " SolviRa is here to retain your privacy." +
                    " Download now and make people wonder what you are doing with your phone ";
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage + " " + url);
                    intent.setType("text/plain");
                    // Any exception from launching, such as no app handling ACTION_SEND, is turned
                    // into a toast instead of a crash.
                    try { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                    } catch(java.lang.Exception ex) {
                        Toast.makeText(getActivity(), "Oops! Something went wrong", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });
    }

    /**
     * The toggle is registered as the drawer listener so it can animate the toolbar icon as the
     * drawer slides; syncState is posted rather than called directly so it runs after the drawer's
     * already queued work and the icon matches the drawer's current open or closed state.
     */
    public void setupDrawer(int fragId, DrawerLayout drawerLayout, Toolbar toolbar) {
        getView().findViewById(fragId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);

        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

    }


    /**
     * Views are compared by reference with the fields set in initViews; a view matching none of
     * the branches is ignored.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v == rateUsLayout) {
            String url;
            final String appPackageName = getActivity().getPackageName();
            // The market: URI opens the Play Store app; if no activity handles it,
            // ActivityNotFoundException falls through to the same page on the web.
            try {
                url = "market://details?id=" + appPackageName;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                // Play Store app not available, fall back to the web page
                url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (v == shareLayout) {
            shareApp();
        } else if (v == feedbackLayout) {
            // The message/rfc822 type together with the chooser offers only apps that handle
            // email, with recipient and subject filled in and an empty body.
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            final String TEST_EMAIL = "feedback@mail.example";
            mailIntent.setType("message/rfc822");
            mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{TEST_EMAIL});
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about Solvira");
            mailIntent.putExtra(Intent.EXTRA_TEXT, "");
            Intent emailChooser = Intent.createChooser(mailIntent, "Select an Email Client:");
            startActivity(emailChooser);
        } else if (v == aboutUsLayout) {
            intent = new Intent(getActivity(), AboutUsActivity.class);
            startActivity(intent);
        } else if (v == relaunchMaskLayout) {
            // A new mask starts only when neither BubbleService nor CurtainServiceBeta is running,
            // so the two mask services never run together from this entry.
            if (!isServiceRunning(BubbleService.class) && !isServiceRunning(CurtainServiceBeta.class)) {
                getContext().startService(new Intent(getContext(),
                        BubbleService.class).setAction("com.codeyeti.kurtain.action.startforeground"));
                Toast.makeText(getContext(), "Mask re-launched", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Mask already running", Toast.LENGTH_SHORT).show();
            }
        } else if (v == subscriptionLayout) {
            intent = new Intent(getContext(), SubscriptionActivity.class);
            startActivity(intent);
        } else if (v == solviRaWebLayout) {
            String url = "http://" + context.getString(R.string.website_link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } else if (v == playTutorialText){
            intent = new Intent(getContext(), TutorialActivity.class);
            startActivity(intent);
        } else if (v == astroTalkLayout) {
            intent = new Intent(getContext(), PromotionActivity.class);
            startActivity(intent);
        } else if (v == astrotalkWebLayout) {
            String url = "http://" + context.getString(R.string.website_link_2);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so any layout_* attributes on the layout's root element are
        // not applied.
        return inflater.inflate(R.layout.navigation_fragment, null);

    }
    @Override
    public void onResume() {
        super.onResume();
        // Each plan SKU maps to a label, e.g. "six_months_no_ads_cheap" gives "6 Months". Any SKU
        // not listed, an empty one included, leads to the INACTIVE state.
        String tillTime = "";
        // Cheap and regular variants of each plan map to the same label; comparison ignores case,
        // and subscriptionSku must be non-null or this throws.
        if(KurtainAnalytics.subscriptionSku.equalsIgnoreCase("three_months_no_ads") || KurtainAnalytics.subscriptionSku.equalsIgnoreCase("three_months_no_ads_cheap")){
            tillTime = "3 Months";
            showSubscriptionActive(tillTime);
        }

        else if(KurtainAnalytics.subscriptionSku.equalsIgnoreCase("one_month_no_ads") || KurtainAnalytics.subscriptionSku.equalsIgnoreCase("one_month_no_ads_cheap")){
            tillTime = "1 Month";
            showSubscriptionActive(tillTime);
        }

        else if(KurtainAnalytics.subscriptionSku.equalsIgnoreCase("six_months_no_ads") || KurtainAnalytics.subscriptionSku.equalsIgnoreCase("six_months_no_ads_cheap")) {
            tillTime = "6 Months";
            showSubscriptionActive(tillTime);
        } else if (KurtainAnalytics.subscriptionSku.equalsIgnoreCase("referred_subscription")) {
            // A referred subscription passes the still empty tillTime, so the status shows ACTIVE
            // with a visible but blank time label.
            showSubscriptionActive(tillTime);
        } else {
            setInactiveStatus();
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The context is taken from the first created view and kept for later view recreations.
        if (context == null){
            context = view.getContext();
        }
        // Must run after the context assignment above, since initViews uses that context right
        // away.
        initViews(view);
    }
}
