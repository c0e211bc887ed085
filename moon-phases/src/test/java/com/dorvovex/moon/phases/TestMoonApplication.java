package com.dorvovex.moon.phases;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import org.acra.ACRA;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's test application for MoonApplication: ACRA, androidx.startup and WorkManager keep
 * their first application in static fields and skip or refuse a second init, while Robolectric
 * makes a new application for every test.
 */
public class TestMoonApplication extends MoonApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        super.onCreate();
    }
}
