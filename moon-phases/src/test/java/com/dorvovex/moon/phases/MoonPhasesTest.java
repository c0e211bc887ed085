/*
 * Drives the MoonPhases screen under Robolectric through helpers that build and set up the
 * activity, idle the main looper, and read the current text of its TextSwitchers. Other helpers
 * inflate a fresh ActionBarSherlock menu to select items, choose a day through the date picker
 * fragment, and send keys and synthetic touch streams. Several expectations are built with the
 * device's long date format and the real current day, so they track the clock at run time. Tests
 * cover the live tick, menu jumps, keys and back navigation, recreation, drags and flings, the
 * share intent, preference changes and the application's crash-reporting setup.
 */
package com.dorvovex.moon.phases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MoonPhasesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MoonPhases> controller;
    private MoonPhases activity;

    private void start() {
        controller = Robolectric.buildActivity(MoonPhases.class).setup();
        activity = controller.get();
        // Idling runs the work the activity posted during setup, so the switchers already show
        // their first texts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int switcher) {
        // A TextSwitcher holds two children; getCurrentView is the one on screen.
        return ((TextView) ((TextSwitcher) activity.findViewById(switcher)).getCurrentView()).getText().toString();
    }

    private String longDate(Calendar date) {
        // The activity's own long date format keeps expected strings in the same locale format the
        // screen uses.
        return android.text.format.DateFormat.getLongDateFormat(activity).format(date.getTime());
    }

    private Menu menu() {
        // Each call inflates a fresh menu and runs onPrepareOptionsMenu, so visibility reflects
        // the activity's current state.
        Menu menu = new MenuBuilder(activity);
        activity.getSupportMenuInflater().inflate(R.menu.moon, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    /** Chooses the date's day through the menu's date picker. */
    private void chooseDate(Calendar date) {
        select(R.id.menu_choose_date);
        // The tag must match the one the activity uses when it shows the picker.
        DatePickerFragment picker = (DatePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // Calendar months are zero-based like DatePicker's, so the fields pass straight through;
        // clicking the positive button delivers the date to the dialog's listener.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void key(int code) {
        // onKeyDown is called directly, without going through view dispatch.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    private void touch(View root, int action, float x, long time) {
        // The event has down time 0, a fixed y of 100 and no meta state; only x and the event time
        // change, and the time gaps set the gesture's speed.
        root.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }

    private static GregorianCalendar daysFromNow(int days) {
        GregorianCalendar date = new GregorianCalendar();
        // Adding to DATE rolls over month and year ends.
        date.add(Calendar.DATE, days);
        return date;
    }

    @Test
    public void mainScreenTicksLiveWithPhaseDetailsAndRiseSet() {
        // Location permissions plus a last known network fix let the screen compute rise and set
        // times; the saved latitude is checked below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location london = new Location(LocationManager.NETWORK_PROVIDER);
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, london);
        start();

        assertTrue(activity.isNow);
        String detail = text(R.id.detail_switcher);
        // (?s) lets "." cross line breaks; the five lines are the phase name, illumination,
        // distance in km, age in days, and rise and set.
        assertTrue(detail, detail.matches("(?s)[A-Za-z ]+\n\\d+% illuminated\n[\\d,.]+ km away\n\\d+ days old\nRise \\S+ Set .+"));
        String date = text(R.id.date_switcher);
        assertTrue(date, date.startsWith(longDate(new GregorianCalendar()) + " - "));
        // The clock the screen reads is the real one: let a second pass, then the next tick.
        try { Thread.sleep(1100); } catch (InterruptedException e) { throw new AssertionError(e); }
        // Idling for one second runs the next scheduled tick, which must change the date line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(date, text(R.id.date_switcher));
        assertEquals(51.5f, app.getSharedPreferences("last_location", 0).getFloat("latitude", 0), 0.001);

        // In London that day the Moon rises at 0:11; only 0:0 means none.
        chooseDate(new GregorianCalendar(2024, Calendar.JANUARY, 4));
        assertTrue(text(R.id.detail_switcher), text(R.id.detail_switcher).endsWith("\nRise 00:11 Set 11:36"));
    }

    @Test
    public void menuMovesToMoonPhasesAndChosenDateAndBack() {
        start();
        assertFalse("Rate stays hidden on Amazon", menu().findItem(R.id.menu_rate).isVisible());

        select(R.id.menu_full_moon);
        // Jumping to a phase leaves live mode.
        assertFalse(activity.isNow);
        assertTrue(text(R.id.detail_switcher), text(R.id.detail_switcher).startsWith(app.getString(R.string.full_moon) + "\n"));
        select(R.id.menu_new_moon);
        assertTrue(text(R.id.detail_switcher).startsWith(app.getString(R.string.new_moon) + "\n"));
        select(R.id.menu_today);
        assertTrue(activity.isNow);

        chooseDate(new GregorianCalendar(2024, Calendar.JANUARY, 25));
        assertFalse(activity.isNow);
        assertEquals(longDate(new GregorianCalendar(2024, Calendar.JANUARY, 25)), text(R.id.date_switcher));
        // The chosen day is a full-moon day, so the detail starts with that name.
        assertTrue(text(R.id.detail_switcher).startsWith(app.getString(R.string.full_moon)));

        select(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about_title), shadowOf(about).getTitle());

        select(R.id.menu_settings);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keysGesturesBackAndRecreation() {
        start();
        // Right moves one day forward and left one day back, so one right and then two lefts end
        // at yesterday.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(activity.isNow);
        assertEquals(longDate(daysFromNow(1)), text(R.id.date_switcher));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(longDate(daysFromNow(-1)), text(R.id.date_switcher));

        // The open date picker is recreated too, with the shown date.
        select(R.id.menu_choose_date);
        // Recreation with the picker open must keep both the shown day and the picker, which the
        // fragment manager restores under the same tag.
        controller.recreate();
        activity = controller.get();
        idle();
        assertFalse(activity.isNow);
        assertEquals(longDate(daysFromNow(-1)), text(R.id.date_switcher));
        DatePickerFragment picker = (DatePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        assertEquals(daysFromNow(-1).get(Calendar.DAY_OF_MONTH), ((DatePickerDialog) picker.getDialog()).getDatePicker().getDayOfMonth());

        // The first back returns to live mode without finishing; only a second back finishes the
        // activity.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isNow);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dragAndFlingMoveDays() {
        start();
        View root = activity.findViewById(R.id.root);
        long t = SystemClock.uptimeMillis();
        // A slow drag to the left moves forward by a few days.
        touch(root, MotionEvent.ACTION_DOWN, 300, t);
        // Ten moves of 10 px, 100 ms apart, make a 100 px drag over one second; either three or
        // four days ahead is accepted.
        for (int i = 1; i <= 10; i++) touch(root, MotionEvent.ACTION_MOVE, 300 - 10 * i, t + 100 * i);
        touch(root, MotionEvent.ACTION_UP, 200, t + 1100);
        idle();
        assertFalse(activity.isNow);
        String dragged = text(R.id.date_switcher);
        assertTrue(dragged, dragged.equals(longDate(daysFromNow(3))) || dragged.equals(longDate(daysFromNow(4))));

        // A fast fling to the right goes back further than the drag went forward.
        t += 2000;
        touch(root, MotionEvent.ACTION_DOWN, 100, t);
        // Five moves of 40 px, 10 ms apart, make a 200 px fling in about 60 ms.
        for (int i = 1; i <= 5; i++) touch(root, MotionEvent.ACTION_MOVE, 100 + 40 * i, t + 10 * i);
        touch(root, MotionEvent.ACTION_UP, 300, t + 60);
        idle();
        boolean beforeToday = false;
        // Searches from yesterday back to 199 days ago for the shown date.
        for (int days = -1; days > -200 && !beforeToday; days--) beforeToday = text(R.id.date_switcher).equals(longDate(daysFromNow(days)));
        assertTrue(text(R.id.date_switcher), beforeToday);
    }

    @Test
    public void shareIntentCarriesTextAndFrameImage() {
        start();
        assertNotNull("menu_share holds an ActionBarSherlock ShareActionProvider", activity.shareImageProvider);
        final Intent[] shared = new Intent[1];
        // The real provider is swapped for one that captures the intent, so updateShareIntent can
        // be checked without a chooser.
        activity.shareImageProvider = new ShareActionProvider(activity) {
            @Override
            public void setShareIntent(Intent intent) {
                shared[0] = intent;
            }
        };
        activity.updateShareIntent();

        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
        assertEquals("image/png", shared[0].getType());
        assertTrue(shared[0].getStringExtra(Intent.EXTRA_TEXT).contains(" Moon is in "));
        Uri image = shared[0].getParcelableExtra(Intent.EXTRA_STREAM);
        String today = android.text.format.DateFormat.format("yyyy-MM-dd", new GregorianCalendar()).toString();
        // The URI names a frame number, the unturned flag 0, and a file name with today's date.
        assertTrue(image.toString(), image.toString().matches(
                "content://com\\.dorvovex\\.moon\\.phases\\.ImageProvider/image/\\d+/0\\?name=moon-" + today + "\\.png"));

        // After a date change the stream is that date's frame, not the one the animation leaves.
        GregorianCalendar chosen = daysFromNow(15);
        chooseDate(chosen);
        // The expected frame is computed at 23:59 of the chosen day.
        chosen.set(Calendar.HOUR_OF_DAY, 23);
        chosen.set(Calendar.MINUTE, 59);
        // The URI's frame number is one more than getProgressFrame's result; a progress frame of
        // 40 gives image/41.
        int frame = MoonView.getProgressFrame(Mooninfo.getPhaseInfo(chosen, 0, 0).rawPhase) + 1;
        assertEquals("content://com.dorvovex.moon.phases.ImageProvider/image/" + frame + "/0?name=moon-"
                + android.text.format.DateFormat.format("yyyy-MM-dd", chosen) + ".png",
                shared[0].getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void preferencesChangeBackgroundUnitsAndHemisphere() {
        start();
        // The background is on by default.
        assertTrue(((BackgroundDrawable) activity.findViewById(R.id.root).getBackground()).hasBackground());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(Settings.KEY_BACKGROUND_PREFERENCE, false)
                .putString(Settings.KEY_MEASUREMENT_PREFERENCE, "imperial")
                .putString(Settings.KEY_HEMISPHERE_PREFERENCE, "south").commit();
        // Pausing and resuming makes the activity read the changed preferences.
        controller.pause().resume();
        idle();

        assertFalse(((BackgroundDrawable) activity.findViewById(R.id.root).getBackground()).hasBackground());
        assertTrue(text(R.id.detail_switcher).contains(" miles away\n"));
        MoonView moonView = (MoonView) activity.findViewById(R.id.moon_view);
        assertTrue(moonView.isRotated());
        // Applying the preferences broadcasts the widget update action first.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MoonWidget.ACTION_UPDATE, update.getAction());

        // Auto follows the last latitude, 0 here, which counts as north.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Settings.KEY_HEMISPHERE_PREFERENCE, "auto").commit();
        // Auto reads the stored latitude; none was stored here, so it counts as north and the view
        // is not turned.
        controller.pause().resume();
        idle();
        assertFalse(moonView.isRotated());
    }

    @Test
    public void applicationSetsUpCrashReporting() {
        assertTrue(app instanceof MoonApplication);
        // The application installs ACRA's error reporter as the default uncaught-exception
        // handler, and the manifest grants INTERNET.
        assertSame(org.acra.ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(PackageManager.PERMISSION_GRANTED, app.getPackageManager().checkPermission(Manifest.permission.INTERNET, app.getPackageName()));
    }
}
