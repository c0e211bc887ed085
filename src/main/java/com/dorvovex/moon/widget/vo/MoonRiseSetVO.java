/*
 * Carries one moon rise/set result from the worker to its subscribers: position, formatted rise
 * and set times, date text, azimuth, altitude and phase name.
 */
package com.dorvovex.moon.widget.vo;

import com.google.android.gms.maps.model.LatLng;

public class MoonRiseSetVO {

    public String moonPhase = null;
    public String riseTimeStr = null, setTimeStr = null;
    public String dateStr = null;
    public LatLng latLng = null;
    public double azimuth = 0;
    public double altitude = 0;

    public MoonRiseSetVO(){

    }

    /**
     * The boxed azimuth and altitude are unboxed into primitive fields, so passing null for either
     * throws a NullPointerException.
     */
    public MoonRiseSetVO(String dateStr, LatLng latLng, String riseTimeStr, String setTimeStr, Double azimuth, Double altitude, String moonPhase){
        this.moonPhase = moonPhase;
        this.dateStr = dateStr;
        this.riseTimeStr = riseTimeStr;
        this.latLng = latLng;
        this.setTimeStr = setTimeStr;
        this.azimuth = azimuth;
        this.altitude = altitude;
    }
}
