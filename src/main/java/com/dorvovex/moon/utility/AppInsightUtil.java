/*
 * Static hooks for an insight SDK's lifecycle, plus a builder for the version-and-identifier text
 * shown in settings. Apart from getSettingsUuid, each method has an empty body or returns null.
 */
package com.dorvovex.moon.utility;

import android.content.Context;

import com.parse.ParseInstallation;
import com.dorvovex.moon.free.R;

public class AppInsightUtil {

    public static void startSDKCollection(Context mContext) { }

    public static void stopCollection(Context mContext) { }

    public static void registerListener() { }

    public static void onResume(Context mContext) { }

    public static void onRequestPermissionsResult(int requestCode, Context mContext) { }

    public static void initialize(Context mContext) { }

    public static String getUuid(Context mContext) {
        return null;
    }

    /**
     * Reads the "UUID" field of the current Parse installation and turns null or empty into an
     * empty string. The result is the formatted version resource, a newline, the UUID (or nothing)
     * and a trailing newline.
     */
    public static String getSettingsUuid(Context mContext, String versionName) {

        String uuid = ParseInstallation.getCurrentInstallation().getString("UUID");
        if (uuid == null || uuid.equalsIgnoreCase("")) {
            uuid = "";
        }
        return mContext.getString(R.string.version, versionName) + "\n" + uuid + "\n";
    }
}
