/*
 * Shows the about screen, with an underlined text that opens a website in the browser and a back
 * arrow. Both the back arrow and the system back key lead to SettingsActivity and close this
 * screen.
 */
package com.solvira.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvira.R;

public class AboutUsActivity extends Activity implements View.OnClickListener {

    TextView websiteLink;

    ImageView backButton;


    @Override
    public void onBackPressed() {
        // The reorder flag brings an existing SettingsActivity forward instead of stacking a new
        // copy, and finish then drops this screen from the stack.
        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_us);

        websiteLink = (TextView) findViewById(R.id.tv_codeyeti_link);
        SpannableString content = new SpannableString("Acmesoft");
        // The underline covers the whole string, from index 0 to its length, so the text reads as
        // a link.
        content.setSpan(new UnderlineSpan(), 0, "Acmesoft".length(), 0);
        websiteLink.setText(content);
        websiteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with an http URI lets the system choose a browser to open the site.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.acmesoft.example"));
                startActivity(i);
                websiteLink.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        backButton = (ImageView) findViewById(R.id.iv_back_button);
        backButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {


        // Only the back arrow is registered with this listener. Unlike onBackPressed, this path
        // starts SettingsActivity without the reorder flag.
        if (view == backButton) {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        }
    }
}
