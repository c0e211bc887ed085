/*
 * Tests, against the local Parse server, that saving the device info writes the SDK level and a
 * start time onto the current installation. They also check that the settings UUID line stays
 * empty until the server has a UUID and the installation has been fetched again.
 */
package com.dorvovex.moon.utility;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Build;

import com.parse.ParseInstallation;
import com.pelmelix.surveysystemlibrary.tnssurvey.ParseServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Exceptions are wrapped in AssertionError so the query can be used inside the await lambda,
     * which cannot throw checked exceptions.
     */
    private static JSONArray installations(String id) {
        try {
            return ParseServer.find("_Installation", new JSONObject().put("installationId", id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void savesTheDeviceOnTheInstallationAndShowsItsUuid() throws Exception {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Before any UUID exists, the second line is empty, so the text is "Version 2.1\n\n".
        assertEquals("Version 2.1\n\n", AppInsightUtil.getSettingsUuid(app, "2.1"));

        SDKUtility.saveDeviceInfo();
        // The save is asynchronous, so the test runs Parse's callbacks until the server holds
        // exactly one matching row.
        ParseServer.await(() -> installations(installation.getInstallationId()).length() == 1);
        JSONObject saved = installations(installation.getInstallationId()).getJSONObject(0);
        assertEquals(Build.VERSION.SDK_INT, saved.getInt("SDK_INT"));
        assertTrue(saved.has("lastStartedAt"));

        // The UUID is set on the server, as the insight SDK does; the settings line reads it back.
        ParseServer.call("PUT", "installations/" + saved.getString("objectId"), new JSONObject().put("UUID", "m2-uuid-7"));
        // fetch reloads the installation so that the UUID written through REST becomes visible on
        // the client side.
        installation.fetch();
        assertEquals("Version 2.1\nm2-uuid-7\n", AppInsightUtil.getSettingsUuid(app, "2.1"));
    }
}
