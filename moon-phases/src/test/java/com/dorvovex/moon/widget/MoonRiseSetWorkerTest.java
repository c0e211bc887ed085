/*
 * Runs MoonRiseSetWorker through the WorkManager that the app's androidx.startup provider sets up,
 * with a Berlin GPS fix as the last known location. What the worker posts on the default EventBus
 * is collected into a list. The tests vary the location permission and the controller's switch,
 * then check the posted MoonRiseSetVO and whether the unique "data_collection" work has queued a
 * next run. Two further tests call the worker's rise/set text rule and the widget's rise/set view
 * builder directly.
 */
package com.dorvovex.moon.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dorvovex.moon.free.R;
import com.dorvovex.moon.phases.MoonApplication;
import com.dorvovex.moon.phases.Mooninfo;
import com.dorvovex.moon.widget.controller.WidgetController;
import com.dorvovex.moon.widget.utility.WidgetViewRiseSetUtility;
import com.dorvovex.moon.widget.vo.MoonRiseSetVO;
import com.dorvovex.moon.widget.worker.MoonRiseSetWorker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MoonRiseSetWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onRiseSet on the posting thread, EventBus's default mode; the tests read it only
     * after run() has finished and idled the main looper.
     */
    private final List<MoonRiseSetVO> posted = new ArrayList<>();

    @Subscribe
    public void onRiseSet(MoonRiseSetVO vo) {
        posted.add(vo);
    }

    @Before
    public void setUp() {
        // The controller is a singleton in a static field, and clearing it keeps a switch set in
        // one test, such as isWorkManagerOn, from leaking into the next.
        ReflectionHelpers.setStaticField(WidgetController.class, "instance", null);
        // The manifest's androidx.startup provider initialises WorkManager once it is resolved.
        app.getContentResolver().acquireContentProviderClient("com.dorvovex.moon.phases.androidx-startup").close();
        // Registration must come before the worker runs, or its post reaches no subscriber in this
        // test.
        EventBus.getDefault().register(this);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.5);
        berlin.setLongitude(13.4);
        berlin.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix back as the GPS provider's last known
        // location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);
    }

    @After
    public void tearDown() {
        // The default EventBus outlives each test; without unregistering, an old test instance
        // would keep collecting events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Enqueues the worker and lets WorkManager run it: it starts workers on the main thread, and
     * the location answers there.
     */
    private WorkInfo.State run() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MoonRiseSetWorker.class).build();
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo info;
        // A 20-second deadline bounds the poll; if it passes, the unfinished state is returned and
        // the caller's SUCCEEDED check fails.
        long end = System.currentTimeMillis() + 20000;
        do {
            // The worker starts on the main thread and gets its location there, so the main looper
            // is run by hand on each pass. The sleep gives WorkManager's background threads time
            // to move the state on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
        } while (!info.getState().isFinished() && System.currentTimeMillis() < end);
        // One more idle delivers anything the worker posted to the main thread as it finished.
        shadowOf(Looper.getMainLooper()).idle();
        return info.getState();
    }

    private boolean nextRunQueued() throws Exception {
        List<WorkInfo> next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("data_collection").get();
        // Exactly one entry, still ENQUEUED, means a successor was scheduled under the unique name
        // and has not yet run.
        return next.size() == 1 && next.get(0).getState() == WorkInfo.State.ENQUEUED;
    }

    @Test
    public void postsRiseSetAndPositionAndQueuesTheNextRun() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Twelve-hour clock, so both texts below must end in AM or PM unless they are the no-event
        // "-:-".
        MoonApplication.use24HourClock = false;
        assertEquals(WorkInfo.State.SUCCEEDED, run());

        assertEquals(1, posted.size());
        MoonRiseSetVO vo = posted.get(0);
        assertEquals(52.5, vo.latLng.latitude, 0);
        assertTrue(vo.riseTimeStr, vo.riseTimeStr.matches("\\d{1,2}:\\d\\d (AM|PM)|-:-"));
        assertTrue(vo.setTimeStr, vo.setTimeStr.matches("\\d{1,2}:\\d\\d (AM|PM)|-:-"));
        assertTrue(vo.azimuth >= 0 && vo.azimuth < 360);
        assertTrue(vo.altitude >= -90 && vo.altitude <= 90);
        // Recomputes the phase for the same place now; phase starts at 1 while the phases array
        // starts at 0, hence phase - 1.
        int phase = Mooninfo.getPhaseInfo(new GregorianCalendar(), 52.5, 13.4).phase;
        assertEquals(app.getString(com.dorvovex.moon.phases.MoonPhases.phases[phase - 1]), vo.moonPhase);
        assertTrue(nextRunQueued());
    }

    @Test
    public void withoutPermissionNothingIsPosted() throws Exception {
        // No permission is granted, yet the work still succeeds and still queues the next run, but
        // posts nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertTrue(posted.isEmpty());
        assertTrue(nextRunQueued());
    }

    @Test
    public void switchedOffItDoesNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the switch off, the worker neither posts nor queues a successor, so the unique work
        // stays empty.
        WidgetController.getInstance(app).isWorkManagerOn = false;
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertTrue(posted.isEmpty());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("data_collection").get().isEmpty());
    }

    @Test
    public void riseAndSetTextOnBothClocks() {
        // The worker's text rule alone, on an instance built with the parameters WorkManager gives.
        MoonRiseSetWorker worker = new MoonRiseSetWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.<String>emptyList(), new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null));
        // Only rise and set are filled in; the text rule reads each as an hour and minute pair.
        Mooninfo info = new Mooninfo();
        info.rise = new double[]{13, 5};
        info.set = new double[]{0, 7};
        MoonRiseSetVO vo = new MoonRiseSetVO();

        MoonApplication.use24HourClock = false;
        worker.getMoonRiseSetInfo(new GregorianCalendar(), info, vo);
        assertEquals("1:05 PM", vo.riseTimeStr);
        // Hour 0 shows as 12 on the twelve-hour clock, so 0:07 reads 12:07 AM.
        assertEquals("12:07 AM", vo.setTimeStr);

        MoonApplication.use24HourClock = true;
        worker.getMoonRiseSetInfo(new GregorianCalendar(), info, vo);
        assertEquals("13:05", vo.riseTimeStr);
        // The 24-hour text does not pad the hour, so 0:07 stays "0:07".
        assertEquals("0:07", vo.setTimeStr);

        info.rise = new double[]{12, 30};
        // A -1 pair gives the no-event text "-:-" while the rise beside it still formats normally.
        info.set = new double[]{-1, -1};
        MoonApplication.use24HourClock = false;
        worker.getMoonRiseSetInfo(new GregorianCalendar(), info, vo);
        assertEquals("12:30 PM", vo.riseTimeStr);
        assertEquals("-:-", vo.setTimeStr);

        // Mooninfo gives 0:0 for an event it does not find.
        info.rise = new double[]{0, 0};
        // The same vo is reused, so each call overwrites both texts; an exact 0:0 also gives
        // "-:-".
        worker.getMoonRiseSetInfo(new GregorianCalendar(), info, vo);
        assertEquals("-:-", vo.riseTimeStr);
    }

    @Test
    public void riseSetViewShowsBothTexts() {
        MoonRiseSetVO vo = new MoonRiseSetVO();
        vo.riseTimeStr = "6:12 PM";
        vo.setTimeStr = "-:-";
        // The builder copies both strings as given, including the "-:-" placeholder.
        View view = new WidgetViewRiseSetUtility(app).createMoonRiseSetView(vo);
        assertEquals("6:12 PM", ((TextView) view.findViewById(R.id.moon_rise_tv)).getText().toString());
        assertEquals("-:-", ((TextView) view.findViewById(R.id.moon_set_tv)).getText().toString());
    }
}
