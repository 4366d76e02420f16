/*
 * Draws the navigation drawer toggle icon with a filled circle near its upper-right corner, red
 * unless setBadgeColor changes it.
 */
package org.calrera.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

public class BadgeDrawable extends DrawerArrowDrawable {

    private Paint paint;
    private boolean visible = true;

    public BadgeDrawable(Context context) {
        super(context);
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
    }

    public void setBadgeColor(int color) {
        // Invalidates only when the colour really changes, which avoids redraws on repeated calls
        // with the same value.
        if( paint.getColor() != color){
            paint.setColor(color);
            invalidateSelf();
        }

    }

    @Override
    public void draw(final Canvas canvas) {

        // The arrow is drawn first so that the badge sits on top of it.
        super.draw(canvas);

        if( !visible )
            return;

        final Rect bounds = getBounds();

        // With 100x100 bounds, the radius is 18 and the centre is at (85.6, 21.6).
        float radius = ((float) bounds.width() * 0.18f);

        float x = ((float) bounds.width() * 0.856f);
        float y = ((float) bounds.height() * 0.18f) + ((float) bounds.height() * 0.036000002f);

        canvas.drawCircle(x, y, radius, paint);

    }

}
