package com.dorvovex.moon.utility;

import static org.junit.Assert.*;

import com.dorvovex.moon.phases.Mooninfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MoonPhaseAlertsUtilityTest {
    private TimeZone zone;

    @Before
    public void inUtc() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static long utc(int month, int day, int hour, int minute) {
        GregorianCalendar date = new GregorianCalendar(2024, month, day, hour, minute);
        return date.getTimeInMillis();
    }

    @Test
    public void alertGoesOffOnTheEventDayOrTheDaysBefore() {
        long now = utc(Calendar.JANUARY, 20, 12, 0);
        // Full moon on January 25th, 2024; new moon on February 9th.
        assertEquals(utc(Calendar.JANUARY, 25, 9, 0), MoonPhaseAlertsUtility.getNextAlertTime(Mooninfo.PHASE_FULL_MOON, 0, 9 * 60, now));
        assertEquals(utc(Calendar.JANUARY, 23, 21, 30), MoonPhaseAlertsUtility.getNextAlertTime(Mooninfo.PHASE_FULL_MOON, 2, 21 * 60 + 30, now));
        assertEquals(utc(Calendar.FEBRUARY, 9, 9, 0), MoonPhaseAlertsUtility.getNextAlertTime(Mooninfo.PHASE_NEW_MOON, 0, 9 * 60, now));
    }

    @Test
    public void alertAlreadyPastWaitsForTheNextEvent() {
        // On the day of the full moon, after its 9:00 alert: the next full moon, February 24th.
        long now = utc(Calendar.JANUARY, 25, 10, 0);
        assertEquals(utc(Calendar.FEBRUARY, 24, 9, 0), MoonPhaseAlertsUtility.getNextAlertTime(Mooninfo.PHASE_FULL_MOON, 0, 9 * 60, now));
        // A day-before alert whose event is tomorrow but whose time has passed today.
        now = utc(Calendar.JANUARY, 24, 22, 0);
        assertEquals(utc(Calendar.FEBRUARY, 23, 21, 0), MoonPhaseAlertsUtility.getNextAlertTime(Mooninfo.PHASE_FULL_MOON, 1, 21 * 60, now));
    }
}
