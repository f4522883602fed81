// Stand-in for the board's com.norletor.commonframework.FontUtils: the handwriting typeface, taken from the system's cursive font family.
package com.norletor.commonframework;

import android.graphics.Typeface;

public final class FontUtils {
    private FontUtils() {}

    public static Typeface getHandwritingTypeface() {
        return Typeface.create("cursive", Typeface.NORMAL);
    }
}
