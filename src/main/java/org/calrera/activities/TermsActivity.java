/*
 * Shows the terms of service with the privacy policy string inserted into the terms template and
 * rendered as HTML with tappable links; the toolbar arrow closes the screen.
 */
package org.calrera.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.terms_of_service);
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView textView = findViewById(R.id.terms_content);
        String content = String.format(getString(R.string.terms_content), getString(R.string.privacy_policy));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml ignores plain newlines, so they are turned into br tags first; the link
        // movement method makes links in the HTML react to taps.
        textView.setText(Html.fromHtml(content.replaceAll("\n", "<br>")));

    }
}
