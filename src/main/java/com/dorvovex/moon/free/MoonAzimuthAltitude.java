package com.dorvovex.moon.free;

import com.dorvovex.moon.phases.Mooninfo;
import com.google.android.gms.maps.model.LatLng;

import java.util.GregorianCalendar;

/**
 * Where the moon stands in the sky: azimuth (degrees from north, eastward) and altitude (degrees
 * above the horizon, corrected for parallax) for a moment and a place, from Mooninfo's moon
 * position series and sidereal time.
 */
public class MoonAzimuthAltitude {

    private static final double DR = Math.PI / 180;

    public double[] getMoonAzimuthAltitude(GregorianCalendar date, LatLng latLng) {
        Mooninfo mooninfo = new Mooninfo();
        // Days since J2000 (JD 2451545.0), split into 0h UT of the day and the fraction after it.
        double days = date.getTimeInMillis() / 86400000.0 + 2440587.5 - 2451545.0;
        double midnight = Math.floor(days + 0.5) - 0.5;

        double[] sky = mooninfo.moonset_moon(days);
        double hourAngle = mooninfo.lst(latLng.longitude / 360, midnight, days - midnight) - sky[0];
        double dec = sky[1];
        double lat = latLng.latitude * DR;

        double altitude = Math.asin(Math.sin(lat) * Math.sin(dec) + Math.cos(lat) * Math.cos(dec) * Math.cos(hourAngle));
        // sky[2] is the distance in earth radii, so 1 / sky[2] is the sine of the parallax.
        altitude -= Math.asin(Math.cos(altitude) / sky[2]);
        double azimuth = Math.atan2(-Math.cos(dec) * Math.sin(hourAngle),
                Math.sin(dec) * Math.cos(lat) - Math.cos(dec) * Math.sin(lat) * Math.cos(hourAngle)) / DR;
        if (azimuth < 0) azimuth += 360;

        return new double[]{azimuth, altitude / DR};
    }
}
