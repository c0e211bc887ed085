/*
 * Handles the alert alarm. It reads the alert whose id the intent carries and posts a notification
 * titled with its phase name, but only when that row exists and is enabled. It then always asks
 * MoonPhaseAlertsUtility to reschedule, so the chain of alarms continues even when the alert was
 * deleted or turned off.
 */
package com.dorvovex.moon.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorvovex.moon.free.R;

/**
 * Woken by the alarm of MoonPhaseAlertsUtility: posts the notification of the alert's moon phase
 * event, then sets the alarm for the next alert.
 */
public class MoonPhaseAlertReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "moon_phase_alerts";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is -1 when the extra is missing; no row matches it, so nothing is shown, but the
        // reschedule still runs.
        int id = intent.getIntExtra(MoonPhaseAlertsUtility.EXTRA_ALERT_ID, -1);
        MoonPhaseAlertsUtility utility = MoonPhaseAlertsUtility.getInstance(context);
        AlertsDB alerts = new AlertsDB(context);
        Cursor cursor = alerts.getAlert(id);
        if (cursor.moveToFirst() && cursor.getInt(AlertsDB.COLUMN_ENABLED) == 1) {
            // getTypeString gives an empty string for a same-day alert (type "0"), which is
            // replaced by the on-day text.
            String when = utility.getTypeString(cursor.getString(AlertsDB.COLUMN_TYPE));
            notify(context, id, utility.getPhaseString(cursor.getInt(AlertsDB.COLUMN_PHASE)),
                    when.isEmpty() ? context.getString(R.string.on_day) : when);
        }
        cursor.close();
        alerts.close();
        // This runs after the cursor and database are closed; it opens its own AlertsDB to find
        // the next alert.
        utility.updateMoonPhaseAlertsAlarm();
    }

    private void notify(Context context, int id, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on, and creating one with an existing id changes
            // nothing, so it is done on every notification.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.alerts), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The alert id doubles as the notification id, so a new notification from the same alert
        // replaces the earlier one.
        NotificationManagerCompat.from(context).notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
