/*
 * A ScrollView that calls its registered listener on each scroll change that leaves the bottom
 * edge of its first child in view.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it is scrolled to the bottom of its content.
 */
public class TNSScrollView extends ScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener listener;

    public TNSScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // t is the new top offset, so t + getHeight() is the visible bottom; for example, t 600
        // with height 800 reaches a child bottom of 1400.
        if (listener != null && getChildCount() > 0 && t + getHeight() >= getChildAt(0).getBottom()) {
            listener.onBottomReached();
        }
    }
}
