package com.pelmelix.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scales a view tree by one factor so a layout built for a reference screen size fits the current
 * one. Explicit sizes, margins, padding, minimum sizes and text sizes are multiplied; MATCH_PARENT
 * and WRAP_CONTENT are left as they are.
 */
public class ScaleLayoutContent {
    /**
     * Action bar height in pixels, cached for the process; -1 means it has not been read from a
     * theme yet.
     */
    static int actionBarSize = -1;

    public static void scaleContentWithDefault(Context context, View rootView) {
        if (null == rootView)
            return;

        // 720x1280 is the reference size; on a 1080x1920 screen every dimension is multiplied by
        // 1.5.
        scaleContents(rootView, ScreenDimensionsUtil.getScreenDimensions(context), new Point(720, 1280));
    }

    public static void scaleActionBarWithDefault(Context context, View rootView) {
        if (rootView == null) return;

        Point defaultSize = new Point(720, 1280);
        Point screenDim = ScreenDimensionsUtil.getScreenDimensions(context);
        // The base ratio is multiplied by the action bar's share of screen height divided by
        // 0.075. For example, a 96 px bar on a 1280 px screen gives 0.075 / 0.075 = 1, so only the
        // base ratio applies.
        float calcActionBarSize = getScaleRatio(screenDim, defaultSize) * (((float) getActionBarHeightInPx(context) / (float) screenDim.y) / 0.075f);
        scaleViewAndChildren(rootView, calcActionBarSize);
    }

    public static void scaleContents(View rootView, Point screenDimPoint, Point scaleDimPoint) {
        scaleViewAndChildren(rootView, getScaleRatio(screenDimPoint, scaleDimPoint));
    }

    public static void scaleContents(View rootView, View relativeScreenSizeView) {
        float xScale = (float) rootView.getWidth() / (float) relativeScreenSizeView.getWidth();
        float yScale = (float) rootView.getHeight() / (float) relativeScreenSizeView.getHeight();
        // The smaller axis wins so the content fits both ways. Both views must already be laid
        // out; a zero size makes the ratio infinite or NaN.
        float scale = Math.min(xScale, yScale);

        scaleViewAndChildren(rootView, scale);
    }

    public static int getActionBarHeightInPx(Context context) {
        // Only the first call reads the theme; later calls return the cached value whatever
        // context they pass.
        if (actionBarSize == -1) {
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            // Falls back to 0 when the theme defines no actionBarSize.
            int calcActionBarSize = (int) styledAttributes.getDimension(0, 0);
            // The TypedArray must not be used after recycle, so the value is read first.
            styledAttributes.recycle();
            actionBarSize = calcActionBarSize;
        }
        return actionBarSize;
    }

    public static float getScaleRationWithDefault(Context context) {
        return getScaleRatio(ScreenDimensionsUtil.getScreenDimensions(context), new Point(720, 1280));
    }

    public static float getScaleRatio(Point screenDimPoint, Point scaleDimPoint) {
        float xScale = (float) screenDimPoint.x / scaleDimPoint.x;
        float yScale = (float) screenDimPoint.y / scaleDimPoint.y;
        // For example, 1080x2400 against 720x1280 gives x = 1.5 and y = 1.875, so 1.5 is used.
        return Math.min(xScale, yScale);
    }

    /**
     * Mutates the tree in place, so calling it twice scales twice. Every value is truncated by the
     * int cast; for example, 3 px at 0.5 becomes 1.
     */
    public static void scaleViewAndChildren(View root, float scale) {
        // Retrieve the view's layout information
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

        // Scale the view itself, if needed
        if (layoutParams != null) {
            // Don't resize the width if it is set to: FILL_PARENT (-1) | WRAP_CONTENT (-2)
            if ((layoutParams.width != LinearLayout.LayoutParams.FILL_PARENT) && (layoutParams.width != LinearLayout.LayoutParams.MATCH_PARENT) && (layoutParams.width != LinearLayout.LayoutParams.WRAP_CONTENT)) {
                layoutParams.width = (int) (layoutParams.width * scale);
            }

            // Don't resize the height if it is set to: FILL_PARENT (-1) | WRAP_CONTENT (-2)
            if ((layoutParams.height != LinearLayout.LayoutParams.FILL_PARENT) && (layoutParams.height != LinearLayout.LayoutParams.MATCH_PARENT) && (layoutParams.height != LinearLayout.LayoutParams.WRAP_CONTENT)) {
                layoutParams.height = (int) (layoutParams.height * scale);
            }

            // If this view's "layout_margin" attributes are set, scale them as well
            // NOTE: "MarginLayoutParams" is a sub-class of "LayoutParams"
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.leftMargin = (int) (marginLayoutParams.leftMargin * scale);
                marginLayoutParams.rightMargin = (int) (marginLayoutParams.rightMargin * scale);
                marginLayoutParams.topMargin = (int) (marginLayoutParams.topMargin * scale);
                marginLayoutParams.bottomMargin = (int) (marginLayoutParams.bottomMargin * scale);
            }

            // Update the view's layout information
            root.setLayoutParams(layoutParams);
        }

        // Scale the view's padding
        root.setPadding((int) (root.getPaddingLeft() * scale), (int) (root.getPaddingTop() * scale), (int) (root.getPaddingRight() * scale), (int) (root.getPaddingBottom() * scale));

        // If the view has a minimum height and/or width set for it, scale that as well
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            root.setMinimumHeight((int) (root.getMinimumHeight() * scale));
            root.setMinimumWidth((int) (root.getMinimumWidth() * scale));
        }

        // If this view is a TextView or a descendant thereof...
        if (root instanceof TextView) {
            // ...scale the size of its text
            TextView textView = (TextView) root;
            // getTextSize is in pixels, so the new size is set in pixels to avoid applying density
            // a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
        }

        // If this view is a ViewGroup, call "scaleViewAndChildren()", recursively, for each of its child views
        if (root instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) root;

            // Depth-first: each child and its whole subtree get the same factor.
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                scaleViewAndChildren(viewGroup.getChildAt(i), scale);
        }


    }

}
