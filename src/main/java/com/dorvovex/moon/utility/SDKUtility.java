/*
 * Records device details on the current Parse installation. The two UUID helpers have empty
 * bodies.
 */
package com.dorvovex.moon.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.TextView;

import androidx.preference.Preference;

import com.parse.ParseInstallation;

import java.util.Date;

public class SDKUtility {

    public static void getUUID(Preference pref) { }

    public static void getSettingsUuid(Context context, SharedPreferences prefs, TextView visitorTV, String versionName) {
    }

    public static void saveDeviceInfo() {

        ParseInstallation installation = null;

        // Any exception from getCurrentInstallation is swallowed, which leaves installation null
        // so the put and save steps are skipped.
        try {
            installation = ParseInstallation.getCurrentInstallation();
        } catch (Exception e) {
            //noop
        }

        if (installation != null) {

            installation.put("SDK_INT", Build.VERSION.SDK_INT);

            installation.put("lastStartedAt", new Date());
            // After the API level and current time are put on the installation, the save runs
            // asynchronously and its result is not checked.
            installation.saveInBackground();
        }
    }

}
