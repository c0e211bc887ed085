/*
 * Holds one process-wide instance that carries the feed settings and the current set of items, and
 * that reacts to survey completion. Other classes read its preference key names and fields
 * directly. The constructor refuses a second instance and registers with the default EventBus, so
 * that completed surveys start a save through the utility using appContext. Items are kept in a
 * HashSet, so replacement and lookup depend on WhatsNewItem's equals and hashCode.
 */
package com.pelmelix.whatsnewfeedlibrary.model;

import android.content.Context;
import android.util.Log;

import com.pelmelix.surveysystemlibrary.tnssurvey.events.SurveyCompletedEvent;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewUtility;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WhatsNewModel {

    /**
     * Assigned only by getInstance.
     */
    private static WhatsNewModel _instance;

    public static final String STAGE_LEVEL_LIVE = "live";
    public static final String STAGE_LEVEL_STAGING = "staging";
    public static final String STAGE_LEVEL_DEV = "dev";

    public final static String WHATS_NEW_URL_POTM = "https://feed-host.example/potm/whats-new";
    public final static String WHATS_NEW_URL_BATTERY = "https://feed-host.example/battery/whats-new";

    /**
     * Keys into the default SharedPreferences: the content builder reads the notification opt-in,
     * which defaults to true, and stores the daily check time.
     */
    public static String KEY_WHATS_NEW_NOTIFICATIONS = "whats_new_notifications";
    public static String KEY_WHATS_NEW_NEW_ITEMS_AVAILABLE = "WhatsNewNewItemsAvailable";
    public static String KEY_CHECK_WHATS_NEW_TIME = "CheckWhatsNewTime";

    public Context appContext;

    public String stageLevel = STAGE_LEVEL_LIVE;

    public boolean excludeSurveyType2 = false;

    public String whatsNewURL = "";
    /**
     * A three-letter code such as "eng", taken from the default locale when the instance is built.
     */
    public String whatsNewLanguage = Locale.getDefault().getISO3Language();

    Set<WhatsNewItem> whatsNewItems = new HashSet<>();
    Set<WhatsNewItem> whatsNewNewItems = new HashSet<>();

    public int actionBarColorId = 0;

    /**
     * Throws if an instance already exists; registering here is what lets onSurveyCompleteEvent
     * receive events.
     */
    public WhatsNewModel() throws Exception {

        if (_instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }

        EventBus.getDefault().register(this);
    }

    /**
     * If construction throws, the exception is dropped and the field stays null, so null can be
     * returned.
     */
    public static WhatsNewModel getInstance() {

        if (_instance == null) {
            try {
                _instance = new WhatsNewModel();
            } catch(Exception e) {

            }
        }

        return _instance;
    }

    public void addWhatsNewItems(List<WhatsNewItem> items) {

        // HashSet.addAll keeps an element already present, so equal items are removed first; that
        // lets an updated copy with the same id replace the stored one.
        for (WhatsNewItem it : items) {

            boolean removed = whatsNewItems.remove(it);
            Log.i("WhatsNewModel", "Remove - " + removed + ", " + it.id);
        }

        whatsNewItems.addAll(items);
    }

    /**
     * Returns the live set, not a copy, so changes by the caller change the model.
     */
    public Set<WhatsNewItem> getWhatsNewItems() {

        return whatsNewItems;
    }

    public void clearWhatsNewItems() {
        whatsNewItems.clear();
    }

    /**
     * POSTING runs this on the thread that posted the event; appContext is read at that moment, so
     * it must be assigned before a survey completes.
     */
    @Subscribe (threadMode = ThreadMode.POSTING)
    public void onSurveyCompleteEvent(SurveyCompletedEvent surveyEvent) {

        WhatsNewUtility.startActionSaveSurveys(appContext);
    }
}
