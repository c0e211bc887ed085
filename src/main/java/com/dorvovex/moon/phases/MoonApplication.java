package com.dorvovex.moon.phases;

import android.app.Application;
import android.text.format.DateFormat;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reporting is configured by this annotation and started in onCreate.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class MoonApplication extends Application {
   /** Rise and set times show on the 24-hour clock; taken from the device's setting at start. */
   public static boolean use24HourClock = false;

   @Override
   public void onCreate() {
      // The following line triggers the initialization of ACRA
      ACRA.init(this);
      super.onCreate();
      use24HourClock = DateFormat.is24HourFormat(this);
   }
}
