package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;

import java.text.DecimalFormat;

/**
 * Stand-in for MPAndroidChart 1.x's LineChart (the library is not served here): a View that keeps
 * the data it is given, draws its lines and points over x and y labels, and reports the entry
 * nearest a tap. Values drawn at the points and highlights are left out (the app turns both off).
 * Subclasses can draw points their own way through drawEntry.
 */
public class LineChart extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    private final RectF area = new RectF();
    private final YLabels yLabels = new YLabels();
    private final XLabels xLabels = new XLabels();
    private LineData data;
    private String description = "";
    private String noDataTextDescription;
    private boolean drawLegend = true;
    private OnChartValueSelectedListener listener;
    private float phaseX = 1f;
    private float phaseY = 1f;
    private float yMin;
    private float yMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataTextDescription(String noDataTextDescription) {
        this.noDataTextDescription = noDataTextDescription;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /**
     * The flag is ignored in this stub, so values are never drawn at the points, unlike
     * MPAndroidChart, where true draws each y value above its point.
     */
    public void setDrawYValues(boolean drawYValues) {
    }

    /**
     * Ignored in this stub, so no highlight is ever drawn. The library draws one on the selected
     * entry when this is on.
     */
    public void setHighlightEnabled(boolean highlightEnabled) {
    }

    public void setHighlightIndicatorEnabled(boolean highlightIndicatorEnabled) {
    }

    /**
     * Ignored in this stub, since point values are never drawn. Only the formatter held by YLabels
     * shapes the axis labels.
     */
    public void setValueFormatter(ValueFormatter valueFormatter) {
    }

    public void setDrawLegend(boolean drawLegend) {
        this.drawLegend = drawLegend;
    }

    public YLabels getYLabels() {
        return yLabels;
    }

    public XLabels getXLabels() {
        return xLabels;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void animateX(int durationMillis) {
        phaseX = 0f;
        animator(durationMillis).addUpdateListener(a -> {
            phaseX = (float) a.getAnimatedValue();
            invalidate();
        });
    }

    public void animateY(int durationMillis) {
        phaseY = 0f;
        animator(durationMillis).addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
    }

    public void animateXY(int xDurationMillis, int yDurationMillis) {
        animateX(xDurationMillis);
        animateY(yDurationMillis);
    }

    private ValueAnimator animator(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.start();
        return animator;
    }

    /** Draws one point; by default a circle in the line's colour when its circles are on. */
    protected void drawEntry(Canvas canvas, LineDataSet set, Entry e, float x, float y) {
        if (set.isDrawCirclesEnabled()) {
            canvas.drawCircle(x, y, 3 * density, paint);
        }
    }

    private float xPos(int xIndex) {
        int count = data.getXVals().size();
        return area.left + (count > 1 ? xIndex * area.width() / (count - 1) : area.width() / 2);
    }

    private float yPos(float val) {
        return area.bottom - (val - yMin) / (yMax - yMin) * area.height() * phaseY;
    }

    private boolean hasData() {
        return data != null && !data.getXVals().isEmpty() && data.getDataSetCount() > 0;
    }

    /** Lays out the plot area and the value range (from zero, as the library does). */
    private void measureArea() {
        float t = paint.getTextSize();
        area.set(t * 4, t * 2, getWidth() - t * 4, getHeight() - t * 3.5f);
        yMin = 0f;
        yMax = 0f;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getYVals()) {
                yMin = Math.min(yMin, e.getVal());
                yMax = Math.max(yMax, e.getVal());
            }
        }
        if (yMax == yMin) {
            yMax = yMin + 1f;
        }
    }

    private String format(float value) {
        ValueFormatter formatter = yLabels.getFormatter();
        return formatter != null ? formatter.getFormattedValue(value) : new DecimalFormat("#.##").format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float t = paint.getTextSize();
        paint.setStrokeWidth(density);
        paint.setColor(Color.DKGRAY);
        if (!hasData()) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + t * 1.5f, paint);
            }
            return;
        }
        measureArea();
        YLabels.YLabelPosition yPosition = yLabels.getPosition();
        for (int i = 0; i <= 4; i++) {
            float value = yMin + (yMax - yMin) * i / 4;
            float y = yPos(value);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(area.left, y, area.right, y, paint);
            paint.setColor(Color.DKGRAY);
            String label = format(value);
            if (label == null) continue;
            if (!yPosition.name().startsWith("RIGHT")) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, area.left - t / 2, y + t / 3, paint);
            }
            if (!yPosition.name().startsWith("LEFT")) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, area.right + t / 2, y + t / 3, paint);
            }
        }
        XLabels.XLabelPosition xPosition = xLabels.getPosition();
        int count = data.getXVals().size();
        int step = Math.max(1, (int) Math.ceil(count * t * 5 / Math.max(1f, area.width())));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i += step) {
            String label = data.getXVals().get(i);
            if (!xPosition.name().startsWith("TOP")) {
                canvas.drawText(label, xPos(i), area.bottom + t * 1.3f, paint);
            }
            if (!xPosition.name().startsWith("BOTTOM")) {
                canvas.drawText(label, xPos(i), area.top - t / 2, paint);
            }
        }
        float lastX = (count - 1) * phaseX;
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            Entry previous = null;
            for (Entry e : set.getYVals()) {
                if (e.getXIndex() > lastX) break;
                if (previous != null) {
                    canvas.drawLine(xPos(previous.getXIndex()), yPos(previous.getVal()), xPos(e.getXIndex()), yPos(e.getVal()), paint);
                }
                previous = e;
            }
            for (Entry e : set.getYVals()) {
                if (e.getXIndex() > lastX) break;
                paint.setColor(set.getColor());
                drawEntry(canvas, set, e, xPos(e.getXIndex()), yPos(e.getVal()));
            }
        }
        float bottom = getHeight() - t / 2;
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - t / 2, bottom, paint);
        if (drawLegend) {
            paint.setTextAlign(Paint.Align.LEFT);
            float x = t / 2;
            for (LineDataSet set : data.getDataSets()) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, bottom - t * 0.8f, x + t * 0.8f, bottom, paint);
                canvas.drawText(set.getLabel(), x + t, bottom, paint);
                x += t * 2 + paint.measureText(set.getLabel());
            }
        }
    }

    /** A tap reports the entry drawn nearest to it, with the index of its data set. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            Entry nearest = null;
            int nearestSet = -1;
            float nearestDistance = Float.MAX_VALUE;
            if (hasData()) {
                measureArea();
                for (int s = 0; s < data.getDataSetCount(); s++) {
                    for (Entry e : data.getDataSets().get(s).getYVals()) {
                        float dx = xPos(e.getXIndex()) - event.getX();
                        float dy = yPos(e.getVal()) - event.getY();
                        if (dx * dx + dy * dy < nearestDistance) {
                            nearestDistance = dx * dx + dy * dy;
                            nearest = e;
                            nearestSet = s;
                        }
                    }
                }
            }
            if (nearest != null) {
                listener.onValueSelected(nearest, nearestSet);
            } else {
                listener.onNothingSelected();
            }
        }
        return true;
    }
}
