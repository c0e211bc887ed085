package com.dorvovex.moon.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvovex.moon.phases.Mooninfo;

/**
 * The moon phase alerts. Each row is an alert: its id, whether it is on (1), its type (how many
 * days before the event it goes off, "0" on the day), its time (minutes after midnight) and the
 * Mooninfo phase of its event.
 */
public class AlertsDB extends SQLiteOpenHelper {

    public static final int COLUMN_ID = 0, COLUMN_ENABLED = 1, COLUMN_TYPE = 2, COLUMN_TIME = 3, COLUMN_PHASE = 4;
    private static final String TABLE = "alerts";
    private static final String[] COLUMNS = {"_id", "enabled", "type", "time", "phase"};

    public AlertsDB(Context context) {
        super(context, "alerts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER NOT NULL,"
                + " type TEXT NOT NULL, time INTEGER NOT NULL, phase INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getAllAlerts() {
        return getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id");
    }

    public Cursor getAlert(int id) {
        return getReadableDatabase().query(TABLE, COLUMNS, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * Adds an alert that is on, for the full moon on its day at 9:00. Returns its id, or -1.
     */
    public int addAlert() {
        ContentValues values = new ContentValues();
        values.put("enabled", 1);
        values.put("type", "0");
        values.put("time", 9 * 60);
        values.put("phase", Mooninfo.PHASE_FULL_MOON);
        return (int) getWritableDatabase().insert(TABLE, null, values);
    }

    public void updateAlert(int id, String type, long time, int phase) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("time", time);
        values.put("phase", phase);
        update(id, values);
    }

    /**
     * Turns the alert on or off, and returns whether it is now on.
     */
    public boolean toggleEnabled(int id) {
        Cursor cursor = getAlert(id);
        boolean enabled = cursor.moveToFirst() && cursor.getInt(COLUMN_ENABLED) != 1;
        cursor.close();
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        update(id, values);
        return enabled;
    }

    public void toggleSetToDisabled() {
        ContentValues values = new ContentValues();
        values.put("enabled", 0);
        getWritableDatabase().update(TABLE, values, null, null);
    }

    public void deleteAlert(int id) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
    }

    private void update(int id, ContentValues values) {
        getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }
}
