package com.dorvovex.moon.phases;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's ViewAnimator shadow, which keeps its own displayed child apart from the
 * one TextSwitcher.setText writes to, so that the switchers behave as on a device.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
