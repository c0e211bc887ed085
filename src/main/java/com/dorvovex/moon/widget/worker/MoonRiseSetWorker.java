/*
 * Background job that runs only while the widget controller's work flag is on. It fetches the last
 * known device location and computes the moon's rise and set times, azimuth, altitude and phase
 * name for now at that place. It posts them as a MoonRiseSetVO on the default EventBus. Each run
 * that passes the flag check enqueues a new copy of itself as unique work with a 30-second delay,
 * so runs repeat in a chain. The location arrives asynchronously through a success listener, so
 * the computation and post happen after doWork has returned.
 */
package com.dorvovex.moon.widget.worker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dorvovex.moon.free.MoonAzimuthAltitude;
import com.dorvovex.moon.free.R;
import com.dorvovex.moon.phases.MoonApplication;
import com.dorvovex.moon.phases.MoonPhases;
import com.dorvovex.moon.phases.Mooninfo;
import com.dorvovex.moon.widget.controller.WidgetController;
import com.dorvovex.moon.widget.vo.MoonRiseSetVO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class MoonRiseSetWorker extends Worker {

    WidgetController widgetController;
    /**
     * The initial delay sets the 30-second gap between chained runs.
     */
    OneTimeWorkRequest collectDataRequest = new OneTimeWorkRequest.Builder(MoonRiseSetWorker.class)
            .setInitialDelay(30000, TimeUnit.MILLISECONDS)
            .build();

    private DateFormat dateTimeFormatter = new SimpleDateFormat("MM/DD/yyyy");

    public MoonRiseSetWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
        widgetController = WidgetController.getInstance(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Returning here enqueues no follow-up, so the chain stops until something else starts it
        // again.
        if (!widgetController.isWorkManagerOn) {
            return Result.success();
        }

        getLocation();
        // The fixed name "data_collection" with REPLACE swaps out any work already queued under
        // that name instead of adding a second entry.
        WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork("data_collection", ExistingWorkPolicy.REPLACE, collectDataRequest);
        return Result.success();
    }

    /**
     * Executes a request for the device location using FusedLocationProviderClient.
     */
    @SuppressLint("MissingPermission")
    private void getLocation() {
        boolean isFineLocationAllowed = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ? true : false;
        boolean isCoarseLocationAllowed = (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ? true : false;

        // With neither fine nor coarse location granted nothing is computed or posted, though
        // doWork still reschedules.
        if (!isFineLocationAllowed && !isCoarseLocationAllowed) {
            return;
        }
        widgetController.fusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // getLastLocation can deliver null when no fix is cached; then this run
                        // posts nothing.
                        if (location != null) {
                            getMoonRiseSet(location);
                        }
                    }
                });
    }

    /**
     * Executes the appropriate functions to get the moon rise set data
     *
     * @param location
     */
    public void getMoonRiseSet(Location location) {
        MoonRiseSetVO moonRiseSetVO = new MoonRiseSetVO();
        moonRiseSetVO.latLng = new LatLng(location.getLatitude(), location.getLongitude());

        GregorianCalendar calendar = new GregorianCalendar();
        // One calendar set to the current moment drives phase, rise/set and position, so all
        // values refer to the same instant.
        Mooninfo moonInfo = Mooninfo.getPhaseInfo(calendar, location.getLatitude(), location.getLongitude());
        getMoonRiseSetInfo(calendar, moonInfo, moonRiseSetVO);

        MoonAzimuthAltitude moonAzimuthAltitude = new MoonAzimuthAltitude();
        // Index 0 of the returned array is stored as azimuth and index 1 as altitude.
        double[] altAz = moonAzimuthAltitude.getMoonAzimuthAltitude(calendar, moonRiseSetVO.latLng);
        moonRiseSetVO.azimuth = altAz[0];
        moonRiseSetVO.altitude = altAz[1];

        // The phase is treated as 1-based: phase 1 picks the first string in MoonPhases.phases.
        moonRiseSetVO.moonPhase = getApplicationContext().getResources().getString(MoonPhases.phases[moonInfo.phase - 1]);

        EventBus.getDefault().post(moonRiseSetVO);
    }

    /**
     * Gets the rise and set information for the moon
     *
     * @param date
     * @param moonRiseSetVO receives the formatted rise and set times
     */
    public void getMoonRiseSetInfo(GregorianCalendar date, Mooninfo moonInfo, MoonRiseSetVO moonRiseSetVO) {
        GregorianCalendar nextDay = (GregorianCalendar) date.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);

        String moonRise = "-:-";
        String moonSet = "-:-";
        // A rise or set that was not found on that day shows the "-:-" placeholder instead.
        if (moonInfo.rise[0] == -1 && (moonInfo.set[0] == -1)) {
            moonRise = "-:-";
            moonSet = "-:-";
        } else {
            // Rise and set are formatted independently, so one can show a time while the other
            // keeps the placeholder.
            if (Mooninfo.isTimeFound(moonInfo.rise)) {
                //Get the rise time
                String timeLabelRise = moonInfo.rise[0] >= 12 ? getApplicationContext().getResources().getString(R.string.pm) : getApplicationContext().getResources().getString(R.string.am);
                // Worked example: hour 15, minute 7 gives 3 plus "PM", shown as "3:07 PM". Hour 0
                // becomes 12 with "AM", and hour 12 stays 12 with "PM".
                int riseHour = (int) moonInfo.rise[0] > 12 ? (int) moonInfo.rise[0] - 12 : (int) moonInfo.rise[0];
                riseHour = (riseHour == 0) ? 12 : riseHour;

                // In 24-hour mode the raw hour is used and no AM/PM label is added, e.g. "15:07".
                if (!MoonApplication.use24HourClock)
                    moonRise = String.format("%d:%02d %s", riseHour, (int) moonInfo.rise[1], timeLabelRise);
                else
                    moonRise = String.format("%d:%02d", (int) moonInfo.rise[0], (int) moonInfo.rise[1]);
            }
            // The set time follows the same 12/24-hour rules as the rise time.
            if (Mooninfo.isTimeFound(moonInfo.set)) {
                //Get the set time
                String timeLabelSet = moonInfo.set[0] >= 12 ? getApplicationContext().getResources().getString(R.string.pm) : getApplicationContext().getResources().getString(R.string.am);
                int setHour = (int) moonInfo.set[0] > 12 ? (int) moonInfo.set[0] - 12 : (int) moonInfo.set[0];
                setHour = (setHour == 0) ? 12 : setHour;

                if(!MoonApplication.use24HourClock)
                    moonSet = String.format("%d:%02d %s", setHour, (int) moonInfo.set[1], timeLabelSet);
                else
                    moonSet = String.format("%d:%02d", (int) moonInfo.set[0], (int) moonInfo.set[1]);
            }
        }

        moonRiseSetVO.riseTimeStr = moonRise;
        moonRiseSetVO.setTimeStr = moonSet;


        Date resultdate = date.getTime();
        dateTimeFormatter.format(resultdate);
        moonRiseSetVO.dateStr = "";

    }
}
