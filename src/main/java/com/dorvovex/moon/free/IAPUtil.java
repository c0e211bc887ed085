/*
 * Each member's body is empty, so construction, dispose and checkIap have no effect; the activity
 * is not kept.
 */
package com.dorvovex.moon.free;

import android.app.Activity;

public class IAPUtil {
    public IAPUtil(Activity activity) {
    }

    public void dispose() {
    }

    public void checkIap() {

    }
}
