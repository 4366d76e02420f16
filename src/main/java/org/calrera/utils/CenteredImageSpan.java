/*
 * Image span that centres its drawable on the middle of the text line instead of sitting it on the
 * baseline. getSize reports line metrics that fit the drawable around that centre, and draw moves
 * the canvas to the matching top.
 */
package org.calrera.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();

        // Example: baseline 100, ascent -20, descent 5 and a 30 px image give 105 - 12 - 15 = 78,
        // so the image spans 78 to 108 around the text centre at 93.
        int transY = (y + fm.descent) - ((fm.descent - fm.ascent) / 2) - (b.getBounds().bottom - b.getBounds().top) / 2;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.descent - fmPaint.ascent;
            int drHeight = rect.bottom - rect.top;
            // vertical center of the text line
            int centerY = fmPaint.ascent + fontHeight / 2;
            int halfHeight = drHeight / 2;

            // With ascent -20, descent 5 and a 30 px drawable, centerY is -8, so ascent becomes
            // -23 and descent 7; a drawable shorter than the font shrinks the line the same way.
            fm.ascent = centerY - halfHeight;
            fm.top = fm.ascent;
            fm.bottom = centerY + halfHeight;
            fm.descent = fm.bottom;
        }

        // The right edge equals the width only when the drawable's bounds start at x 0.
        return rect.right;
    }
}
