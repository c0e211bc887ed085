/*
 * Schedules a daily 18:00 broadcast back to this receiver and, when it arrives, posts reminder
 * notifications for the surveys held by the survey controller. createAlarm and removeAlarm build
 * the same PendingIntent, so setting an alarm first cancels any earlier one. onReceive filters the
 * intent and hands off to fireAlarmTask, which passes each survey to postNotification. That method
 * throttles reminders per survey with counts and times stored in default SharedPreferences. The
 * first instance constructed is kept statically and supplies fallback notification text.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TNSSurveyAlarmController extends BroadcastReceiver {
    /**
     * Set by the first constructor call, even one the system makes to deliver a broadcast; later
     * instances never replace it.
     */
    private static TNSSurveyAlarmController _instance;
    private AlarmManager alarmManager;
    private static String TAG = TNSSurveyAlarmController.class.getSimpleName();

    /**
     * Used as the PendingIntent request code, the intent extra and the notification id, so each
     * reminder replaces the one shown before it.
     */
    private final int dailySurveyAlarmId = 8794631;
    public static final String SURVEY_CHECK_ACTION = "com.pelmelix.surveysystemlibrary.tnssurvey.SURVEY_CHECK_ACTION";
    public static final String ALARM_ID_FLAG = "ALARM_ID_FLAG";
    public static final String ANDROID_CHANNEL_ID = "com.pelmelix.surveysystemlibrary.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "SURVEY ANDROID CHANNEL";
    public String notificationTitle;
    public String notificationMessage;
    /**
     * Recomputed by every postNotification call, so it holds the delay of the last survey checked.
     */
    public long postNotificationDelayTime = 5 * DAY_IN_MILLISECONDS;
    public static final long DAY_IN_MILLISECONDS = (24 * 60 * 60 * 1000);
    /**
     * Kept in a field so the target stays strongly reachable while Picasso, which references
     * targets weakly, loads the image.
     */
    private Target loadBmpTarget;

    public TNSSurveyAlarmController(){
        if(_instance == null){
            _instance = this;
        }
        Log.i(TAG, "this      = " + this.toString());
        Log.i(TAG, "_instance = " + _instance.toString());
    }

    public static TNSSurveyAlarmController getInstance() {
        if (_instance == null) {
            try {
                _instance = new TNSSurveyAlarmController();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return _instance;
    }

    //Always want to take every day at 6pm
    public void createAlarm(Context context){
        // Cancelling first keeps repeated calls from leaving more than one repeating alarm.
        removeAlarm(context);
        //Always want to take every day at 6pm
        Calendar currentCalendar = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH), 18, 0, 0);
        long currentTimeInMillis = currentCalendar.getTimeInMillis();
        long calendarTimeInMillis = calendar.getTimeInMillis();
        long firstAlarmTimeDelay = 0;
        // Example: at 20:00 the target is 18:00 today, so the delay is -2 h plus 24 h, which is 22
        // h, landing at 18:00 tomorrow; at 10:00 the delay is 8 h. A current time of exactly 18:00
        // counts as passed.
        if(calendarTimeInMillis > currentTimeInMillis){
            //Haven't passed 6pm yet. So we add
            firstAlarmTimeDelay = calendarTimeInMillis - currentTimeInMillis;
        } else {
            //Passed 6pm.  We do tomorrow at 6pm
            firstAlarmTimeDelay = (calendarTimeInMillis - currentTimeInMillis) + DAY_IN_MILLISECONDS;
        }

        PendingIntent pendingIntent = getPendingIntent(context);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; a missed trigger is delivered when the device next wakes,
        // and the alarm then repeats daily.
        alarmManager.setRepeating(AlarmManager.RTC, currentTimeInMillis + firstAlarmTimeDelay, DAY_IN_MILLISECONDS, pendingIntent);
    }

    /**
     * Component, action and request code are fixed, so createAlarm and removeAlarm both get a
     * PendingIntent that AlarmManager treats as the same one.
     */
    private PendingIntent getPendingIntent(Context context){
        Intent notificationIntent = new Intent(context, TNSSurveyAlarmController.class);
        notificationIntent.putExtra(ALARM_ID_FLAG, dailySurveyAlarmId);
        notificationIntent.setAction(SURVEY_CHECK_ACTION);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, dailySurveyAlarmId, notificationIntent, 0);
        return pendingIntent;
    }

    public void removeAlarm(Context context){
        PendingIntent pendingIntent = getPendingIntent(context);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void fireAlarm(Context context, Intent intent){
        // Boot broadcasts are ignored; any other action runs the reminder pass.
        if (!intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            fireAlarmTask(context);
        }
    }

    private void fireAlarmTask(Context context) {
        List<TNSSurveyVO> tnsSurveys = TNSSurveyController.getInstance(context).getSurveys();
        if (tnsSurveys != null) {
            for (TNSSurveyVO vo : tnsSurveys) {
                postNotification(context, vo);
            }
        }
    }

    /**
     * Returns the survey's reminder count after the call: incremented when a reminder is posted,
     * otherwise the stored value.
     */
    public int postNotification(Context context, TNSSurveyVO surveyVO) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Keyed by the Parse object id, not survey_id, so each survey row keeps its own count and
        // last reminder time.
        String reminderCountKey = "reminderNotificationCountFor_" + String.valueOf(surveyVO.id);
        String reminderTimeKey = "reminderNotificationDateFor_" + String.valueOf(surveyVO.id);

        int reminderNotificationCount = prefs.getInt(reminderCountKey, 0);
        // A survey never reminded reads 0, the epoch, so its elapsed-time check passes at once.
        Date lastAlertTime = new Date(prefs.getLong(reminderTimeKey, 0));
        int maximumReminders = 3;

        Date currentTime = new Date();

        // The gap grows two days per reminder already sent: count 0 posts at once, count 1 waits 2
        // days, count 2 waits 4 days.
        postNotificationDelayTime = reminderNotificationCount * 2 * DAY_IN_MILLISECONDS;

        // For surveys 31 to 34, from the third reminder on, the gap is a flat two days and the cap
        // rises to five; count 2 therefore waits 2 days instead of 4.
        if ((reminderNotificationCount >= 2) && ((31 == surveyVO.survey_id) || (32 == surveyVO.survey_id) || (33 == surveyVO.survey_id) || (34 == surveyVO.survey_id)))
        {
            postNotificationDelayTime = 2 * DAY_IN_MILLISECONDS;
            maximumReminders = 5;
        }

        if (surveyVO.taken == false && reminderNotificationCount < maximumReminders && currentTime.getTime() - lastAlertTime.getTime() >= postNotificationDelayTime) {
            reminderNotificationCount++;
            Intent surveyActivity = new Intent(context, TNSSurveyActivity.class);
            surveyActivity.putExtra(TNSSurveyActivity.EXTRA_ID, surveyVO.id);
            surveyActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes an existing matching pending intent
            // take this survey's extras; FLAG_ONE_SHOT allows it to be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, surveyActivity,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            String title = surveyVO.notificationTitle;
            // Title order is the notification title, then a non-empty survey title, then the
            // notificationTitle of the kept instance. The message follows the same order.
            if (title == null && surveyVO.survey_title != null && !surveyVO.survey_title.equalsIgnoreCase("")){
                title = surveyVO.survey_title;
            } else if(title == null) {
                title = getInstance().notificationTitle;
            }
            String message = surveyVO.notificationMessage;
            if (message == null && surveyVO.survey_message != null && !surveyVO.survey_message.equalsIgnoreCase("")){
                message = surveyVO.survey_message;
            } else if(message == null) {
                message = getInstance().notificationMessage;
            }

            // Counts above 3 occur only on the fourth and fifth reminders, which only surveys 31
            // to 34 can reach, so those reminders get a prefix chosen by survey id.
            if ((reminderNotificationCount > 3) && ((31 == surveyVO.survey_id) || (32 == surveyVO.survey_id) || (33 == surveyVO.survey_id) || (34 == surveyVO.survey_id)))
            {
                switch(surveyVO.survey_id)
                {
                    case 31:
                        title = "Fixed: " + title;
                        break;
                    case 32:
                        title = "Fest: " + title;
                        break;
                    case 33:
                        title = "Fijo: " + title;
                        break;
                    case 34:
                        title = "Fisso: " + title;
                        break;
                    default:
                        break;
                }
            }

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            //This is for what comes with OREO notifications
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, importance);
                nm.createNotificationChannel(channel);
            }

            Notification surveyNotification = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(message)))
                    .setContentTitle(Html.fromHtml(title))
                    .setContentText(Html.fromHtml(message))
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setLargeIcon(surveyVO.notificationBmp)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                    .build();

            nm.notify(dailySurveyAlarmId, surveyNotification);
            // Count and time are saved only after posting, so a survey that is skipped keeps its
            // previous values.
            prefs.edit()
                    .putInt(reminderCountKey, reminderNotificationCount)
                    .putLong(reminderTimeKey, currentTime.getTime())
                    .apply();
        }
        return reminderNotificationCount;
    }

    /**
     * On success, stores the bitmap on the survey and posts its notification. While a target is
     * still pending it is reused, so its callbacks keep the survey and context captured when it
     * was made.
     */
    public void loadBitmap(final Context context, final TNSSurveyVO surveyVO) {
        if (loadBmpTarget == null) {
            loadBmpTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    surveyVO.notificationBmp = bitmap;
                    postNotification(context, surveyVO);
                    // Clearing the field lets the next call build a target for its own survey.
                    loadBmpTarget = null;
                }

                public void onBitmapFailed(Drawable errorDrawable) {
                    loadBmpTarget = null;
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }
        Picasso.with(context)
                .load(surveyVO.notificationIconUrl)
                .into(loadBmpTarget);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Guarantees fireAlarm a non-empty action before any survey is read.
        if (intent == null || intent.getAction() == null || intent.getAction().equalsIgnoreCase("")) return;
        fireAlarm(context, intent);
    }
}
