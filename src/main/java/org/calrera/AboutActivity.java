/*
 * Builds the About screen. onCreate inflates the layout, installs the toolbar as the action bar
 * with a formatted title and an up arrow that closes the activity, and then calls setupHelpText to
 * fill four text views. The first view joins HTML-rendered help text with a bold, theme-coloured
 * line that contains the app name. The second and third views mix plain and HTML strings. Web
 * addresses in the first and third views become tappable through Linkify, which runs after their
 * text is set.
 */
package org.calrera;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class AboutActivity extends BaseActivity {

    /**
     * This must run after setContentView(R.layout.about), because findViewById would otherwise
     * return null for the message views.
     */
    private void setupHelpText() {
        TextView messageTextView = (TextView) findViewById(R.id.message);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String helpText1 = getString(R.string.help_message_1);
        SpannableString spannableString = new SpannableString(Html.fromHtml(helpText1));
        spannableStringBuilder.append("\n");
        spannableStringBuilder.append(spannableString);
        spannableStringBuilder.append("\n");
        String about2 = getString(R.string.info_tab_about_section_2);
        String okay = String.format(about2, getString(R.string.app_name));
        SpannableString spannableString2 = new SpannableString(okay);
        // The bold and colour spans both cover the whole formatted string, from index 0 to its
        // length, and 0 is passed as the span flags.
        spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 0, okay.length() ,0);
        spannableString2.setSpan(new ForegroundColorSpan(AppUtils.resolveThemeColor(this, R.attr.changelog_version_color)),0,okay.length(),0);
        spannableStringBuilder.append("\n");
        spannableStringBuilder.append(spannableString2);
        // The SPANNABLE buffer type lets Linkify attach URL spans to the text that is already in
        // the view.
        messageTextView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
        // Linkify scans the text the view currently holds, so it has to come after setText to find
        // any addresses.
        Linkify.addLinks(messageTextView, Linkify.WEB_URLS);

        TextView messageTextView2 = (TextView) findViewById(R.id.message_2);
        SpannableStringBuilder spannableString1 = new SpannableStringBuilder();
        // The app name is wrapped in <b> and passed through Html.fromHtml so that it renders bold,
        // followed by one space and the second help message.
        spannableString1.append(Html.fromHtml("<b>" + getString(R.string.app_name) + "</b>"));
        spannableString1.append(" " + getString(R.string.help_message_2));
        messageTextView2.setText(spannableString1);
        SpannableStringBuilder spannableString3 = new SpannableStringBuilder();
        TextView messageTextView3 = (TextView) findViewById(R.id.message_3);
        spannableString3.append(getString(R.string.help_message_3));
        spannableString3.append(Html.fromHtml(getString(R.string.help_message_4)));
        spannableString3.append("\n");
        messageTextView3.setText(spannableString3);
        Linkify.addLinks(messageTextView3, Linkify.WEB_URLS);

        TextView messageTextView4 = (TextView) findViewById(R.id.message_4);
        messageTextView4.setText(getString(R.string.help_message_5));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        AppUtils.noOp();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar here only because setSupportActionBar was called
        // with it just before.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(String.format(getString(R.string.about_title), getString(R.string.app_name)));
        // Tapping the navigation icon simply finishes this activity.
        toolbar.setNavigationOnClickListener(view -> finish());

        setupHelpText();
    }


}
