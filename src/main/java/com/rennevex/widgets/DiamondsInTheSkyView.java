package com.rennevex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.rennevex.sdk.R;
import com.rennevex.util.Logger;

import java.util.Random;

/**
 * Frame layout that floats its children upward from the bottom edge, each at a random horizontal
 * position and speed.
 */
public class DiamondsInTheSkyView extends FrameLayout {

	private static final Logger log = Logger.getLogger(DiamondsInTheSkyView.class);
	private final Random rand = new Random(System.currentTimeMillis());
	
	private boolean initialized = false;
    private XY[] pos;
    
    public DiamondsInTheSkyView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public DiamondsInTheSkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public DiamondsInTheSkyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }
    
    /**
     * we initialize the animation.
     * this method can only be called once!
     * further calls will result in an exception.
     */
	public void initialize() {
		log.d("initialize");
		if (initialized)
			throw new IllegalStateException("can't change while running");

		int count = getChildCount();
		pos = new XY[count];

		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);

			// Subtracting the child size keeps it fully inside; a child at least as wide as this
			// view starts at the left edge.
			int width = getWidth() - v.getWidth(); // we need to compute max width and height since they are depend of the screen size
			int height = getHeight() - v.getHeight();
			// Every child starts at the bottom edge.
			pos[i] = new XY(rand.nextInt(Math.max(width, 1)), height);
			log.d("pos:" + i + ": " + pos[i]);
			
			Animation animation= AnimationUtils.loadAnimation(this.getContext(), R.anim.fly_diamonds);
			v.startAnimation(animation);
		}

		initialized = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			super.onDraw(canvas);
		} else {
			// Initialization is deferred to the first draw so that this view and its children have
			// been measured.
			if (!initialized)
				initialize();

			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				LayoutParams lp = (LayoutParams) v.getLayoutParams();
				// Positions are applied as FrameLayout margins, so children must use
				// FrameLayout.LayoutParams.
				lp.topMargin = (int) pos[i].y;
				lp.leftMargin = (int) pos[i].x;
				v.setLayoutParams(lp);
				pos[i].step(v);
			}

			// Requests another frame straight away, keeping the animation running continuously.
			if (initialized)
				postInvalidate();
		}
	}
	
	private class XY {
		float x, y, changeFactorY = 1.0f, changeFactorX = 0.2f;

		public XY() {
			// Vertical speed per frame ranges from 0.2 to 5.2 pixels.
			changeFactorY = rand.nextFloat() * 5f + 0.2f;
		}

		public XY(float x, float y) {
			this();
			this.x = x;
			this.y = y;
		}

		/**
		 *  each step we check if this is off screen and if so we put this a the bottom of the screen with different diamond
		 * @param v the child view being moved
		 */
		public void step(View v) {
			x += changeFactorX;
			y -= changeFactorY;
			
			int width = getWidth() - v.getWidth(); // we need to compute max width and height since they are depend of the screen size
			int height = getHeight() - v.getHeight();
			
			// A child leaving the top or either side is reset to the bottom with a new position,
			// speed and horizontal drift between -1 and 1.
			if (y < 0 || x < 0 || x > width) {
				y = height;
				x = rand.nextInt(Math.max(width, 1));
				changeFactorY = rand.nextFloat() * 5f + 0.2f; // each time the diamond fall with different speed
				changeFactorX = rand.nextFloat() * 2f - 1f;// each time the diamond move with different X
			}
		}

		@Override
		public String toString() {
			return "XY [x=" + x + ", y=" + y + ", changeFactorY=" + changeFactorY + ", changeFactorX=" + changeFactorX + "]";
		}
	}
}
