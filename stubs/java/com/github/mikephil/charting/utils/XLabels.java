package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart 1.x's XLabels (the library is not served here): where the x labels
 * are drawn.
 */
public class XLabels {
    private XLabelPosition position = XLabelPosition.TOP;

    public enum XLabelPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    public XLabelPosition getPosition() {
        return position;
    }

    public void setPosition(XLabelPosition position) {
        this.position = position;
    }
}
