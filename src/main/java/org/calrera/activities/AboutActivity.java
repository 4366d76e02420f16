/*
 * Builds the About screen: a toolbar whose back arrow closes the activity, and four text views
 * filled from string resources. The first view joins HTML help text with a bold, coloured line
 * made from a format string, then turns web URLs into links. The second shows the app name in bold
 * before a help line. The third joins plain and HTML text and links its URLs. The fourth shows
 * plain text.
 */
package org.calrera.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import compat.ColorCompat;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

import base.BaseActivity;
import v2.ActionBarHelper;

public class AboutActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be installed as the action bar before getSupportActionBar, so the calls
        // below configure it.
        setSupportActionBar(toolbar);
        ActionBarHelper ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        // about_title is a format string, and the app name fills its placeholder.
        ab.setTitle(String.format(getString(R.string.about_title), getString(R.string.app_name)));
        // The navigation icon finishes this activity rather than opening a parent screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        final TextView message = findViewById(R.id.message);

        SpannableStringBuilder total = new SpannableStringBuilder();

        // Html.fromHtml turns the resource markup into styled spans, and the SpannableString
        // carries them into the builder.
        SpannableString feedbackSection = new SpannableString(Html.fromHtml(getString(R.string.help_message_1)));
        total.append("\n");
        total.append(feedbackSection);
        total.append("\n");

        String string1 = getString(R.string.info_tab_about_section_2);
        string1 = String.format(string1, getString(R.string.app_name));
        SpannableString versionSpannable = new SpannableString(string1);
        // Both spans cover the whole formatted string, so the entire line is bold and coloured.
        versionSpannable.setSpan(new StyleSpan(Typeface.BOLD),
                0, string1.length(),
                0);
        versionSpannable.setSpan(new ForegroundColorSpan(ColorCompat.getColor(this, R.color.changelog_version_color)),
                0, string1.length(),
                0);

        total.append("\n");
        total.append(versionSpannable);

        // SPANNABLE keeps the text editable as spans, and Linkify runs afterwards so a later
        // setText would not drop the link spans.
        message.setText(total, TextView.BufferType.SPANNABLE);
        Linkify.addLinks(message, Linkify.WEB_URLS);

        SpannableStringBuilder builder2 = new SpannableStringBuilder();
        TextView messageTwo = findViewById(R.id.message_2);
        // The app name is wrapped in a b tag and parsed, so only the name is bold.
        CharSequence appnameAndVersion2 = Html.fromHtml("<b>" + getString(R.string.app_name) + "</b>");
        builder2.append(appnameAndVersion2);
        builder2.append(" " + getString(R.string.help_message_2));
        messageTwo.setText(builder2);

        SpannableStringBuilder builder3 = new SpannableStringBuilder();
        TextView messageThree = findViewById(R.id.message_3);
        builder3.append(getString(R.string.help_message_3));
        // Only help_message_4 is parsed as HTML; help_message_3 is appended as plain text.
        builder3.append(Html.fromHtml(getString(R.string.help_message_4)));
        builder3.append("\n");
        messageThree.setText(builder3);
        // Linkify runs after setText for the same reason as in the first view.
        Linkify.addLinks(messageThree, Linkify.WEB_URLS);

        TextView messageFour = findViewById(R.id.message_4);
        messageFour.setText(getString(R.string.help_message_5));
    }
}
