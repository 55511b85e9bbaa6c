package com.rennevex.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls whose API changed between Android versions.
 */
public final class DeprecateUtils {

    private DeprecateUtils() {
    }

    /**
     * A null background clears it.
     */
    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // setBackground exists from API 16 (JELLY_BEAN). Older versions fall back to the
        // deprecated call covered by the annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }
}
