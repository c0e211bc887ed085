package com.dorvovex.moon.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.dorvovex.moon.free.R;
import com.dorvovex.moon.phases.Mooninfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Texts of the moon phase alerts, and the alarm that wakes MoonPhaseAlertReceiver for the next
 * enabled one.
 */
public class MoonPhaseAlertsUtility {

    public static final String EXTRA_ALERT_ID = "alert_id";
    /** Mooninfo's quarter phases, in the order of R.array.alert_phases. */
    public static final int[] PHASES = {Mooninfo.PHASE_NEW_MOON, Mooninfo.PHASE_FIRST_QUARTER, Mooninfo.PHASE_FULL_MOON, Mooninfo.PHASE_LAST_QUARTER};

    private static MoonPhaseAlertsUtility instance = null;
    private final Context context;

    private MoonPhaseAlertsUtility(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MoonPhaseAlertsUtility getInstance(Context context) {
        if (instance == null) {
            instance = new MoonPhaseAlertsUtility(context);
        }
        return instance;
    }

    /**
     * "" for an alert on the day of its event, else how many days before it.
     */
    public String getTypeString(String type) {
        int days = Integer.parseInt(type);
        return days == 0 ? "" : context.getResources().getQuantityString(R.plurals.days_before, days, days);
    }

    /**
     * time is in minutes after midnight.
     */
    public String getTimeString(long time) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, (int) (time / 60));
        calendar.set(Calendar.MINUTE, (int) (time % 60));
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    public String getPhaseString(int phase) {
        for (int i = 0; i < PHASES.length; i++) {
            if (PHASES[i] == phase) return context.getResources().getStringArray(R.array.alert_phases)[i];
        }
        return "";
    }

    /**
     * Sets the alarm for the enabled alert that goes off first, or cancels it when none is on.
     */
    public void updateMoonPhaseAlertsAlarm() {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        int nextId = -1;
        AlertsDB alerts = new AlertsDB(context);
        Cursor cursor = alerts.getAllAlerts();
        while (cursor.moveToNext()) {
            if (cursor.getInt(AlertsDB.COLUMN_ENABLED) != 1) continue;
            long time = getNextAlertTime(cursor.getInt(AlertsDB.COLUMN_PHASE), Integer.parseInt(cursor.getString(AlertsDB.COLUMN_TYPE)),
                    cursor.getLong(AlertsDB.COLUMN_TIME), now);
            if (time < next) {
                next = time;
                nextId = cursor.getInt(AlertsDB.COLUMN_ID);
            }
        }
        cursor.close();
        alerts.close();

        Intent intent = new Intent(context, MoonPhaseAlertReceiver.class).putExtra(EXTRA_ALERT_ID, nextId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (nextId == -1) alarmManager.cancel(pendingIntent);
        else alarmManager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);
    }

    /**
     * The first moment after now of an alert daysBefore days before a day of the phase, at
     * minutes after midnight. A day of the phase is one that Mooninfo gives that phase at 23:59,
     * as the app's full and new moon search does.
     */
    public static long getNextAlertTime(int phase, int daysBefore, long minutes, long now) {
        GregorianCalendar day = new GregorianCalendar();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        for (int i = 0; i < 90; i++, day.add(Calendar.DATE, 1)) {
            if (Mooninfo.getPhaseInfo(day, 0, 0).phase != phase) continue;
            GregorianCalendar alert = (GregorianCalendar) day.clone();
            alert.add(Calendar.DATE, -daysBefore);
            alert.set(Calendar.HOUR_OF_DAY, (int) (minutes / 60));
            alert.set(Calendar.MINUTE, (int) (minutes % 60));
            alert.set(Calendar.SECOND, 0);
            alert.set(Calendar.MILLISECOND, 0);
            if (alert.getTimeInMillis() > now) return alert.getTimeInMillis();
        }
        return Long.MAX_VALUE;
    }
}
