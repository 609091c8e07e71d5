/*
 * Scales lengths between dips and pixels by the display's density, rounding to the nearest whole
 * unit.
 */
package com.ralnoro.ia.android.sdk;

import android.content.Context;

/**
 * Converts between density-independent pixels and screen pixels.
 */
class DisplayHelper {

    static int dipsToPixels(Context context, int dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    static int pixelsToDips(Context context, int pixels) {
        // At density 1.5, 10 pixels give 6.67, rounded to 7 dips.
        return Math.round(pixels / context.getResources().getDisplayMetrics().density);
    }
}
