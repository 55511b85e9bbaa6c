package com.caladbolg;

/**
 * Stand-in for caladbolg's OnChangeColorListener (the library is not served here): hears the
 * colour picked on a ColorPickerView.
 */
public interface OnChangeColorListener {

    void onChangeColor(int color);
}
