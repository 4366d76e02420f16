/*
 * Builds bitmaps for map markers. createStopIcon stacks an optional direction arrow rotated to the
 * azimuth, then the light or dark stop drawable, then either centred white text or a fallback
 * empty-stop bitmap. createJourneyMarker renders the journey marker drawable at full or half size.
 * applyJourneyMarker renders a start or end label bubble and sets the matching anchor on the given
 * options. The icon size, bold font and outline paint are loaded once, from ServiceLocator's
 * context, when the class is first used.
 */
package org.calrera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import org.calrera.AppUtils;
import org.calrera.london.tfl.bustimes.journeyplanner.R;
import org.calrera.data.ServiceLocator;

public class MapIcons {

    private static final Typeface boldTypeface;
    private static final int stopIconSize;
    private static final Paint outlinePaint;

    static {
        // The application context is used, so the static fields hold no reference to an activity.
        Context context = ServiceLocator.getContext().getApplicationContext();
        stopIconSize = context.getResources().getDimensionPixelSize(R.dimen.stop_icon_size);
        boldTypeface = ResourcesCompat.getFont(context, R.font.roboto_bold);

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setAntiAlias(true);
    }

    public static Bitmap createStopIcon(Context context, String text, int azimuth) {

        // This theme colour fills the arrow; the label text drawn later is always white.
        int textColour = AppUtils.resolveThemeColor(context, R.attr.stop_indicator_background);

        Drawable icon_drawable;

        if (AppPrefs.isNightMode(context))
            //noinspection ConstantConditions
            icon_drawable = ContextCompat.getDrawable(context, R.drawable.map_stop_icon_dark);
        else
            //noinspection ConstantConditions
            icon_drawable = ContextCompat.getDrawable(context, R.drawable.map_stop_icon_light);

        //arrow fill paint
        Paint arrowPaint = new Paint();
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setColor(textColour);

        int textSize = AppUtils.dpToPx(context, 12f);

        // shadow is 1/30 of the wrapped drawable size
        float shadowSize = stopIconSize / 30f;
        // arrow height is 1/2.5 of the wrapped drawable size
        float arrowSize = (float) stopIconSize / 2.5f;
        // arrow is wider than it is high, width is 1/1.7 of wrapped drawable size
        float arrowWidth = (float) stopIconSize / 1.7f;
        // For a 60 px icon: shadow 2, arrow height 24, arrow width about 35.3 and padding 22, so
        // the final bitmap is 60 + 44 = 104 px square.
        float arrowPadding = arrowSize - shadowSize;

        // The padding is added on every side, so the arrow tip still fits inside the bitmap after
        // any rotation.
        int finalBitmapSize = (int) (stopIconSize + arrowPadding * 2);

        Bitmap bitmap = Bitmap.createBitmap(finalBitmapSize, finalBitmapSize, Bitmap.Config.ARGB_8888);

        int canvasWidth = bitmap.getWidth();
        int canvasHeight = bitmap.getHeight();

        // re position drawable for centering within the canvas, leaving plenty of room for arrow if requested
        icon_drawable.setBounds((int) arrowPadding, (int) arrowPadding, (int) arrowPadding + stopIconSize, (int) arrowPadding + stopIconSize);

        // Setup canvas to draw into
        Canvas canvas = new Canvas(bitmap);

        // An azimuth of -1 means no direction, and only the stop drawable and its label are drawn.
        if (azimuth != -1) {

            // Draw arrows
            Path fillPath = new Path();
            int spaceBelowArrow = stopIconSize / 12;
            // Integer division happens before the conversion to float, so a 104 px canvas has its
            // centre at 52.
            float canvasCenterX = canvasWidth / 2;
            float canvasCenterY = canvasHeight / 2;
            float arrowCenteredWidth = arrowWidth / 2f;

            fillPath.setFillType(Path.FillType.EVEN_ODD);
            // The path runs from the tip at the top centre to both base corners at arrowSize, with
            // a notch spaceBelowArrow above the base, which gives a chevron shape.
            fillPath.moveTo(canvasCenterX, 0);
            // arrow left edge of horizontal line in triangle
            fillPath.lineTo(canvasCenterX - arrowCenteredWidth, arrowSize);
            // arrow bottom point of triangle
            fillPath.lineTo(canvasCenterX, arrowSize - spaceBelowArrow);
            // arrow right edge of horizontal line in triangle
            fillPath.lineTo(canvasCenterX + arrowCenteredWidth, arrowSize);
            // back to the tip of the arrow
            fillPath.lineTo(canvasCenterX, 0);
            // close the path
            fillPath.close();

            // Rotate it around the canvas center
            Matrix matrix = new Matrix();
            // The path is rotated by the given degrees around the canvas centre; 0 points up and
            // 90 points right.
            matrix.postRotate(azimuth, canvasCenterX, canvasCenterY);
            fillPath.transform(matrix);
            canvas.drawPath(fillPath, arrowPaint);
            // The white stroke is drawn over the fill so the arrow stays visible against the map.
            canvas.drawPath(fillPath, outlinePaint);
        }

        // Draw on top of arrows if present
        icon_drawable.draw(canvas);

        // Draw text
        if (!TextUtils.isEmpty(text)) {

            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTypeface(boldTypeface);
            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);

            RectF textBounds = new RectF(0, 0, canvasWidth, canvasWidth);

            // The baseline is shifted by half the text height, minus the descent, so the glyphs
            // sit centred vertically in the bitmap.
            float textBaseline = canvasHeight / 2 + ((textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent());
            canvas.drawText(text, textBounds.centerX(), textBaseline, textPaint);
        } else {
            // The fallback is decoded on every call with empty text, and nothing extra is drawn if
            // decoding returns null.
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_empty_stop);
            if (icon != null)
                canvas.drawBitmap(icon, (canvasWidth - icon.getWidth()) / 2, (canvasHeight - icon.getHeight()) / 2, null);
        }

        return bitmap;
    }

    public static Bitmap createJourneyMarker(Context context, boolean large) {
        Drawable icon_drawable;

        icon_drawable = context.getResources().getDrawable(R.drawable.journey_marker);

        // The small size halves both dimensions with integer division; for example, a 45x61
        // drawable gives a 22x30 bitmap.
        int w = large ? icon_drawable.getIntrinsicWidth() : icon_drawable.getIntrinsicWidth() / 2;
        int h = icon_drawable.getIntrinsicHeight() / (large ? 1 : 2);

        Bitmap marker = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(marker);
        icon_drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon_drawable.draw(canvas);

        return marker;
    }

    public static Bitmap applyJourneyMarker(Context context, boolean start, MarkerOptions options) {
        IconGenerator iconFactory = new IconGenerator(context);
        iconFactory.setStyle(3);
        iconFactory.setColor(AppUtils.resolveThemeColor(context, R.attr.app_background));
        iconFactory.setTextAppearance(R.style.journey_marker_ends);
        iconFactory.setContentPadding(10, 6, 10, 6);
        // The anchor comes from the generator, so the bubble's point lines up with the marker
        // position; the caller still has to set the returned bitmap as the icon.
        options.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        return iconFactory.makeIcon(context.getString(start ? R.string.journey_start : R.string.journey_end));
    }

}
