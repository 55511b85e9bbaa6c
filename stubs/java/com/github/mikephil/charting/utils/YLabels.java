package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart 1.x's YLabels (the library is not served here): where the y labels
 * are drawn and how their values are written (a null formatter writes them plainly).
 */
public class YLabels {
    private YLabelPosition position = YLabelPosition.LEFT;
    private ValueFormatter formatter;

    public enum YLabelPosition {
        LEFT, RIGHT, BOTH_SIDED, LEFT_INSIDE, RIGHT_INSIDE
    }

    public YLabelPosition getPosition() {
        return position;
    }

    public void setPosition(YLabelPosition position) {
        this.position = position;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    public void setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }
}
