/*
 * Checks under Robolectric that the analytics builder singleton queues an event only after it has
 * been initialised and while both opt-in and tracking are allowed, by counting matching rows in
 * the SDK's own events database, and that the new-user flag it keeps for the app can be cleared.
 */
package com.pelmelix.utility;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pelmelix.surveysystemlibrary.tnssurvey.ParseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MixpanelBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Events that the Mixpanel SDK has queued for sending, in its own database. */
    private long queued(String event) {
        // The database is opened read-only so the probe never creates it; before the SDK has
        // written anything the open throws, and the catch reports zero.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // The LIKE pattern matches any row whose data text contains the name, so a second
            // track of the same event counts as 2.
            return DatabaseUtils.queryNumEntries(db, "events", "data LIKE ?", new String[]{"%" + event + "%"});
        } catch (SQLiteException notYetWritten) {
            return 0;
        }
    }

    @Test
    public void tracksOnlyWhenInitialisedOptedInAndAllowed() throws Exception {
        MixpanelBuilder builder = MixpanelBuilder.getInstance();
        builder.optInToMixpanel(true);
        builder.allowTrackingEvents(true);
        // Tracked before initialisation, so it must not be queued even though both flags are
        // already on.
        builder.track("before_init");

        builder.initializeMixpanelBuilder(app, "moon-token");
        builder.allowTrackingEvents(false);
        builder.track("not_allowed");
        builder.allowTrackingEvents(true);
        builder.optInToMixpanel(false);
        builder.track("not_opted_in");
        builder.optInToMixpanel(true);
        builder.track("moon_opened", "screen", "main");
        // The three rejected events are checked only after the allowed one has landed, so they had
        // as long to be written.
        ParseServer.await(() -> queued("moon_opened") == 1);
        assertEquals(0, queued("before_init") + queued("not_allowed") + queued("not_opted_in"));
    }

    @Test
    public void keepsTheNewUserFlag() {
        MixpanelBuilder builder = MixpanelBuilder.getInstance();
        assertTrue(builder.isNewUser(app));
        builder.setNewUser(app, false);
        assertFalse(builder.isNewUser(app));
    }
}
