package com.dorvovex.moon.phases;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reporting is configured by this annotation and started in onCreate.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class MoonApplication extends Application {
   @Override
   public void onCreate() {
      // The following line triggers the initialization of ACRA
      ACRA.init(this);
      super.onCreate();
   }
}
