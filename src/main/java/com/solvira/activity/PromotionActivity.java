/*
 * Shows a fixed promotion screen whose toolbar back icon acts like the back button and whose link
 * text opens a website, named by a string resource, in a browser.
 */
package com.solvira.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvira.R;

/**
 * The partner's promotion, with a link that opens its website.
 */
public class PromotionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        ((TextView) findViewById(R.id.toolbarTV)).setText("Promotion");
        findViewById(R.id.toolbarBackIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.promotionLinkTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.website_link_2))));
            }
        });
    }
}
