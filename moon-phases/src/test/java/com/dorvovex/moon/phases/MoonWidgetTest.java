/*
 * Checks the home-screen widget under Robolectric. A widget is created through the shadow
 * AppWidgetManager, its rendered view is inspected, and ACTION_UPDATE broadcasts are sent to
 * MoonWidget to redraw it. One test follows the widget's tap to the MoonPhases intent and delivers
 * that intent to an activity that is already running. The other sets the stored latitude and the
 * hemisphere preference, then reads the hemisphere back from the last segment of the image URI.
 */
package com.dorvovex.moon.phases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoonWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetShowsTheFrameAndItsTapOpensMoonPhasesLive() {
        // createWidget runs the provider's update for the new id, so the view fetched next already
        // holds the frame asserted below.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MoonWidget.class, R.layout.widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        ImageView image = widget.findViewById(R.id.widget_moon_image);
        assertNotNull("the frame came through ImageProvider", image.getDrawable());

        widget.findViewById(R.id.widget_layout).performClick();
        // Idling the main looper runs whatever the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MoonPhases.class.getName(), open.getComponent().getClassName());
        assertEquals(MoonPhases.ACTION_NOW, open.getAction());

        ActivityController<MoonPhases> controller = Robolectric.buildActivity(MoonPhases.class).setup();
        MoonPhases activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Stepping one phase forward leaves now mode, so the later true can only come from the
        // widget's intent.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(activity.isNow);
        // newIntent hands the intent to the running activity, the path a tap takes when MoonPhases
        // is already open.
        controller.newIntent(open);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isNow);
    }

    @Test
    public void widgetImageFollowsTheHemisphere() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MoonWidget.class, R.layout.widget);
        // A negative latitude puts auto mode in the south, which the URI's last segment shows as
        // 1.
        app.getSharedPreferences("last_location", 0).edit().putFloat("latitude", -33.9f).commit();
        app.sendBroadcast(new Intent(app, MoonWidget.class).setAction(MoonWidget.ACTION_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(uriOf(id), uriOf(id).endsWith("/1"));

        // An explicit north setting overrides the stored southern latitude, and the segment
        // becomes 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.KEY_HEMISPHERE_PREFERENCE, "north").commit();
        app.sendBroadcast(new Intent(app, MoonWidget.class).setAction(MoonWidget.ACTION_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(uriOf(id).matches(".*/image/\\d+/0"));
    }

    private String uriOf(int id) {
        ImageView image = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_moon_image);
        // ImageView has no public getter for the URI set on it, so the private field is read. The
        // cast picks String.valueOf(Object), which turns a missing URI into "null" instead of
        // throwing.
        return String.valueOf((Object) ReflectionHelpers.getField(image, "mUri"));
    }
}
