/*
 * Draws a custom SeekBar track with fixed colors: a rounded background bar, a filled band marking
 * a hint range, and an optional downloaded thumb bitmap placed by progress. All of it sits beneath
 * the SeekBar's own drawing. setLimits supplies the value range and hint range, and
 * setThumbImageUrl supplies the thumb; both trigger a redraw.
 */
package com.rennevex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.rennevex.util.ImageFetcher;
import com.rennevex.util.ViewUtils;

public class Slider extends SeekBar {


	private Paint paint = new Paint();
	private Paint paintFill = new Paint();

	private float hintMax = 1;
	private float hintMin = 0;

	private float min = 0;
	private float length = 1;
	private Bitmap thumbImage = null;

	private RectF backRect = new RectF();
	private RectF fillRect = new RectF();
	private ViewUtils viewUtils;

	public Slider(Context context) {
		super(context);
		viewUtils = new ViewUtils(context);

		paint.setColor(ViewUtils.parseColor("#EBE8E8"));
		paintFill.setColor(ViewUtils.parseColor("#ED5829"));
		paint.setStyle(Paint.Style.FILL);
	}

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewUtils = new ViewUtils(context);

		paint.setColor(ViewUtils.parseColor("#EBE8E8"));
		paintFill.setColor(ViewUtils.parseColor("#ED5829"));
		paint.setStyle(Paint.Style.FILL);
	}

	public Slider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		viewUtils = new ViewUtils(context);

		paint.setColor(ViewUtils.parseColor("#EBE8E8"));
		paintFill.setColor(ViewUtils.parseColor("#ED5829"));
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {

		// The track is inset 15dp on each side, and WIDTH is the span that values are mapped onto.
		int LEFT = viewUtils.dpToPx(15);
		int RIGHT = this.getWidth() - LEFT;
		int WIDTH = RIGHT - LEFT;

		// The bars fill the lower half of the height minus a 4dp margin. HEIGHT/2 uses integer
		// division.
		int HEIGHT = this.getHeight() - viewUtils.dpToPx(4);
		float progress = this.getProgress();

		// The rects are recomputed only while hintMax is nonzero. Otherwise the previous ones,
		// empty at first, are drawn again.
		if (hintMax != 0) {
			backRect.set(LEFT, HEIGHT/2, RIGHT, HEIGHT);

			// Hint bounds map linearly onto the track: with min 0, length 100, hintMin 20, hintMax
			// 60 and WIDTH 300, the band spans LEFT+60 to LEFT+180.
			float leftFillOffSet = WIDTH * ((hintMin - min) / length );
			float rightFillOffSet = WIDTH * ((hintMax - min) / length);
			fillRect.set(LEFT + leftFillOffSet, HEIGHT/2, LEFT + rightFillOffSet, HEIGHT);
		}

		canvas.drawRoundRect(backRect, 8, 8, paint);
		canvas.drawRect(fillRect, paintFill);

		if (thumbImage != null) {

			Rect source = new Rect(0,0, thumbImage.getWidth(), thumbImage.getHeight());
			// The thumb is centred at WIDTH*progress/length: progress 50, length 100, WIDTH 300
			// and a 40px bitmap give 130 to 170 before the LEFT shift. It is stretched vertically
			// from the top down to HEIGHT.
			float left = (WIDTH * (progress/length)) - ((float)thumbImage.getWidth() / 2);
			float right = ((float)thumbImage.getWidth() / 2) + (WIDTH * (progress/length));
			float top = 0;
			float bottom = HEIGHT;

			RectF dest = new RectF(LEFT + left, top, LEFT + right, bottom);

			canvas.drawBitmap(thumbImage, source, dest, null);
		}

		// super.draw runs last, so the SeekBar's own drawing lands over the custom track.
		super.draw(canvas);
	}

	/**
	 * length becomes max - min. The hint values use the same scale as min and max.
	 */
	public void setLimits(int hintMin, int hintMax, int min, int max) {
		this.hintMin = hintMin;
		this.hintMax = hintMax;
		this.min = min;
		this.length = max - min;

		this.invalidate();
	}

	public void setThumbImageUrl(String thumbImageUrl) {
		ImageFetcher.getBitmap(this.getContext(), thumbImageUrl, new ImageFetcher.FutureBitmap() {
			@Override
			public void onBitmapLoaded(String url, boolean success, Bitmap bitmap) {
				// A failed load keeps any earlier thumb.
				if (success)
				{
					thumbImage = bitmap;
					invalidate();
				}
			}
		});
	}
}
