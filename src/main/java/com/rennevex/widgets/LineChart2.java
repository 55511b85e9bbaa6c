package com.rennevex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Line chart whose points (Entry2) carry their own marker shape and color and an optional icon
 * (a drawable named by the entry). A point with no shape is drawn as a plain chart point.
 */
public class LineChart2 extends LineChart {

	public enum Shape {
		NONE,
		CIRCLE,
		SQUARE;

		/**
		 * Case-insensitive; unknown or empty values give NONE.
		 */
		public static Shape parse(String value) {
			// equalsIgnoreCase is false for null, so null also gives NONE.
			for (Shape shape : values()) {
				if (shape.name().equalsIgnoreCase(value)) {
					return shape;
				}
			}
			return NONE;
		}
	}

	public LineChart2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawEntry(Canvas canvas, LineDataSet set, Entry e, float x, float y) {
		// Every entry drawn by this chart must be an Entry2; any other Entry throws
		// ClassCastException here.
		Entry2 entry = (Entry2) e;
		// Half the marker size. At density 2, r is 8: a circle of radius 8 px or a square 16 px
		// wide.
		float r = 4 * density;

		paint.setColor(entry.getShapeColor());
		switch (entry.getShape()) {
		case CIRCLE:
			canvas.drawCircle(x, y, r, paint);
			break;
		case SQUARE:
			canvas.drawRect(x - r, y - r, x + r, y + r, paint);
			break;
		default:
			// paint still holds the shape color set above, so the set's color is put back before
			// the plain draw.
			paint.setColor(set.getColor());
			super.drawEntry(canvas, set, e, x, y);
		}

		String iconName = entry.getIconName();
		if (iconName != null) {
			// getIdentifier returns 0 when no drawable has that name; the icon is then skipped.
			int id = getResources().getIdentifier(iconName, "drawable", getContext().getPackageName());
			if (id != 0) {
				Drawable icon = getResources().getDrawable(id, null);
				int size = (int) (3 * r);
				// A square of side 3r, centred on x, with its bottom edge r above y so it clears
				// the marker. With r = 8: size 24, left x-12, right x+12, top y-32, bottom y-8.
				icon.setBounds((int) x - size / 2, (int) y - size - (int) r, (int) x + size / 2, (int) y - (int) r);
				icon.draw(canvas);
			}
		}
	}
}
