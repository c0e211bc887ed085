/*
 * Opens the Settings activity under Robolectric and checks that list summaries track their values.
 * It also checks that the background preference is stored as true once the screen is built.
 * Finally it checks that the auto hemisphere summary names the side from the latitude in
 * "last_location" at the moment the value is set.
 */
package com.dorvovex.moon.phases;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void summariesFollowValuesAndAutoShowsTheStoredHemisphere() {
        // Stored before the activity is built, so the first hemisphere summary already reflects
        // the southern latitude.
        app.getSharedPreferences("last_location", 0).edit().putFloat("latitude", -33.9f).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListPreference measurement = (ListPreference) settings.findPreference(Settings.KEY_MEASUREMENT_PREFERENCE);
        ListPreference hemisphere = (ListPreference) settings.findPreference(Settings.KEY_HEMISPHERE_PREFERENCE);
        assertEquals("Kilometres", measurement.getSummary());
        assertEquals("Auto (South)", hemisphere.getSummary());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Settings.KEY_BACKGROUND_PREFERENCE, false));

        measurement.setValue("imperial");
        assertEquals("Miles", measurement.getSummary());
        hemisphere.setValue("north");
        assertEquals("North", hemisphere.getSummary());
        assertEquals("north", PreferenceManager.getDefaultSharedPreferences(app).getString(Settings.KEY_HEMISPHERE_PREFERENCE, null));

        // The latitude moves north only after creation; the summary below shows that it is read
        // again when the value changes.
        app.getSharedPreferences("last_location", 0).edit().putFloat("latitude", 51.5f).commit();
        hemisphere.setValue("auto");
        assertEquals("Auto (North)", hemisphere.getSummary());
    }
}
