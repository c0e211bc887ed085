/*
 * Loads one alert row from AlertsDB by the id in the intent and fills two spinners and a time
 * picker from it. On save it writes their positions and the time back, asks MoonPhaseAlertsUtility
 * to reset the alarm, and closes. The phase spinner maps positions to stored values through
 * PHASES. The type spinner's position is stored as a string giving the days before the event, with
 * 0 meaning on the day. The time is stored as minutes since midnight.
 */
package com.dorvovex.moon.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvovex.moon.free.R;
import com.dorvovex.moon.utility.AlertsDB;
import com.dorvovex.moon.utility.MoonPhaseAlertsUtility;

/**
 * Edits the alert whose id comes in the extra: its moon phase event, how many days before it it
 * goes off, and its time. Save stores it and sets the alarm again.
 */
public class AlertEditor extends AppCompatActivity {

    public static final String EXTRA_ALERT_ID = "com.sampledev.batterywidget.AlertId";
    private static final int MAX_DAYS_BEFORE = 3;

    private AlertsDB alerts;
    private int alertId;
    private Spinner phase, type;
    private TimePicker time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which matches no row, so the editor finishes below.
        alertId = getIntent().getIntExtra(EXTRA_ALERT_ID, -1);
        alerts = new AlertsDB(getApplicationContext());
        Cursor cursor = alerts.getAlert(alertId);
        // Finishes before any view is set, leaving only alerts assigned; onDestroy still closes
        // it, since it was opened first.
        if (!cursor.moveToFirst()) {
            cursor.close();
            finish();
            return;
        }
        setContentView(R.layout.alert_editor);
        setTitle(getString(R.string.alerts));
        final MoonPhaseAlertsUtility utility = MoonPhaseAlertsUtility.getInstance(this);

        phase = findViewById(R.id.alert_phase);
        // Position i stands for PHASES[i] both here and on save, so alert_phases must list the
        // phases in the same order as PHASES.
        phase.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.alert_phases)));
        // If no PHASES entry matches the stored phase, the spinner stays on its first item.
        for (int i = 0; i < MoonPhaseAlertsUtility.PHASES.length; i++) {
            if (MoonPhaseAlertsUtility.PHASES[i] == cursor.getInt(AlertsDB.COLUMN_PHASE)) phase.setSelection(i);
        }

        // Four entries: position 0 is on the day, and positions 1 to 3 are that many days before,
        // so each position equals its day count.
        String[] types = new String[MAX_DAYS_BEFORE + 1];
        types[0] = getString(R.string.on_day);
        for (int days = 1; days <= MAX_DAYS_BEFORE; days++) types[days] = utility.getTypeString(String.valueOf(days));
        type = findViewById(R.id.alert_type);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types));
        // The type column must hold a digit string from 0 to 3, the same position that is saved
        // below.
        type.setSelection(Integer.parseInt(cursor.getString(AlertsDB.COLUMN_TYPE)));

        time = findViewById(R.id.alert_time_picker);
        // Stored minutes since midnight: 450 gives hour 7 and minute 30, and saving writes 7 * 60
        // + 30 back.
        time.setHour(cursor.getInt(AlertsDB.COLUMN_TIME) / 60);
        time.setMinute(cursor.getInt(AlertsDB.COLUMN_TIME) % 60);
        cursor.close();

        findViewById(R.id.save_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alerts.updateAlert(alertId, String.valueOf(type.getSelectedItemPosition()),
                        time.getHour() * 60 + time.getMinute(), MoonPhaseAlertsUtility.PHASES[phase.getSelectedItemPosition()]);
                // The alarm is reset only after the row is written, and the editor closes last.
                utility.updateMoonPhaseAlertsAlarm();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alerts.close();
    }
}
