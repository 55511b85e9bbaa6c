package com.caladbolg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for caladbolg's ColorPickerView (the library is not served here): a colour area with
 * hue across and brightness down; a touch picks the opaque colour under it and reports it.
 */
public class ColorPickerView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = new float[3];
    private int color = Color.RED;
    private OnChangeColorListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color | 0xFF000000;
        invalidate();
    }

    public void setOnChangeColor(OnChangeColorListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        paint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        Color.colorToHSV(color, hsv);
        paint.setColor(color);
        canvas.drawCircle(hsv[0] / 360 * w, (1 - hsv[2]) * h, h / 12f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hsv[0] = Math.max(0f, Math.min(359.9f, event.getX() / getWidth() * 360));
        hsv[1] = 1f;
        hsv[2] = Math.max(0f, Math.min(1f, 1 - event.getY() / getHeight()));
        color = Color.HSVToColor(hsv);
        invalidate();
        if (listener != null) {
            listener.onChangeColor(color);
        }
        return true;
    }
}
