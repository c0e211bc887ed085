/*
 * Robolectric tests drive the alert list screen, the alert editor it opens and the alarm receiver,
 * then check the rows, on/off indicators, scheduled alarms and posted notifications. The helpers
 * read rows from the activity's alert list. All tests go through the one application instance and
 * the shadows of its alarm and notification services. After returning from the editor, the test
 * pauses and resumes the list screen so that the rows reflect what was stored.
 */
package com.dorvovex.moon.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dorvovex.moon.free.R;
import com.dorvovex.moon.utility.AlertsDB;
import com.dorvovex.moon.utility.MoonPhaseAlertReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlertSettingsTest {
    /**
     * The application gives the system services whose shadows are inspected, and the string
     * resources that expected summaries are compared with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private LinearLayout list(AlertSettings activity) {
        return activity.findViewById(R.id.alert_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Compares by the resource id the indicator's drawable was created from, read through its
     * shadow, so the tests can assert against R.drawable constants rather than drawable instances.
     */
    private static int indicator(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.indicator_onoff)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void addsEditsTogglesAndDeletesAlerts() {
        // setup() runs create, start and resume, and the list starts empty because no alert has
        // been stored yet.
        ActivityController<AlertSettings> controller = Robolectric.buildActivity(AlertSettings.class).setup();
        AlertSettings activity = controller.get();
        assertEquals(0, list(activity).getChildCount());

        activity.findViewById(R.id.add_alert).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after this one.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertEditor.class.getName(), edit.getComponent().getClassName());

        // The editor is built from the intent the list sent, so it gets whatever extras the list
        // passed.
        AlertEditor editor = Robolectric.buildActivity(AlertEditor.class, edit).setup().get();
        ((Spinner) editor.findViewById(R.id.alert_type)).setSelection(1);
        ((TimePicker) editor.findViewById(R.id.alert_time_picker)).setHour(21);
        ((TimePicker) editor.findViewById(R.id.alert_time_picker)).setMinute(30);
        // Spinner position 1 shows as "1 day before" and 21:30 shows as "9:30 PM" in the row
        // checked below.
        editor.findViewById(R.id.save_alert).performClick();
        assertTrue(editor.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull("saving an enabled alert sets its alarm", alarm);

        controller.pause().resume();
        View row = list(activity).getChildAt(0);
        assertEquals("1 day before", text(row, R.id.alert_summary));
        assertEquals("9:30 PM", text(row, R.id.alert_time));
        assertEquals(R.drawable.ic_indicator_on, indicator(row));

        row.findViewById(R.id.alert_summary_box).performClick();
        assertEquals(AlertEditor.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The click updates the same row view in place, so the row captured earlier still shows
        // the new off state.
        row.findViewById(R.id.indicator).performClick();
        assertEquals(R.drawable.ic_indicator_off, indicator(row));

        // The editor is never saved here, yet a second row appears after resume, so pressing add
        // stores a default alert whose summary is the on-day text.
        activity.findViewById(R.id.add_alert).performClick();
        controller.pause().resume();
        assertEquals(2, list(activity).getChildCount());
        assertEquals(app.getString(R.string.on_day), text(list(activity).getChildAt(1), R.id.alert_summary));

        // A context menu is built by hand and filled by the summary box's own listener; deleting
        // the first row leaves only the default alert.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).getChildAt(0).findViewById(R.id.alert_summary_box).createContextMenu(menu);
        assertTrue(activity.onContextItemSelected(menu.findItem(R.id.delete_alert)));
        assertEquals(1, list(activity).getChildCount());
        assertEquals(app.getString(R.string.on_day), text(list(activity).getChildAt(0), R.id.alert_summary));
    }

    @Test
    public void alertsTurnOffWhileNotificationsAreBlocked() {
        AlertsDB alerts = new AlertsDB(app);
        alerts.addAlert();
        alerts.addAlert();
        // With notifications blocked, both stored alerts load as off and no alarm is scheduled.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        AlertSettings activity = Robolectric.buildActivity(AlertSettings.class).setup().get();
        assertEquals(2, list(activity).getChildCount());
        for (int i = 0; i < 2; i++) assertEquals(R.drawable.ic_indicator_off, indicator(list(activity).getChildAt(i)));
        assertNull("no alarm for alerts that are off", shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void alarmPostsTheNotificationOfItsAlert() {
        AlertsDB alerts = new AlertsDB(app);
        // addAlert returns the alert's id, which is also the id the receiver posts its
        // notification under.
        int id = alerts.addAlert();
        Robolectric.buildActivity(AlertSettings.class).setup().pause();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The PendingIntent's saved intent is what the alarm would deliver, so the test delivers
        // it itself by calling the receiver's onReceive.
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MoonPhaseAlertReceiver.class.getName(), wake.getComponent().getClassName());

        new MoonPhaseAlertReceiver().onReceive(app, wake);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // A default alert gives the "Full Moon" title and the on-day text.
        assertEquals("Full Moon", shadowOf(shadowOf(notifications).getNotification(id)).getContentTitle());
        assertEquals(app.getString(R.string.on_day), shadowOf(shadowOf(notifications).getNotification(id)).getContentText());
    }
}
