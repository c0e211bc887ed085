/*
 * Posts the feed's notifications (first-time, new items and reward), schedules a daily broadcast
 * that checks for new items, and shows the welcome and survey-reminder dialogs. Every notification
 * path goes through buildNotification, which uses its id both as the notify id and to choose the
 * extra that tells WhatsNewActivity why it was opened. State is shared through the static
 * small-icon id and through two preference stores. The default store holds the notification
 * opt-in, the reward throttle stamps and the check time. A private named store holds the show-once
 * dialog flags, which clearSurveyReminders resets.
 */
package com.pelmelix.whatsnewfeedlibrary.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;

import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyController;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;
import com.pelmelix.whatsnewfeedlibrary.R;
import com.pelmelix.whatsnewfeedlibrary.activity.WhatsNewActivity;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewRewardItem;
import com.pelmelix.whatsnewfeedlibrary.receiver.WhatsNewReceiver;
import com.pelmelix.whatsnewfeedlibrary.service.WhatsNewIntentService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WhatsNewContentBuilderUtility {
    private static final String TAG = WhatsNewContentBuilderUtility.class.getSimpleName();

    /**
     * Private store that holds only the show-once dialog flags, so clearSurveyReminders can scan
     * it by key prefix.
     */
    private static final String PREFS_NAME = "com.pelmelix.whatsnew";
    private static final String PREF_SHOWN_FIRST_TIME_SCREEN = "shown_first_time_screen";
    /**
     * Joined with a survey id, for example "survey_reminder:" plus the id, giving one flag per
     * survey.
     */
    private static final String PREF_SURVEY_REMINDER = "survey_reminder:";

    public static final String ANDROID_CHANNEL_ID = "com.pelmelix.whatsnewfeedlibrary.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "WHATS NEW ANDROID CHANNEL";

    /**
     * A fixed request code makes each call to setCheckWhatsNewJob produce a matching
     * PendingIntent, so the alarm is replaced instead of added.
     */
    private static final int WHATS_NEW_JOB_REQUEST_CODE = 1000;

    /**
     * Each kind of notification has its own id, so posting a kind again replaces its earlier
     * notification instead of stacking.
     */
    private static final int ID_WHATS_NEW_FIRST_TIME = 200001;
    private static final int ID_WHATS_NEW_NEW_ITEM = 200002;
    private static final int ID_WHATS_NEW_REWARD_ITEM = 200003;

    /**
     * Small-icon resource; stays null until it is set or until the first notification looks up
     * "ic_launcher", which getIdentifier resolves to 0 when no such drawable exists.
     */
    public static Integer notificationDrawable = null;

    /**
     * Calling this before any notification skips the launcher-icon lookup.
     */
    public static void setNotificationDrawable(int drawableId) {
        notificationDrawable = drawableId;
    }

    /**
     * Below API 24 the plain title and message strings are used, and from API 24 up the _N
     * variants; both use the big-text style.
     */
    public static void whatsNewFirstTimeNotification(Context mContext) {

        //Retrieve R.drawable.ic_launcher for notification icon
        if (notificationDrawable == null)
            notificationDrawable = mContext.getResources().getIdentifier("ic_launcher", "drawable", mContext.getPackageName());

        //R.drawable.megaphone for notification large icon
        //The title/description within the notification will be different depending on the API level
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {

            String title = mContext.getResources().getString(R.string.whats_new_notification_title);
            String description = mContext.getResources().getString(R.string.whats_new_notification_message);
            buildNotification(mContext, ID_WHATS_NEW_FIRST_TIME, title, description, notificationDrawable, R.drawable.megaphone, new NotificationCompat.BigTextStyle());

        } else {
            String title = mContext.getResources().getString(R.string.whats_new_notification_title_N);
            String description = mContext.getResources().getString(R.string.whats_new_notification_message_N);
            buildNotification(mContext, ID_WHATS_NEW_FIRST_TIME, title, description, notificationDrawable, R.drawable.megaphone, new NotificationCompat.BigTextStyle());
        }
    }

    /**
     * Posts a reward only if it has not been clicked, and only if it has never been notified or if
     * at least 2 days (172,800,000 ms) have passed since the last post while the reward is at most
     * 6 days (518,400,000 ms) old. For example, last posted 3 days ago with the item 5 days old:
     * shown; the same item at 7 days old: not shown. Both constants fit in int. The item's date
     * must be non-null.
     */
    public static void showWhatsNewRewardNotification(Context mContext, WhatsNewRewardItem rewardItem) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Per-item keys in the default store; in this code the clicked flag is only read.
        String keyLastNotification = "rewardItemLastNotificationDate_"+rewardItem.id;
        String keyRewardItemClicked = "rewardItemClicked_"+rewardItem.id;

        long lastNotification = prefs.getLong(keyLastNotification, 0);
        boolean clickedItem = prefs.getBoolean(keyRewardItemClicked, false);

        long dt = new Date().getTime();

        long diff = dt - lastNotification;

       long itemAge = dt - rewardItem.date.getTime();

        Log.i(TAG, "showWhatsNewRewardNotification - " + lastNotification + ", " + diff + ", " + itemAge);

        if (!clickedItem && (lastNotification == 0 || (diff >= 1000*60*60*24*2 && itemAge <= 1000*60*60*24 * 6))) {

            //Retrieve R.drawable.ic_launcher for notification icon
            if (notificationDrawable == null)
                notificationDrawable = mContext.getResources().getIdentifier("ic_launcher", "drawable", mContext.getPackageName());

            String title = rewardItem.title;
            String description = rewardItem.description;

            //R.drawable.megaphone for notification large icon
            //The notification style will be different depending on the API level
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N)
                buildNotification(mContext, ID_WHATS_NEW_REWARD_ITEM, title, description, notificationDrawable, R.drawable.megaphone, new NotificationCompat.InboxStyle().addLine(description));
            else
                buildNotification(mContext, ID_WHATS_NEW_REWARD_ITEM, title, description, notificationDrawable, R.drawable.megaphone, new NotificationCompat.BigTextStyle());

            // The stamp is written only when a notification was posted, so a skipped check does
            // not restart the 2-day wait.
            prefs.edit().putLong(keyLastNotification, new Date().getTime()).apply();
        }
    }


    /**
     * count picks the plural form of the title, and whatsNewList supplies the body lines; nothing
     * is posted when the user has turned the opt-in off.
     */
    public static void whatsNewNewItemNotification(Context mContext, int count, String[] whatsNewList) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Retrieve R.drawable.ic_launcher for notification icon
        if (notificationDrawable == null)
            notificationDrawable = mContext.getResources().getIdentifier("ic_launcher", "drawable", mContext.getPackageName());

        //Only send the notification if the user wants to receive it
        if (prefs.getBoolean(WhatsNewModel.KEY_WHATS_NEW_NOTIFICATIONS, true)) {

            String title = String.format(mContext.getResources().getQuantityString(R.plurals.whats_new_notification_new_items_title, count, count));

            //R.drawable.megaphone for notification large icon
            //The title/description within the notification will be different depending on the API level
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                // Arrays.toString gives "[A, B]" and the substring strips the brackets to give "A,
                // B"; an empty array gives "[]", which becomes "".
                String description = Arrays.toString(whatsNewList);
                description = description.substring(1, description.length() - 1);
                buildNotification(mContext, ID_WHATS_NEW_NEW_ITEM, title, description, notificationDrawable, R.drawable.megaphone, new NotificationCompat.InboxStyle().addLine(description));

            } else {
                String description = mContext.getResources().getString(R.string.whats_new_notification_new_items_message);

                StringBuilder sb = new StringBuilder();
                sb.append(description);

                // The header is separated by a newline only when there are entries, and the
                // entries are joined with newlines: ["A","B"] gives "message\nA\nB".
                if (whatsNewList.length > 0)
                    sb.append("\n");

                for (int i = 0; i < whatsNewList.length; i++) {

                    if (i != 0)
                        sb.append("\n");

                    sb.append(whatsNewList[i]);
                }

                description = sb.toString();
                buildNotification(mContext, ID_WHATS_NEW_NEW_ITEM, title, description, notificationDrawable, R.drawable.megaphone, new NotificationCompat.BigTextStyle());
            }
        }
    }

    /**
     * The reason is also the notify id, and only the first-time and new-items reasons add an
     * extra; reward notifications open the activity with no flag. Request code 0 with
     * FLAG_UPDATE_CURRENT gives every kind the same PendingIntent, so the extras of the latest
     * post replace those on older notifications that are still showing.
     */
    private static void buildNotification(Context mContext, int reason, String title, String description, int smallIcon, int largeIcon, NotificationCompat.Style style) {

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(mContext, WhatsNewActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        if (reason == ID_WHATS_NEW_FIRST_TIME)
            intent.putExtra(WhatsNewActivity.BUNDLE_FLAG_FROM_NOTIF_FIRST_TIME, true);
        else if (reason == ID_WHATS_NEW_NEW_ITEM) {
            intent.putExtra(WhatsNewActivity.BUNDLE_FLAG_FROM_NOTIFI_NEW_ITEMS, true);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Channels are required from API 26, and calling this again with the same id does not
        // create a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = mContext.getString(R.string.channel_name_whats_new);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel;

            mChannel = new NotificationChannel(ANDROID_CHANNEL_ID, name, importance);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The large icon must be a BitmapDrawable, or the cast throws ClassCastException.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, ANDROID_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(description)
                .setSmallIcon(smallIcon)
                .setLargeIcon(((BitmapDrawable) mContext.getResources().getDrawable(largeIcon)).getBitmap())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setTicker(title)
                .setDefaults(Notification.DEFAULT_ALL);

        // Below API 17 the defaults drop vibration and keep only sound and lights.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }

        // The style is applied only above LOLLIPOP, that is from API 22 up; on older versions the
        // style argument is ignored.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP)
            notificationBuilder.setStyle(style);

        Notification notification = notificationBuilder.build();

        notificationManager.notify(reason, notification);
    }

    /**
     * On the first run, picks an hour today from 0 to 5 while keeping the current minutes and
     * seconds, then stores it so that later runs reuse the same anchor. Math.round(random*5) gives
     * 0 and 5 half the chance of the other hours. For example, at 14:37 a random value of 0.62
     * rounds 3.1 to 3, giving 03:37 today, which has already passed, so the inexact RTC alarm
     * fires soon and then about daily. RTC does not wake a sleeping device.
     */
    public static void setCheckWhatsNewJob(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long t = prefs.getLong(WhatsNewModel.KEY_CHECK_WHATS_NEW_TIME, 0);

        if (t == 0) {

            Calendar c = Calendar.getInstance();

            c.set(Calendar.HOUR_OF_DAY, (int)Math.round(Math.random() * 5.0));

            t = c.getTimeInMillis();

            prefs.edit().putLong(WhatsNewModel.KEY_CHECK_WHATS_NEW_TIME, t).apply();
        }

        Intent intent = new Intent(context, WhatsNewReceiver.class);
        // The action lets the receiver tell this broadcast apart; together with the fixed request
        // code it also makes rescheduling match the existing alarm.
        intent.setAction(WhatsNewIntentService.ACTION_CHECK_WHATS_NEW);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, WHATS_NEW_JOB_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.setInexactRepeating(AlarmManager.RTC, t, AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Picks the button from the first survey: not taken gives a start-survey button, no surveys
     * gives OK, and a first survey that is null or already taken gives no button, leaving only the
     * layout's close button. The layout must contain closeButton, because its listener is set
     * without a null check.
     */
    public static void createWhatsNewFirstTimePopUp(final Context mContext) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemeDialog));

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.whats_new_welcome_screen, null);

        View closeButton = layout.findViewById(R.id.closeButton);

        alertBuilder.setView(layout);

        final TNSSurveyController controller = TNSSurveyController.getInstance(mContext);

        TNSSurveyVO survey;

        if (controller.getSurveys() != null && controller.getSurveys().size() > 0) {

            survey = controller.getSurveys().get(0);

            if (survey != null && !survey.taken) {
                alertBuilder.setPositiveButton(R.string.start_survey, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        controller.showSurvey(mContext, survey);
                    }
                });
            }
        } else {
            alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        // The dialog is created before the close listener is attached, because the listener needs
        // the final dialog reference to dismiss it.
        final AlertDialog dialog = alertBuilder.create();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void showWhatsNewFirstTimePopUp(Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The flag is set right after showing, so the welcome dialog appears once until
        // clearSurveyReminders removes the flag.
        if (!prefs.getBoolean(PREF_SHOWN_FIRST_TIME_SCREEN, false)) {

            createWhatsNewFirstTimePopUp(mContext);
            prefs.edit().putBoolean(PREF_SHOWN_FIRST_TIME_SCREEN, true).apply();
        }
    }

    /**
     * "Not now" takes the positive slot and starting the survey takes the negative slot; the start
     * button appears only for an untaken first survey.
     */
    public static void createWhatsNewSurveyReminder(final Context mContext) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.ThemeDialog));

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.survey_reminder_screen, null);

        alertBuilder.setView(layout);
        alertBuilder.setPositiveButton(R.string.not_now, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final TNSSurveyController controller = TNSSurveyController.getInstance(mContext);

        TNSSurveyVO survey;

        if (controller.getSurveys() != null && controller.getSurveys().size() > 0) {

            survey = controller.getSurveys().get(0);

            if (survey != null && !survey.taken) {
                alertBuilder.setNegativeButton(R.string.start_survey, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        controller.showSurvey(mContext, survey);
                    }
                });
            }
        }

        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Considers only the first survey and reads its taken field directly, so that entry must be
     * non-null; it reminds at most once for each survey_id.
     */
    public static void showWhatsNewSurveyReminder(Context mContext) {

        List<TNSSurveyVO> surveys = TNSSurveyController.getInstance(mContext).getSurveys();
        TNSSurveyVO survey;

        if (surveys != null && surveys.size() > 0) {

            survey = surveys.get(0);

            if (!survey.taken) {

                SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                if (!prefs.getBoolean(PREF_SURVEY_REMINDER + survey.survey_id, false)) {

                    createWhatsNewSurveyReminder(mContext);
                    prefs.edit().putBoolean(PREF_SURVEY_REMINDER + survey.survey_id, true).apply();
                }
            }
        }
    }

    /**
     * Removes every reminder flag and the first-time flag from the private store, so that both
     * dialogs can appear again; other keys are kept. The removals are gathered in one editor and
     * applied after the scan.
     */
    public static void clearSurveyReminders(Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Map<String, ?> prefMap = prefs.getAll();

        SharedPreferences.Editor prefsEditor = prefs.edit();

        for(Map.Entry<String, ?> prefEntry : prefMap.entrySet()){

            if (prefEntry.getKey().startsWith(PREF_SURVEY_REMINDER) || prefEntry.getKey().startsWith(PREF_SHOWN_FIRST_TIME_SCREEN))
                prefsEditor.remove(prefEntry.getKey());
        }

        prefsEditor.apply();
    }

}
