/*
 * Shows a help screen built from a raw text resource under a toolbar whose navigation button
 * closes the activity. onCreate sets the layout and toolbar before calling loadFaqItems, because
 * the loader looks up its container inside that layout. Each line of the resource becomes one
 * inflated item, rendered either as HTML or as a coloured, enlarged heading.
 */
package org.calrera;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.calrera.activities.BaseActivity;
import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class FaqActivity extends BaseActivity{

    /**
     * Reads the resource one line at a time and appends one item per line. Any exception is
     * reported and stops the loop, so items added before it stay on screen.
     */
    private void loadFaqItems() {
        LinearLayout container = (LinearLayout)findViewById(R.id.linear_listview);
        try {
            InputStream is = getResources().openRawResource(R.raw.faq);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = br.readLine()) != null) {

                View item = getLayoutInflater().inflate(R.layout.faq_item, container, false);
                TextView tv = (TextView)item.findViewById(R.id.faq_item);

                // lines starting with '#' are HTML text, the others are shown as highlighted headings
                if (line.startsWith("#") ){
                    // replaceAll strips every '#' in the line, not only the leading one, so a '#'
                    // cannot survive into the HTML text.
                    tv.setText(Html.fromHtml(line.replaceAll("#","").trim()));
                }
                else {
                    SpannableStringBuilder spn = new SpannableStringBuilder(line);
                    // The span covers the whole line, from 0 to its length.
                    spn.setSpan(new ForegroundColorSpan(AppUtils.resolveThemeColor(this, R.attr.changelog_version_color)), 0, line.length(), 0);
                    // Headings are drawn at 1.2 times the item's normal text size.
                    spn.setSpan(new RelativeSizeSpan(1.2f), 0, line.length(), 0);
                    tv.setText(spn, TextView.BufferType.SPANNABLE);
                }

                container.addView(item,new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

            }
            // One extra item with no text is added after the last line.
            container.addView(getLayoutInflater().inflate(R.layout.faq_item, container, false));
            br.close();
            is.close();
        } catch (Exception e) {
            AppUtils.reportError(e);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faq);
        AppUtils.noOp();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.menu_info);
        toolbar.setNavigationOnClickListener(v-> finish());

        loadFaqItems();
    }
}
