package com.dorvovex.moon.phases;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Does the home screen's part that Robolectric's AppWidgetManager leaves out: an update by
 * provider reaches every placed widget of that provider, as the system service does.
 */
@Implements(AppWidgetManager.class)
public class AppWidgetServiceShadow extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
