/*
 * Draws a vertical route line segment, with a circle or triangle marker at its vertical centre for
 * a stop. The position selects the full height (CENTER), only the lower half (TOP) or only the
 * upper half (BOTTOM). TOP and BOTTOM use positionOffset as the marker size, and CENTER uses
 * radius. Sizes and colour come from styled attributes. onSizeChanged must run before onDraw,
 * since drawing reads the bounds it sets.
 */
package org.calrera.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.calrera.london.tfl.bustimes.journeyplanner.R;

public class RouteView extends View {

	/**
	 * Line width in pixels; onDraw changes it to match the view width's parity.
	 */
	private int lineWidth;
	private int color;
	private Paint paint;
	private RectF bounds;

	private int triangleSize = 0;

	/**
	 * Marker size for TOP and BOTTOM; radius is used for CENTER.
	 */
	private float positionOffset = 0;
	private float radius = 0;

	public enum RoutePosition {
		TOP, BOTTOM, CENTER
	}

	private RoutePosition position = RoutePosition.CENTER;

	private boolean triangle = false;


	public RouteView(Context context) {
		this(context, null);
	}

	public RouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources.Theme theme = context.getTheme();

		TypedArray obtainedStyles = theme.obtainStyledAttributes(attrs, R.styleable.RouteView, 0, 0);

		try {
			// Attribute defaults: line width 1 px, opaque black colour, and 0 for the offset,
			// radius and triangle size.
			lineWidth = (int) obtainedStyles.getDimension(4, 1f);
			color = obtainedStyles.getColor(3, 0xff000000);
			positionOffset = obtainedStyles.getDimension(0, 0);
			radius = obtainedStyles.getDimension(1, 0);
			triangleSize = (int) obtainedStyles.getDimension(2, 0);
		} finally {
			obtainedStyles.recycle();
		}

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = (int) bounds.width(), h = (int) bounds.height();
		int posX, posY = 0;

		float offset = radius;
		boolean wOdd = (w & 1) > 0;
		boolean wrOdd = (lineWidth & 1) > 0;

		// Match the line width parity to the view width so the line is centered on whole pixels
		if (wOdd && !wrOdd) {
			lineWidth -= 1;
		} else if (!wOdd && wrOdd) {
			lineWidth += 1;
		}

		// Example: width 11 and line width 4 make the width 3, so posX = 4 and the line covers x
		// 4–6, leaving 4 px on each side.
		posX = (w - lineWidth) / 2;
		int centerY = h / 2;

		// TOP draws only the lower half of the line, BOTTOM only the upper half
		if (position == RoutePosition.TOP) {
			offset = positionOffset;
			posY = centerY;
		} else if (position == RoutePosition.BOTTOM) {
			offset = positionOffset;
			h = centerY;
		}

		// Covers rows posY to h, which is the full height, the lower half or the upper half
		// depending on the position.
		canvas.drawRect(posX, posY, posX + lineWidth, h, this.paint);

		// With a size of 0, no marker is drawn.
		if (offset > 0) {
			// A circle is drawn unless the triangle is on and has a positive size.
			if (!triangle || triangleSize <= 0) {
				canvas.drawCircle(posX + lineWidth / 2, centerY, offset, paint);
			} else {
				Paint triPaint = new Paint();
				triPaint.setStyle(Paint.Style.FILL);
				triPaint.setColor(color);
				triPaint.setAntiAlias(true);

				Path path = new Path();
				// The triangle's base runs along the line's left edge, triangleSize above and
				// below the centre, with its point at the view's right edge.
				path.moveTo(posX, centerY - triangleSize);
				path.lineTo(w, centerY);
				path.lineTo(posX, centerY + triangleSize);
				path.lineTo(posX, centerY - triangleSize);

				triPaint.setStrokeWidth(4);
				canvas.drawPath(path, triPaint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Gives onDraw the view's width and height.
		bounds = new RectF(0, 0, w, h);
	}

	public void setPosition(RoutePosition position) {
		// Setters call invalidate so the new shape is drawn on the next frame.
		this.position = position;
		invalidate();
	}

	public void setTriangle(boolean triangle) {
		this.triangle = triangle;
		invalidate();
	}
}
