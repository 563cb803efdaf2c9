/*
 * Light gray end color of the shimmer gradient.
 */
package com.selnotix.connect.utils.ui.shimmerloader;

import android.graphics.Color;

class ShimmerColors {
    public final static int baseColor = Color.rgb(245, 245, 245);
}
