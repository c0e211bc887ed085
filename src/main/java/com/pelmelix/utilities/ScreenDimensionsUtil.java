package com.pelmelix.utilities;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels, which ScaleLayoutContent scales layouts against.
 */
public class ScreenDimensionsUtil {

    public static Point getScreenDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
