/*
 * Plays the bundled tutorial video as soon as the screen opens, and shows a replay panel when it
 * ends. Tapping either the panel's image or its text hides the panel and plays the video again
 * from the same VideoView. The toolbar back arrow goes through onBackPressed. Each resume reports
 * a tutorial screen view to analytics.
 */
package com.solvira.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvira.R;
import com.solvira.Utilities.KurtainAnalytics;

public class TutorialActivity extends AppCompatActivity {
    private VideoView videoView;
    private ImageView replayImageView;
    private TextView replayTextView;
    private RelativeLayout replayLayout;
    private ImageView toolbarBackButton;
    private Tracker tracker;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        toolbarBackButton = findViewById(R.id.toolbarBackIV);
        replayImageView = findViewById(R.id.play_tutorial_button_iv_again);
        replayTextView = findViewById(R.id.play_tutorial_tv_again);
        replayLayout = findViewById(R.id.play_again_rl);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        videoView = findViewById(R.id.videoView);
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video plays from the APK.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.newtut);
        videoView.setVideoURI(video);


        // Only the replay panel is shown on completion; the VideoView keeps its current
        // visibility.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                replayLayout.setVisibility(View.VISIBLE);
            }
        });
        videoView.start();

        // The image and the text run the same handler, so either tap restarts playback.
        replayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replayLayout.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }
        });
        replayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replayLayout.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.start();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tracker is fetched again on each resume. The cast assumes the application class is
        // KurtainAnalytics and throws ClassCastException otherwise.
        tracker = ((KurtainAnalytics) getApplication()).getDefaultTracker();
        tracker.enableAdvertisingIdCollection(true);
        tracker.setScreenName("tutorial_screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
