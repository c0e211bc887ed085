/*
 * Static entry points for initializing ads and for loading them into a given view under a TCF
 * string, a GDPR consent value or non-personalized mode. Every method body here is empty.
 */
package com.dorvovex.moon.utility;

import android.content.Context;
import android.view.View;

public class GmsAdsUtil {

    public static void initializeAd(Context mContext) { }

    public static void loadAdTCF(View adView, String tcString) { }

    public static void loadAdGDPR(View adView, String consent) { }

    public static void loadNonPersonalizedAd(View adView) { }

    public static void loadAd(View adView) { }

}
