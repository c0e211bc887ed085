/*
 * Runs queued actions on the worker thread of an IntentService: fetching the What's New feed from
 * a URL built from the shared model, reloading the cached feed and surveys from app-private files,
 * and checking surveys through the survey controller. Results go three ways: into the singleton
 * WhatsNewModel, onto the default EventBus as update events, and into two JSON files in the files
 * directory. Items that appear in fresh data but not in the previous cache trigger a notification
 * and set a shared-preferences flag. Each check reads its cache before overwriting it, so the
 * comparison always sees the previous save.
 */
package com.pelmelix.whatsnewfeedlibrary.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyController;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyStatusCallback;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;
import com.pelmelix.whatsnewfeedlibrary.events.CheckWhatsNewCompleteEvent;
import com.pelmelix.whatsnewfeedlibrary.events.SurveysUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.events.WhatsNewNewItemsEvent;
import com.pelmelix.whatsnewfeedlibrary.events.WhatsNewUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewRewardItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewSurveyItem;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewContentBuilderUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class WhatsNewIntentService extends IntentService {

    private static final String TAG = WhatsNewIntentService.class.getSimpleName();

    /**
     * Action strings matched in onHandleIntent, each mapped to one handler method.
     */
    public static final String ACTION_CHECK_WHATS_NEW = "com.pelmelix.whatsnewfeedlibrary.action.CHECK_WHATS_NEW";
    public static final String ACTION_LOAD_WHATS_NEW = "com.pelmelix.whatsnewfeedlibrary.action.LOAD_WHATS_NEW";
    public static final String ACTION_CHECK_FOR_SURVEYS = "com.pelmelix.whatsnewfeedlibrary.action.CHECK_FOR_SURVEYS";
    public static final String ACTION_SAVE_SURVEYS = "com.pelmelix.whatsnewfeedlibrary.action.SAVE_SURVEYS";

    /**
     * Taken from WhatsNewModel.getInstance() in the constructor; supplies the feed URL, language,
     * stage and survey filter flag, and receives every list of items this service builds.
     */
    WhatsNewModel whatsNewModel;
    /**
     * Both names resolve against getFilesDir(), and each save replaces the whole file.
     */
    final String WHATS_NEW_FILENAME = "whats-new.json";
    final String CACHED_SURVEYS_FILENAME = "surveys.json";

    public WhatsNewIntentService() {
        super("WhatsNewIntentService");
        whatsNewModel = WhatsNewModel.getInstance();
    }

    /**
     * Starts this service to check the server for new What's New items. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionCheckWhatsNew(Context context) {
        Intent intent = new Intent(context, WhatsNewIntentService.class);
        intent.setAction(ACTION_CHECK_WHATS_NEW);
        context.startService(intent);
    }

    /**
     * Queues a reload of feed and surveys from the cache files only, with no network access.
     */
    public static void startActionLoadWhatsNew(Context context) {
        Intent intent = new Intent(context, WhatsNewIntentService.class);
        intent.setAction(ACTION_LOAD_WHATS_NEW);
        context.startService(intent);
    }

    /**
     * Queues a survey check through TNSSurveyController; the app-update broadcast also leads here.
     */
    public static void startActionCheckForSurveys(Context context) {
        Intent intent = new Intent(context, WhatsNewIntentService.class);
        intent.setAction(ACTION_CHECK_FOR_SURVEYS);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unrecognised action does nothing; boot completion is accepted but
        // has no work attached.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHECK_WHATS_NEW.equals(action)) {
                handleActionCheckWhatsNew();
            } else if (ACTION_LOAD_WHATS_NEW.equals(action)) {
                handleActionLoadWhatsNew();
            } else if (ACTION_CHECK_FOR_SURVEYS.equals(action)) {
                handleActionCheckForSurveys();
            } else if (ACTION_SAVE_SURVEYS.equals(action)) {
                handleActionSaveSurveys();
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // on boot complete
            } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                // package replaced (ie: app update)
                handleActionCheckForSurveys();
            }
        }
    }

    /**
     * Fetches the What's New feed from the server, caches it and notifies
     * about items that were not in the previous cache.
     */
    private void handleActionCheckWhatsNew() {

        // Read before the request so the file still holds the previous feed; null means no usable
        // cache, which later disables the new-item comparison.
        List<WhatsNewItem> cachedWhatsNewItems = loadCachedWhatsNew();

        String whatsNewServerURL = whatsNewModel.whatsNewURL;
        // Parameters are appended without URL encoding; with base B, language "en" and stage 2 the
        // request goes to "B?language=en&stage=2".
        whatsNewServerURL += "?language=" + whatsNewModel.whatsNewLanguage;
        whatsNewServerURL += "&stage=" + whatsNewModel.stageLevel;

        JSONObject whatsNewJSONData = getJSONFromUrl(whatsNewServerURL, null);

        if (whatsNewJSONData != null) {
            List<WhatsNewItem> newWhatsNewItems = new ArrayList<>();

            try {
                // A missing "success" key throws and is caught, leaving the list empty, so nothing
                // is saved or posted.
                int success = whatsNewJSONData.getInt("success");
                if (success == 1) {
                    newWhatsNewItems = parseWhatsNewItems(whatsNewJSONData.getJSONArray("results"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only a non-empty parsed feed replaces the cache, so a failed request, a non-1
            // success value or an empty results array keeps the old file.
            if (newWhatsNewItems.size() > 0) {
                createAndSaveFile(WHATS_NEW_FILENAME, whatsNewJSONData.toString());
                EventBus.getDefault().post(new WhatsNewUpdateEvent(newWhatsNewItems));
                whatsNewModel.addWhatsNewItems(newWhatsNewItems);

                // On a first run there is no cache, so no item counts as new and no notification
                // is shown.
                if (cachedWhatsNewItems != null) {
                    // The returned items are treated as newly appeared since the last cached feed.
                    List<WhatsNewItem> newItems = WhatsNewItem.getDifference(cachedWhatsNewItems, newWhatsNewItems);

                    if (newItems.size() > 0) {
                        //new items available
                        EventBus.getDefault().post(new WhatsNewNewItemsEvent(newItems));

                        List<String> titles = new ArrayList<>();
                        for (WhatsNewItem newItem : newItems) {
                            titles.add(newItem.title);
                        }

                        // The notification receives the count and the titles in the order returned
                        // by getDifference.
                        WhatsNewContentBuilderUtility.whatsNewNewItemNotification(this, newItems.size(), titles.toArray(new String[0]));

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        // Set to true whenever new items were found; apply() writes
                        // asynchronously.
                        sharedPreferences.edit()
                                .putBoolean(WhatsNewModel.KEY_WHATS_NEW_NEW_ITEMS_AVAILABLE, true).apply();
                    }
                }
            }
        }

        // Posted on every path, including network or parse failure, so listeners can always stop
        // waiting.
        EventBus.getDefault().post(new CheckWhatsNewCompleteEvent());
    }

    /**
     * Posts two separate update events, first cached feed items and then items built from cached
     * surveys, and hands the cached survey list to the controller.
     */
    void handleActionLoadWhatsNew() {
        List<WhatsNewItem> whatsNewItems = loadCachedWhatsNew();

        if (whatsNewItems != null) {
            whatsNewModel.addWhatsNewItems(whatsNewItems);
            EventBus.getDefault().post(new WhatsNewUpdateEvent(whatsNewItems));
        }

        // Null when the cache file is missing or empty, and passed to setSurveys unchanged.
        List<TNSSurveyVO> surveys = loadCachedSurveys();
        TNSSurveyController.getInstance(this).setSurveys(surveys);

        // Besides building items, this can show reward notifications for surveys that qualify.
        List<WhatsNewItem> surveyItems = convertSurveyItems(surveys);
        if (surveyItems != null) {
            whatsNewModel.addWhatsNewItems(surveyItems);
            EventBus.getDefault().post(new WhatsNewUpdateEvent(surveyItems));
        }
    }

    /**
     * Returns null when the file is absent, empty, not valid JSON or lacks "results"; "success" is
     * not checked because only successful responses are ever written.
     */
    List<WhatsNewItem> loadCachedWhatsNew() {
        JSONObject cachedWhatsNewJSONData = null;
        String fileData = readFileData(WHATS_NEW_FILENAME);

        if (fileData.length() > 0) {
            try {
                cachedWhatsNewJSONData = new JSONObject(fileData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (cachedWhatsNewJSONData != null) {
            try {
                return parseWhatsNewItems(cachedWhatsNewJSONData.getJSONArray("results"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Removes entries from the given list in place through its iterator and returns that same
     * list, so any other holder of the list also sees the removals; with the flag off or a null
     * list nothing changes.
     */
    private List<TNSSurveyVO> filterSurveys(List<TNSSurveyVO> surveys) {
        // removes type 2 surveys
        if (whatsNewModel.excludeSurveyType2
                && surveys != null) {
            Iterator<TNSSurveyVO> iterator = surveys.iterator();
            while (iterator.hasNext()) {
                TNSSurveyVO vo = iterator.next();
                if (vo.type == 2) {
                    iterator.remove();
                }
            }
        }
        return surveys;
    }

    private void handleActionSaveSurveys() {
        saveSurveysCache();
    }

    /**
     * The country code is stored on the controller before checkSurvey is called.
     */
    private void handleActionCheckForSurveys() {
        final TNSSurveyController surveyController = TNSSurveyController.getInstance(this);

        String countryCode = TNSSurveyController.getUserCountry(this);
        surveyController.countryCode = countryCode;

        // Of the three callbacks, only the status-complete one changes state here; the others are
        // empty or log.
        surveyController.checkSurvey(new TNSSurveyStatusCallback() {
            @Override
            public void onCheckSurveysComplete(TNSSurveyVO defaultSurvey) {
            }

            @Override
            public void onCheckSurveyStatusComplete(TNSSurveyVO survey) {
                // The callback's single survey argument is not used; the controller's whole list
                // is re-read and filtered.
                List<TNSSurveyVO> surveys = filterSurveys(surveyController.getSurveys());

                List<WhatsNewItem> whatsNewItems = convertSurveyItems(surveys);
                if (whatsNewItems != null) {
                    whatsNewModel.addWhatsNewItems(whatsNewItems);
                    // SurveysUpdateEvent carries the filtered survey list itself, not the
                    // converted items.
                    EventBus.getDefault().post(new SurveysUpdateEvent(surveys));

                    // Must run before saveSurveysCache below, which overwrites this file with the
                    // current list.
                    List<TNSSurveyVO> oldSurveys = loadCachedSurveys();
                    List<WhatsNewItem> thenWhatsNewItems = convertSurveyItems(oldSurveys);

                    List<WhatsNewItem> newItemsAvailable = WhatsNewItem.getDifference(thenWhatsNewItems, whatsNewItems);
                    if (newItemsAvailable.size() > 0) {
                        //new items available
                        EventBus.getDefault().post(new WhatsNewNewItemsEvent(newItemsAvailable));

                        List<String> titles = new ArrayList<>();
                        for (WhatsNewItem newItem : newItemsAvailable) {
                            titles.add(newItem.title);
                        }

                        WhatsNewContentBuilderUtility.whatsNewNewItemNotification(WhatsNewIntentService.this, newItemsAvailable.size(), titles.toArray(new String[0]));

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WhatsNewIntentService.this);
                        sharedPreferences.edit()
                                .putBoolean(WhatsNewModel.KEY_WHATS_NEW_NEW_ITEMS_AVAILABLE, true).apply();
                    }

                    // update survey list data in cache
                    saveSurveysCache();
                }
            }

            @Override
            public void onSurveyQuestionsLoaded(TNSSurveyVO survey) {
                Log.i(TAG, "Survey Questions Loaded - " + survey.survey_id);
            }
        });
    }

    /**
     * Serialises the controller's filtered surveys, with dates formatted as year-month-day, 'T',
     * time and a numeric zone offset, the same pattern loadCachedSurveys tries first.
     */
    void saveSurveysCache() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        List<TNSSurveyVO> surveys = filterSurveys(TNSSurveyController.getInstance(this).getSurveys());
        if (surveys != null
                && surveys.size() > 0) {
            Log.i(TAG, "Save Surveys - " + surveys.get(0).id + ", " + surveys.get(0).taken + ", " + surveys.get(0).toString());
            Log.i(TAG, "Save Surveys - " + surveys.get(0).completedSurvey);
        }
        // Gson writes a null list as the text "null", which loads back as null.
        String data = gson.toJson(surveys);
        Log.i(TAG, "Save Surveys Data - " + data.length());
        createAndSaveFile(CACHED_SURVEYS_FILENAME, data);
    }

    /**
     * Each survey yields one survey item, plus a reward item when it is completed, has a reward
     * and the reward's acceptance time is now or earlier; for example, two surveys with one
     * completed and accepted in the past give three items. A reward notification is shown each
     * time a reward item is built, so repeated conversions repeat it.
     */
    List<WhatsNewItem> convertSurveyItems(List<TNSSurveyVO> surveys) {
        if (surveys == null) return null;

        List<WhatsNewItem> surveyItems = new ArrayList<>();
        if (surveys != null) {
            for (int i = 0; i < surveys.size(); i++) {
                TNSSurveyVO surveyVO = surveys.get(i);
                surveyItems.add(new WhatsNewSurveyItem(surveyVO));

                if (surveyVO.completedSurvey != null
                        && surveyVO.reward != null
                        && surveyVO.reward.acceptanceDate.getTime() <= new Date().getTime()) {
                    WhatsNewRewardItem rewardItem = new WhatsNewRewardItem(surveyVO);
                    surveyItems.add(rewardItem);

                    WhatsNewContentBuilderUtility.showWhatsNewRewardNotification(this, rewardItem);
                }
            }
        }

        return surveyItems;
    }

    /**
     * Parses with the dated Gson first and falls back to a default Gson if that throws; if both
     * throw, the initial empty list is returned, while an empty file gives null.
     */
    List<TNSSurveyVO> loadCachedSurveys() {
        List<TNSSurveyVO> surveys = new ArrayList<>();

        String fileData = readFileData(CACHED_SURVEYS_FILENAME);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        try {
            surveys = gson.fromJson(fileData, new TypeToken<ArrayList<TNSSurveyVO>>(){}.getType());
        } catch (Exception e) {
            Gson gson2 = new Gson();
            try {
                surveys = gson2.fromJson(fileData, new TypeToken<ArrayList<TNSSurveyVO>>(){}.getType());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        if (surveys != null
                && surveys.size() > 0) {
            Log.i(TAG, "Load Surveys - " + surveys.get(0).id + ", " + surveys.get(0).taken + ", " + surveys.get(0).toString());
            Log.i(TAG, "Load Surveys - " + surveys.get(0).completedSurvey);
        }

        return surveys;
    }

    /**
     * An entry whose WhatsNewItem constructor throws is skipped and the rest are kept, so three
     * entries with a bad second one give two items; an element that is not a JSON object makes
     * getJSONObject throw out of the method.
     */
    List<WhatsNewItem> parseWhatsNewItems(JSONArray jsonArray) throws JSONException {
        ArrayList<WhatsNewItem> whatsNewItems = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonData = jsonArray.getJSONObject(i);

            try {
                WhatsNewItem whatsNewItem = new WhatsNewItem(jsonData);
                whatsNewItems.add(whatsNewItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return whatsNewItems;
    }

    /**
     * Creates or truncates the file and writes the whole content; returns false if any IOException
     * occurs.
     */
    boolean createAndSaveFile(String filename, String fileContent) {
        try {
            File file = new File(getApplicationContext().getFilesDir(), filename);

            try (FileWriter writer = new FileWriter(file)) {
                writer.write(fileContent);
                writer.flush();
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns an empty string when the file is missing or an IOException occurs; the buffer is
     * sized from available() and decoded with the platform default charset.
     */
    String readFileData(String filename) {
        String fileData = "";

        try {
            File file = new File(getApplicationContext().getFilesDir(), filename);

            if (file.exists()) {
                try (FileInputStream stream = new FileInputStream(file)) {
                    byte[] buffer = new byte[stream.available()];
                    stream.read(buffer);
                    fileData = new String(buffer);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileData;
    }

    /**
     * Performs a plain request with the connection's defaults and reads the body line by line,
     * adding '\n' after each. Returns null for a malformed URL, a failure to open or read the
     * connection, or a body that is not a JSON object.
     */
    public JSONObject getJSONFromUrl(String strUrl, List nameValuePairs) {
        String strJson = "";

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

        } catch (MalformedURLException e) {
            Log.e("JSON Parser", "Error due to a malformed URL " + e.toString());
            return null;
        } catch (IOException e) {
            Log.e("JSON Parser", "IO error " + e.toString());
            return null;
        }

        try {

            // getInputStream throws IOException on a failed request, which is handled as a read
            // error below.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder(in.available());

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            strJson = sb.toString();

        } catch (IOException e) {
            Log.e("JSON Parser", "IO error " + e.toString());
            return null;
        } finally {
            // Runs after both a successful read and a read failure, releasing the connection
            // before parsing.
            urlConnection.disconnect();
        }

        JSONObject jsonObject = null;
        try {
            // Parse failure is only logged, so the null initial value is returned.
            jsonObject = new JSONObject(strJson);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
        }

        return jsonObject;
    }

}
