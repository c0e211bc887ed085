package com.dorvovex.moon.phases;

import static org.junit.Assert.*;

import com.dorvovex.moon.free.MoonAzimuthAltitude;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MooninfoTest {
    private static GregorianCalendar utc(int year, int month, int day, int hour, int minute) {
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.clear();
        date.set(year, month, day, hour, minute);
        return date;
    }

    @Test
    public void quarterPhasesFallOnTheirKnownDays() {
        // January 2024: new moon on the 11th, first quarter on the 18th, full moon on the 25th,
        // last quarter on February 2nd.
        assertEquals(Mooninfo.PHASE_NEW_MOON, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 11, 12, 0), 0, 0).phase);
        assertEquals(Mooninfo.PHASE_FIRST_QUARTER, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 18, 12, 0), 0, 0).phase);
        Mooninfo full = Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 25, 18, 0), 0, 0);
        assertEquals(Mooninfo.PHASE_FULL_MOON, full.phase);
        assertEquals(1.0, full.illuminaion, 0.01);
        assertEquals(Mooninfo.SYNMONTH / 2, full.age, 0.5);
        assertEquals(Mooninfo.PHASE_LAST_QUARTER, Mooninfo.getPhaseInfo(utc(2024, Calendar.FEBRUARY, 2, 23, 0), 0, 0).phase);
        // Between the quarters the odd phases: a waxing gibbous moon three days before full.
        assertEquals(3, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 22, 12, 0), 0, 0).phase);
    }

    @Test
    public void quarterWindowGoesToTheDayNearestTheEvent() {
        // The full moon of 2024-01-25 17:54 UTC is nearer the 25th at 23:59 than the 24th or 26th.
        assertEquals(Mooninfo.PHASE_FULL_MOON, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 25, 23, 59), 0, 0).phase);
        assertNotEquals(Mooninfo.PHASE_FULL_MOON, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 26, 23, 59), 0, 0).phase);
        assertNotEquals(Mooninfo.PHASE_FULL_MOON, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 24, 12, 0), 0, 0).phase);
        // The rule weighs the progress through a window, 50 at the event: the first quarter of
        // 2024-01-18 03:53 UTC, and four hours either side of the new moon at 11:57, whose window
        // wraps from the end of the cycle to its start.
        assertEquals(50, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 18, 3, 53), 0, 0).phaseProgress, 5);
        assertEquals(36, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 11, 8, 0), 0, 0).phaseProgress, 5);
        assertEquals(64, Mooninfo.getPhaseInfo(utc(2024, Calendar.JANUARY, 11, 16, 0), 0, 0).phaseProgress, 5);
    }

    @Test
    public void riseAndSetAreWhenTheMoonCrossesTheHorizon() {
        LatLng berlin = new LatLng(52.5, 13.4);
        GregorianCalendar day = utc(2024, Calendar.JANUARY, 22, 12, 0);
        Mooninfo info = Mooninfo.getPhaseInfo(day, berlin.latitude, berlin.longitude);
        // A waxing gibbous moon rises in the afternoon and sets after midnight, on the next day.
        assertTrue(info.tomorrowSet);
        GregorianCalendar rise = utc(2024, Calendar.JANUARY, 22, (int) info.rise[0], (int) info.rise[1]);
        GregorianCalendar set = utc(2024, Calendar.JANUARY, 23, (int) info.set[0], (int) info.set[1]);
        for (GregorianCalendar at : new GregorianCalendar[]{rise, set}) {
            double altitude = new MoonAzimuthAltitude().getMoonAzimuthAltitude(at, berlin)[1];
            assertEquals("altitude at " + at.getTime(), -0.8, altitude, 0.6);
        }
        // Berlin's own clock, in winter and in summer time: each date takes its own offset.
        for (int month : new int[]{Calendar.JANUARY, Calendar.JULY}) {
            GregorianCalendar local = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"));
            local.clear();
            local.set(2024, month, 10, 12, 0);
            double[] localRiseTime = new Mooninfo().riseset(berlin.latitude, berlin.longitude, local)[0];
            GregorianCalendar localRise = (GregorianCalendar) local.clone();
            localRise.set(Calendar.HOUR_OF_DAY, (int) localRiseTime[0]);
            localRise.set(Calendar.MINUTE, (int) localRiseTime[1]);
            assertEquals("altitude at " + localRise.getTime(), -0.8, new MoonAzimuthAltitude().getMoonAzimuthAltitude(localRise, berlin)[1], 0.6);
        }
        // No location: no rise or set.
        assertEquals(-1, Mooninfo.getPhaseInfo(day, 0, 0).rise[0], 0);
    }

    @Test
    public void moonPositionMatchesMeeusExample() {
        // Meeus, Astronomical Algorithms, example 47.a: 1992-04-12 0h, RA 134.688470°,
        // Dec 13.768368°, 368409.7 km, which seen from Berlin is at azimuth 270.0°, altitude 16.5°.
        double[] azAlt = new MoonAzimuthAltitude().getMoonAzimuthAltitude(utc(1992, Calendar.APRIL, 12, 0, 0), new LatLng(52.5, 13.4));
        assertEquals(270.0, azAlt[0], 1);
        assertEquals(16.5, azAlt[1], 1);
    }

    @Test
    public void framesFollowThePhase() {
        assertEquals(0, MoonView.getProgressFrame(0));
        assertEquals(80, MoonView.getProgressFrame(0.5));
        assertEquals(159, MoonView.getProgressFrame(0.9999));
    }
}
