/*
 * Shows a swipeable pager of curtain themes with one apply button whose label and background
 * follow whether the visible page equals the theme index saved under "theme" in the
 * "preference_name" preferences. Pressing the button in its apply state saves the page index,
 * restarts the beta curtain service if it is running, and broadcasts "change_curtain" carrying
 * that index; onPause broadcasts the saved index again each time the screen is left. The static
 * currentPosition holds the selected page and is restored into the pager in onResume. The screen
 * also loads a banner and a delayed interstitial ad and can build a share link through Branch.
 */
package com.solvira.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvira.R;
import com.solvira.Utilities.AlwaysOnManager;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.Utilities.ServiceActions;
import com.solvira.fragment.NavigationFragment;
import com.solvira.services.BubbleService;
import com.solvira.services.CurtainServiceBeta;

import constants.Constants;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import org.json.JSONObject;

import ui.theme.pager.ThemePagerAdapter;

/**
 * Acts as the pager's page-change listener, to keep the apply button in step with the visible
 * page, and as the apply button's click handler; the button's label text doubles as its state and
 * is what onClick branches on.
 */
public class SettingsActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private AdView adView;
    private AdRequest bannerAdRequest;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationFragment navigationFragment;
    private int lastTheme = 0;
    private Button applyButton;
    private Button customThemeButton;
    private ViewPager viewPager;
    private ThemePagerAdapter pagerAdapter;
    /**
     * Built once in onCreate and reused; applyTheme uses the beta pair to stop and restart
     * CurtainServiceBeta.
     */
    private Intent startForegroundIntent, stopForegroundIntent, startBetaIntent, stopBetaIntent;
    private Tracker tracker;
    private InterstitialAd interstitialAd;
    private AdRequest interstitialAdRequest;
    /**
     * The same "preference_name" store is opened again locally in onCreate, shareLink and onPause,
     * so all of them read the same "theme" and "email" values.
     */
    private SharedPreferences preferences;
    private ImageView shareIcon;
    private TextView subscribeText;
    /**
     * Static, so the selected page is shared by every instance of this activity and survives its
     * recreation while the process lives; 0 means the first page.
     */
    private static int currentPosition = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the length of grantResults is checked: exactly three results logs the theme screen
        // view, and any other count shows the toast.
        switch (requestCode) {
            case 201:
                if (grantResults.length == 3) {
                    tracker.setScreenName("Theme Screen");
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                } else {
                    Toast.makeText(this, "Not all permissions granted", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Both beta intents target the same service and differ only in action, so applyTheme can
        // stop and then start it.
        startBetaIntent = new Intent(getApplicationContext(), CurtainServiceBeta.class);
        startBetaIntent.setAction(ServiceActions.startForegroundAction);

        stopBetaIntent = new Intent(getApplicationContext(), CurtainServiceBeta.class);
        stopBetaIntent.setAction(ServiceActions.stopForegroundAction);

        startForegroundIntent = new Intent(getApplicationContext(), BubbleService.class);
        startForegroundIntent.setAction("com.codeyeti.kurtain.action.startforeground");

        stopForegroundIntent = new Intent(getApplicationContext(), BubbleService.class);
        stopForegroundIntent.setAction("com.codeyeti.kurtain.action.stopforeground");

        preferences = getSharedPreferences("preference_name", Context.MODE_PRIVATE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // setupDrawer ties the drawer to the toolbar so the navigation fragment can open and close
        // it.
        navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navFragment);
        navigationFragment.setupDrawer(R.id.navFragment, drawerLayout,
                toolbar);

        // Casting the Application to KurtainAnalytics requires the manifest's application class to
        // be that type; otherwise this throws ClassCastException.
        tracker = ((KurtainAnalytics) getApplication()).getDefaultTracker();

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pagerAdapter = new ThemePagerAdapter(getSupportFragmentManager(), this, applyButton);

        viewPager.setAdapter(pagerAdapter);


        applyButton = (Button) findViewById(R.id.applyThemeButton);

        customThemeButton = (Button) findViewById(R.id.applyCustomThemeButton);
        customThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, CustomThemeActivity.class);
                startActivity(intent);
            }
        });

        // Apply-button clicks go to this activity's onClick, which decides what to do from the
        // current label.
        applyButton.setOnClickListener(this);

        subscribeText = (TextView) findViewById(R.id.subscribeTV);
        shareIcon = (ImageView) findViewById(R.id.shareIconIV);
        Switch betaSwitch = (Switch) findViewById(R.id.beta_switch);


        // The banner request is built once here and loaded immediately; the interstitial builds
        // its own request in loadInterstitialAd.
        adView = (AdView) findViewById(R.id.adView);
        // When KurtainAnalytics.isTestDevice is set, banner requests are built for the registered test
        // device; otherwise a plain request is built.
        if (KurtainAnalytics.isTestDevice) {
            bannerAdRequest = new AdRequest.Builder()
                    .addTestDevice("1745A4D65800C1C0011321E56E8E387E")
                    .build();
        } else {
            bannerAdRequest = new AdRequest.Builder().build();
        }
        adView.loadAd(bannerAdRequest);

        // Adds 20 pixels between pages and keeps three pages on each side of the current one
        // alive, so nearby theme previews are not rebuilt while swiping.
        viewPager.setPageMargin(20);
        viewPager.setOffscreenPageLimit(3);

        // Registered after the adapter is set; from here on each page change reaches
        // onPageSelected.
        viewPager.addOnPageChangeListener(this);

        SharedPreferences preferences = getSharedPreferences("preference_name",
                Context.MODE_PRIVATE);

        // The first check compares the stored theme with page 0, which is where a new pager
        // starts; if currentPosition is non-zero, onResume's setCurrentItem moves the pager and
        // onPageSelected then redoes the check for that page.
        if (preferences.getInt("theme", 0) == 0) {
            // The exact strings "Applied" and "Apply \nTheme" matter, because onClick compares the
            // label against them to pick an action.
            applyButton.setText("Applied");
            applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
        } else {
            applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
            applyButton.setText("Apply \nTheme");
        }


        //Subscribe on click listener

        subscribeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SubscriptionActivity.class);
                startActivity(intent);
            }
        });


        interstitialAd = new InterstitialAd(this);
        // The ad unit id is read from resources, so each build variant can supply its own value.
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_settings_screen));

        loadInterstitialAd();


        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLink();
            }
        });


    }

    /**
     * Greys the button, then restarts the beta curtain service only when it is already running,
     * stopping it before starting it so a fresh start arrives with startForegroundAction; when the
     * service is not running nothing is started, and the new theme only reaches listeners through
     * onClick's broadcast.
     */
    private void applyTheme() {
        applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
        applyButton.setText("Applied");

        Context context = getApplicationContext();
        Toast.makeText(context, "Applying Theme", Toast.LENGTH_SHORT).show();
        if (AppUtils.isServiceRunning(context, CurtainServiceBeta.class)) {
            stopService(stopBetaIntent);
            getApplicationContext().startService(startBetaIntent);
            AlwaysOnManager.start(context, "Main");

        }
    }


    /**
     * Starts loading the interstitial, then waits on a background thread and shows the ad on the
     * UI thread if it has loaded by then; a slower load is only logged and never shown or retried.
     */
    private void loadInterstitialAd() {
        if (KurtainAnalytics.isTestDevice) {
            interstitialAdRequest = new AdRequest.Builder()
                    .addTestDevice("1745A4D65800C1C0011321E56E8E387E")
                    .build();
        } else {
            interstitialAdRequest = new AdRequest.Builder().build();
        }

        interstitialAd.loadAd(interstitialAdRequest);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Show the ad after 5 seconds
                try {
                    // The sleep runs off the UI thread so the screen stays responsive; if
                    // interrupted, the stack trace is printed and the show attempt still runs at
                    // once.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Ad display must happen on the UI thread, so the check and show are posted back
                // through runOnUiThread.
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }

                    }
                });
            }
        }).start();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Saved before the button is updated so that onClick and onResume act on the page now
        // shown.
        currentPosition = position;
        Log.e("new position selected", currentPosition + "");
        // Pages 0 to 8 share one rule: if the stored theme differs from the page, the button
        // offers "Apply \nTheme"; if they match, it shows "Applied" and sends a screen view named
        // for that theme. For example, with stored theme 4, selecting page 4 greys the button and
        // sends "t8_t_batman_black", while selecting page 5 turns it back to the main-colour apply
        // state.
        if (currentPosition == 0) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t1_p_black");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 1) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t2_t_bakchodi_yellow");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 2) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t4_t_kahin_aur_dekhle");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 3) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t7_t_mind_business");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 4) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t8_t_batman_black");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 5) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t9_t_sky_blue");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 6) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t11_t_girlish_dont_peek");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 7) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t14_t_get_out");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        } else if (currentPosition == 8) {
            if (preferences.getInt("theme", 0) != position) {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            } else {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t15_p_colourful_splash");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        // Page 9 applies the same rule as the chain above, with the comparison written the other
        // way round; pages beyond 9 leave the button as it was.
        if (currentPosition == 9) {
            if (preferences.getInt("theme", 0) == position) {
                applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
                applyButton.setText("Applied");
                tracker.setScreenName("t16_t_how_you_doin");
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            } else {
                applyButton.setBackgroundResource(R.drawable.round_button_bg_main_color);
                applyButton.setText("Apply \nTheme");
            }
        }

    }

    /**
     * Sets the Branch identity to the saved email, or "N.A" when none is stored, then starts a
     * session using this activity's intent data. On success, it generates a short URL for a
     * content object tagged with that email and, on success again, opens the system share sheet
     * with the promo text and URL; an error at either step ends the flow with no message.
     */
    public void shareLink() {
        Branch branch = Branch.getInstance();
        SharedPreferences preferences = getSharedPreferences("preference_name",
                Context.MODE_PRIVATE);
        branch.setIdentity(preferences.getString("email", "N.A"));
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {

                    BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                            .setContentDescription("SolviRa");
                    // The email is read again from preferences here, giving the same value passed
                    // to setIdentity above.
                    branchUniversalObject.addContentMetadata("name", getSharedPreferences("preference_name", MODE_PRIVATE).getString("email", "N.A"));
                    LinkProperties linkProperties = new LinkProperties()
                            .setChannel("whatsapp")
                            .setFeature("sharing");
                    branchUniversalObject.generateShortUrl(SettingsActivity.this, linkProperties, new Branch.BranchLinkCreateListener() {
                        @Override
                        public void onLinkCreate(String url, BranchError error) {
                            if (error == null) {
                                Log.i("MyApp", "got my Branch link to share: " + url);

                                // A plain ACTION_SEND text intent lets the user pick any app that
                                // accepts shared text; the "whatsapp" channel above is only a
                                // label on the link.
                                android.content.Intent sendIntent=new android.content.Intent();
                                sendIntent.setAction(android.content.Intent.ACTION_SEND);
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        "Someone peeking into your phone makes you furious? SolviRa is here to retain your privacy. Download now and make people wonder what you are doing with your phone  "
                                                + url);
                                sendIntent.setType("text/plain");
                                try {
                                    // NEW_TASK and MULTIPLE_TASK open the share target in a task
                                    // of its own, and NO_HISTORY keeps it off the back stack once
                                    // the user leaves it.
                                    startActivity(sendIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                                }
                                catch(Exception e)
                                {
                                    // Any failure to start the share activity, such as no app
                                    // handling text/plain, ends in this toast and not a crash.
                                    Toast.makeText(SettingsActivity.this, "Oops! Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        }, this.getIntent().getData(), this);

    }

    @Override
    public void onClick(View v) {
        // Label "Unlock" starts a share, relabels the button as applyable, and records an unlock
        // flag for pages 7 to 10 only; on any other page the editor commits with no change. Any
        // label other than "Unlock" or "Apply \nTheme", such as "Applied", makes a click do
        // nothing.
        if (applyButton.getText().toString().equalsIgnoreCase("Unlock")) {
            shareLink();
            applyButton.setText("Apply \nTheme");
            SharedPreferences.Editor editor = preferences.edit();
            if (currentPosition == 7)
                editor.putBoolean(Constants.pageSevenUnlockKey, true);
            else if(currentPosition == 8)
                editor.putBoolean(Constants.pageEightUnlockKey, true);
            else if(currentPosition == 9)
                editor.putBoolean(Constants.pageNineUnlockKey, true);
            else if(currentPosition == 10)
                editor.putBoolean(Constants.pageTenUnlockKey, true);
            // commit writes synchronously, so the unlock flag is stored before this handler
            // returns.
            editor.commit();

        } else if (applyButton.getText().toString().equalsIgnoreCase("Apply \nTheme")) {
            // The button is greyed and relabelled before applyTheme, which sets the same state
            // again, so a second tap finds "Applied" and is ignored.
            applyButton.setBackgroundResource(R.drawable.rround_button_bg_grey);
            applyButton.setText("Applied");
            applyTheme();

            SharedPreferences.Editor editor = preferences.edit();
            Intent intent = new Intent();
            intent.setAction("change_curtain");
            // apply() saves the index asynchronously; the broadcast carries the same index as an
            // extra, so receivers need not read preferences to learn the new theme. For example,
            // applying on page 3 stores theme 3 and sends "change_curtain" with theme 3.
            editor.putInt("theme", currentPosition).apply();
            intent.putExtra("theme", currentPosition);
            sendBroadcast(intent);

        }
    }

    @Override
    protected void onPause() {
        // Reads the saved theme, not currentPosition, so leaving the screen broadcasts the applied
        // choice even if a different page was being viewed. With theme 2 saved and page 6 showing,
        // the broadcast carries 2.
        SharedPreferences sharedPreferences = getSharedPreferences("preference_name", Context.MODE_PRIVATE);
        int currentTheme = sharedPreferences.getInt("theme", 0);
        Intent intent = new Intent();
        intent.setAction("change_curtain");
        intent.putExtra("theme", currentTheme);
        sendBroadcast(intent);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each time the screen comes to the foreground, the theme screen view is sent before
        // super.onResume.
        tracker.setScreenName("Theme Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        super.onResume();
        // Restores the page kept in the static currentPosition; moving to a different item fires
        // onPageSelected, which brings the button in line with that page.
        viewPager.setCurrentItem(currentPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
