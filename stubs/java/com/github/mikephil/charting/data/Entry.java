package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart 1.x's Entry (the library is not served here): one value at an x
 * index, with data attached by the app.
 */
public class Entry {
    private float val;
    private final int xIndex;
    private final Object data;

    public Entry(float val, int xIndex, Object data) {
        this.val = val;
        this.xIndex = xIndex;
        this.data = data;
    }

    public float getVal() {
        return val;
    }

    public void setVal(float val) {
        this.val = val;
    }

    public int getXIndex() {
        return xIndex;
    }

    public Object getData() {
        return data;
    }
}
