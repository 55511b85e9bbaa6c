package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart 1.x's ValueFormatter (the library is not served here): turns a
 * value into the text drawn for it.
 */
public interface ValueFormatter {

    String getFormattedValue(float value);
}
