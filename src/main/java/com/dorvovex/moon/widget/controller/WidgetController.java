package com.dorvovex.moon.widget.controller;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

/**
 * Shared state of the widgets' background work: whether MoonRiseSetWorker runs, and the location
 * client it asks for the last location.
 */
public class WidgetController {

    private static WidgetController instance = null;

    public boolean isWorkManagerOn = true;
    public FusedLocationProviderClient fusedLocationClient;

    private WidgetController(Context context) {
        fusedLocationClient = new FusedLocationProviderClient(context.getApplicationContext());
    }

    public static synchronized WidgetController getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetController(context);
        }
        return instance;
    }
}
