/*
 * Turns one day's moon data into two pieces of styled text, a detail block and a date line, and
 * shows them in the activity's two TextSwitchers, sliding them in the given direction. The detail
 * block holds the enlarged, coloured phase name, the illuminated share, the distance in kilometres
 * or miles, the age and, when known, rise and set times. Each change also rebuilds a plain share
 * sentence and date and asks the activity to refresh its share intent. The last date and data are
 * kept so setMeasurement can redraw them with the other unit.
 */
package com.dorvovex.moon.phases;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextSwitcher;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class InfoSwitcher {
   Mooninfo lastInfo;
   private GregorianCalendar lastDate;
   private String lastDetail;
   private MoonPhases activity;
   private NumberFormat numberFormat;
   private NumberFormat distanceFormat;
   private DateFormat dateFormat;
   private DateFormat dateFormatMedium;
   private TextSwitcher dateSwitcher;
   private TextSwitcher detailSwitcher;
   public String shareIntentText = null;
   public String shareIntentDate = "";
   private boolean isDateSet = false;

   private boolean measurementInternational = true;

   public InfoSwitcher(MoonPhases activity) {
      this.activity = activity;
      this.dateSwitcher = (TextSwitcher) activity.findViewById(R.id.date_switcher);
      this.detailSwitcher = (TextSwitcher) activity.findViewById(R.id.detail_switcher);
      this.dateFormat = android.text.format.DateFormat.getLongDateFormat(activity);
      this.dateFormatMedium = android.text.format.DateFormat.getMediumDateFormat(activity);
      this.distanceFormat = NumberFormat.getInstance();
      this.distanceFormat.setMaximumFractionDigits(2);
      this.distanceFormat.setMinimumFractionDigits(2);
      this.numberFormat = NumberFormat.getInstance();
      this.numberFormat.setMaximumFractionDigits(0);
   }

   public void setInfo(GregorianCalendar date, Mooninfo info, boolean forward, boolean silent) {
      lastInfo = info;
      lastDate = date;

      GregorianCalendar nextDate = (GregorianCalendar) date.clone();
      nextDate.add(GregorianCalendar.DATE, 1);


      int len;
      SpannableStringBuilder detailBuilder = new SpannableStringBuilder();
      // Phase numbers start at 1, so phase 1 reads the first entry of MoonPhases.phases.
      String phase = activity.getResources().getString(MoonPhases.phases[info.phase-1]);

      detailBuilder.append(phase);
      len = detailBuilder.length();
      // Both spans cover just the phase name, from its start to the current end of the builder.
      detailBuilder.setSpan(new RelativeSizeSpan(1.5f),len-phase.length(), len , 0);
      detailBuilder.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.accent_general)),
                            len-phase.length(), len, 0);
      detailBuilder.append("\n");

      // The illuminated fraction as a whole percent: 0.734 gives 73.
      int illumination = (int)Math.round(info.illuminaion * 100);
      detailBuilder.append(illumination + "% illuminated\n");

      String distanceInformation;
      if (measurementInternational) {
         distanceInformation = distanceFormat.format(info.distance) + " km away\n";
      }
      else {
         // Kilometres to miles: 384400 km becomes 238855.0124, shown with two decimals as
         // 238855.01 with the locale's separators.
         double mileDistance = info.distance * 0.621371;
         distanceInformation = distanceFormat.format(mileDistance) + " miles away\n";
      }
      detailBuilder.append(distanceInformation);

      // A new moon always reads 0 days; otherwise the age is rounded, so 14.6 gives 15.
      int age = info.phase == Mooninfo.PHASE_NEW_MOON ? 0 : (int)Math.round(info.age);
      detailBuilder.append(age + " days old");

      // The rise/set line appears unless both rise and set hours are -1. A time that was not
      // found keeps the dash placeholder.
      if (info.rise[0] != -1  || info.set[0] != -1) {
         String rise = "—:—";
         String set = "—:—";
         if (Mooninfo.isTimeFound(info.rise)) {
            // The first two entries are hour and minute, zero-padded: 6 and 5 give 06:05.
            rise = String.format("%02d:%02d", (int)info.rise[0], (int)info.rise[1]);
         }
         if (Mooninfo.isTimeFound(info.set)) {
            set = String.format("%02d:%02d", (int)info.set[0], (int)info.set[1]);
            // A set falling on the next day gets that day's month and date appended.
            if (info.tomorrowSet) {
               set += android.text.format.DateFormat.format(" (MMM d)", nextDate);
            }
         }

         detailBuilder.append("\nRise " + rise + " Set " + set);
      }

      SpannableStringBuilder dateBuilder = new SpannableStringBuilder();
      Date temp = date.getTime();
      String dateStr = dateFormat.format(temp);

      float fontScale = 1.5f;
      // When the activity shows the current moment, the date line carries the time too and uses a
      // smaller font scale.
      if (activity.isNow) {
         fontScale = 1.3f;
         dateStr += " - " + android.text.format.DateFormat.format("kk:mm:ss", temp);
      }

      dateBuilder.append(dateStr);
      dateBuilder.setSpan(new RelativeSizeSpan(fontScale), 0, dateStr.length(), 0);

      // Only the detail text is compared, so a new date whose detail text matches the last one
      // leaves both switchers and the share text unchanged.
      if (lastDetail == null || !lastDetail.equals(detailBuilder.toString())) {
         // The first call and silent calls replace the text without animation.
         if (isDateSet && !silent) {
            setAnimation(forward);

            detailSwitcher.setText(detailBuilder);
            dateSwitcher.setText(dateBuilder);
         }
         else {
            this.detailSwitcher.setCurrentText(detailBuilder);
            this.dateSwitcher.setCurrentText(dateBuilder);
         }
         isDateSet = true;
         lastDetail = detailBuilder.toString();

         shareIntentDate = "" + android.text.format.DateFormat.format("yyyy-MM-dd", temp);
         // The share text always gives the distance in whole kilometres, whatever unit is shown.
         shareIntentText = String.format("%s Moon is in %s phase, %d days old, %d%% illuminated, at a distance of %s km",
                                         dateFormatMedium.format(temp),
                                         phase,
                                         age,
                                         illumination,
                                         numberFormat.format(Math.round(info.distance)));
         activity.updateShareIntent();
      }
   }

   private void setAnimation(boolean forward) {
      int inAnimation = com.dorvovex.moon.phases.R.anim.slide_in_right;
      int outAnimation = com.dorvovex.moon.phases.R.anim.slide_out_left;
      // Forward slides the new text in from the right and the old out to the left; backward
      // mirrors both.
      if (!forward) {
         inAnimation = com.dorvovex.moon.phases.R.anim.slide_in_left;
         outAnimation = com.dorvovex.moon.phases.R.anim.slide_out_right;
      }

      dateSwitcher.setInAnimation(activity, inAnimation);
      detailSwitcher.setInAnimation(activity, inAnimation);
      dateSwitcher.setOutAnimation(activity, outAnimation);
      detailSwitcher.setOutAnimation(activity, outAnimation);
   }

   public void setMeasurement(boolean measurementInternational) {
      if (this.measurementInternational != measurementInternational) {
         this.measurementInternational = measurementInternational;
         // Requires an earlier setInfo call, since lastDate is cloned; the redraw is silent, with
         // no slide.
         setInfo(lastDate, lastInfo, false, true);
      }
   }
}
