package com.dorvovex.moon.phases;

import org.acra.ACRA;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's test application for MoonApplication: ACRA keeps its application in a static
 * field and refuses a second init, while Robolectric makes a new application for every test.
 */
public class TestMoonApplication extends MoonApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        super.onCreate();
    }
}
