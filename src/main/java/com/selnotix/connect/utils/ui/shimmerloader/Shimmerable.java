/*
 * Hooks a shimmer drawer uses to color, redraw and check attachment.
 */
package com.selnotix.connect.utils.ui.shimmerloader;

import android.graphics.Paint;

interface Shimmerable {
    void invalidate();

    boolean isDetached();

    void setRectColor(Paint paint);
}
