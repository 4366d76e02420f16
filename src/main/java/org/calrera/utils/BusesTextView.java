/*
 * Draws a TextView's text itself, line by line from its Layout, trimming a bullet separator that
 * wrapping leaves at the end or start of a line. The bullet comes from a string resource.
 */
package org.calrera.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class BusesTextView extends AppCompatTextView {

    private String bullet = "";

    public BusesTextView(Context context) {
        super(context);
        this.bullet = context.getString(R.string.bullet);
    }

    public BusesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bullet = context.getString(R.string.bullet);
    }

    public BusesTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.bullet = context.getString(R.string.bullet);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Drawing skips super.onDraw, so the paint gets the current text colour and drawable state
        // here.
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        String text = getText().toString();

        Layout layout = getLayout();

        for (int i = 0; i < layout.getLineCount(); i++) {

            // Drop a bullet left dangling at the end or start of a wrapped line
            String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
            int lastSpaceIndex = line.length();
            // For a line ending in the bullet and a space, the line is cut one character before
            // the last bullet. Example: bullet at index 5 keeps indices 0–3.
            if (line.endsWith(bullet + " ")) {
                if ((lastSpaceIndex = line.lastIndexOf(bullet, line.length())) > 1) {
                    line = line.substring(0, lastSpaceIndex - 1);
                }
            }

            if (line.startsWith(bullet)) {
                // Removes the first two characters of a line that starts with the bullet.
                line = line.substring(2);
            }

            // Each line is drawn at x 0, on the baseline the layout gives for that line.
            float textOffset = 0;

            canvas.drawText(line, textOffset, layout.getLineBaseline(i), textPaint);
        }
    }
}
