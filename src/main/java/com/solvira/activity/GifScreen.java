/*
 * First-run screen that offers a tutorial video and a way to continue into SplashActivity, and
 * gathers the user's Google account email. onCreate picks the route: a returning user with a saved
 * email is sent on at once. Otherwise the tutorial stays on screen, and with no email the accounts
 * permission is requested. The permission result either lists the device's Google accounts in
 * AccountsDialog or offers the app's settings. initBranch starts a Branch session with the saved
 * email as identity, and onStart reports the intent's data as referrer to the analytics tracker.
 */
package com.solvira.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nineoldandroids.animation.Animator;
import com.solvira.R;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.dialog.AccountsDialog;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

public class GifScreen extends Activity {

    /**
     * Holds the replay controls. It appears after the video ends and is hidden again when a replay
     * starts.
     */
    private RelativeLayout playAgainLayout;

    private SharedPreferences preferences;

    private TextView playTutorialText, continueButton, playTutorialTextAgain;

    private ImageView playTutorialButton, playTutorialButtonAgain;

    private AccountManager accountManager;

    private Activity activity;

    /**
     * Assigned in playVideo. The replay controls only appear after a playback has finished, so it
     * is set by the time they use it.
     */
    private VideoView videoView;

    private Tracker tracker;

    private void bindViews() {
        RelativeLayout buttonsLayout = (RelativeLayout) findViewById(R.id.buttons_RL);
        Button start = (Button) findViewById(R.id.buttonStart);

        playTutorialButton = (ImageView) findViewById(R.id.play_tutorial_button_iv);
        playTutorialButtonAgain = (ImageView) findViewById(R.id.play_tutorial_button_iv_again);

        playTutorialText = (TextView) findViewById(R.id.play_tutorial_tv);
        continueButton = (TextView) findViewById(R.id.continue_btn);
        playTutorialTextAgain = (TextView) findViewById(R.id.play_tutorial_tv_again);
        playAgainLayout = (RelativeLayout) findViewById(R.id.play_again_rl);

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears first_usage so later launches with a saved email skip this screen, and
                // stores a trans_value of 0.95 before moving to SplashActivity.
                SharedPreferences.Editor editor = getSharedPreferences("preference_name", MODE_PRIVATE).edit();
                editor.putBoolean("first_usage", false).apply();
                editor.putFloat("trans_value", 0.95F).apply();
                startActivity(new Intent(GifScreen.this, SplashActivity.class));
                finish();
            }
        });


        // The icon and the text below run the same sequence on the buttons layout: slide out, then
        // play.
        playTutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slide the buttons out, then start the tutorial video
                YoYo.AnimationComposer builder = YoYo.with(Techniques.SlideOutLeft);
                // Slide-out lasts 700 ms; the video starts only when the animation ends, through
                // onAnimationEnd.
                builder.duration(700);
                builder.withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        playVideo();
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                builder.playOn(findViewById(R.id.buttons_RL));
            }
        });

        playTutorialText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.AnimationComposer builder = YoYo.with(Techniques.SlideOutLeft);
                builder.duration(700);
                builder.withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        playVideo();
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                builder.playOn(findViewById(R.id.buttons_RL));
            }
        });

        // A replay swaps the controls back for the video view before playback restarts.
        playTutorialButtonAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAgainLayout.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                playVideo();
            }
        });

        playTutorialTextAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAgainLayout.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                playVideo();
            }
        });

        // Repeats the Start button's steps, so both exits leave the same saved state.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("preference_name", MODE_PRIVATE).edit();
                editor.putBoolean("first_usage", false).apply();
                editor.putFloat("trans_value", 0.95F).apply();
                startActivity(new Intent(GifScreen.this, SplashActivity.class));
                finish();
            }
        });
    }

    private void playVideo() {
        videoView = (VideoView) findViewById(R.id.videoView);
        // An android.resource URI that points at the raw resource newtut inside this package.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.newtut);
        videoView.setVideoURI(video);
        // When the video ends it is hidden and the replay controls appear in its place.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.GONE);
                playAgainLayout.setVisibility(View.VISIBLE);
            }
        });
        videoView.start();
    }

    public void initBranch() {
        Branch branch = Branch.getInstance();
        // Branch identity is the saved email; with none stored the session stays anonymous.
        String email = getSharedPreferences("preference_name", MODE_PRIVATE).getString("email", "");
        if (!email.isEmpty()) {
            branch.setIdentity(email);
        }
        // The intent's data is passed so Branch can read a deep link. The outcome arrives in
        // BranchInitListener.
        branch.initSession(new BranchInitListener(GifScreen.this, branch), this.getIntent().getData(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        Log.e("APP", "LAUNCHED");
        setContentView(R.layout.activity_gif_sceen);

        bindViews();

        preferences = getSharedPreferences("preference_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        KurtainAnalytics analytics = (KurtainAnalytics) getApplication();
        tracker = analytics.getDefaultTracker();

        // first_usage defaults to true, so a fresh install counts as first use.
        boolean firstUsage = preferences.getBoolean("first_usage", true);
        boolean hasEmail = !preferences.getString("email", "").trim().isEmpty();
        // A returning user with a saved email goes straight to SplashActivity; Branch is started
        // here and again in onStart. Without an email the accounts permission is asked for.
        if (!firstUsage && hasEmail) {
            initBranch();
            startActivity(new Intent(GifScreen.this, SplashActivity.class));
            Log.e("APP", "LAUNCHED TWICE");
            finish();

        } else if (!hasEmail) {
            // A first-time user who already has an email skips this request and stays on the
            // tutorial. The answer arrives in onRequestPermissionsResult under request code 200.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 200);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keeping the newest intent lets a later onStart pass its data to Branch and the tracker,
        // instead of the original launch data.
        this.setIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 200:
                // An empty grant array, which is reported when the request is cancelled, falls
                // into the denied branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted.
                    accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
                    // Only accounts of the com.google type are listed. With none found no dialog
                    // is shown and the screen stays as it is.
                    Account[] accounts = accountManager.getAccountsByType("com.google");
                    if (accounts.length > 0) {
                        final List<String> accountNames = new ArrayList<>(accounts.length);
                        for (Account account : accounts) {
                            accountNames.add(account.name);
                        }

                        // The dialog receives the collected names and this activity. The
                        // chosen-account callback given here is empty.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                new AccountsDialog(GifScreen.this, accountNames, GifScreen.this, new AccountsDialog.OnAccountChosenListener() {
                                    @Override
                                    public void onAccountChosen() {
                                    }
                                }).show();
                            }
                        };
                        runOnUiThread(runnable);
                    }
                } else {
                    // Permission was denied.
                    new AlertDialog.Builder(activity)
                            .setTitle("Permission Required")
                            .setMessage("To remove ads")
                            .setPositiveButton("Take me to Settings", new DialogInterface.OnClickListener() {
                                // Opens the app's settings page and then finishes. The No button
                                // also finishes, so the screen closes either way.
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.openAppSettings(activity);
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create()
                            .show();
                }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        initBranch();

        // The screen name is set on every start.
        tracker.setScreenName("Kurtain Screen");

        // A screen-view hit is sent only when the intent carries data, which is first recorded as
        // the referrer.
        Uri referrer = getIntent().getData();
        if (referrer != null) {
            tracker.setReferrer(String.valueOf(referrer));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
