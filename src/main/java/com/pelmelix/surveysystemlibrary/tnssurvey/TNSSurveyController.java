/*
 * Keeps one shared controller that finds active surveys on a Parse backend, loads their questions
 * and restores each user's saved progress, then records answers and completion. checkSurvey
 * queries surveys by stage, country, package and language, starts getSurveyQuestions for each
 * match, and each question load then runs checkSurveyStatus to mark taken surveys and restore
 * selections. The chosen survey lives in tns_survey, set by selectSurvey or showSurvey, and must
 * be set before updateSurvey, surveyComplete or buildAnswerSet run, since they dereference it
 * without a check. Progress and completion writes go through getSurveyCompleteObject, which caches
 * one completion record per uuid and survey id. Text size, display counters and sync time are kept
 * in the default SharedPreferences.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.pelmelix.surveysystemlibrary.R;
import com.pelmelix.surveysystemlibrary.tnssurvey.events.SurveysUpdatedEvent;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class TNSSurveyController {

    /**
     * Assigned by the constructor itself, so both direct construction and getInstance register the
     * object, and any later construction throws.
     */
    private static TNSSurveyController _instance;

    /**
     * Base text size in whatever units the caller uses; it is scaled by textSizeMultiplier in
     * getSurveyTextSize.
     */
    private final int surveyTextSize = 30;
    /**
     * -1 marks "not yet read from preferences"; getSurveyTextMultiplier replaces it on first use.
     */
    private float textSizeMultiplier = -1;

    /**
     * Preset multipliers for the base size of 30: small gives (int)(0.8*30)=24, large gives 36 and
     * extra large gives 42.
     */
    public static final float TEXT_SIZE_SMALL = 0.8f;
    public static final float TEXT_SIZE_MEDIUM = 1f;
    public static final float TEXT_SIZE_LARGE = 1.2f;
    public static final float TEXT_SIZE_XLARGE = 1.4f;

    /**
     * Parse class holding one completion record per user and survey; the keys below are its
     * columns, and survey_id is stored as a string.
     */
    static final String TAG_TNS_SURVEY_COMPLETE = "TNSSurveyComplete";

    static final String TAG_TNS_SURVEY_COMPLETE_SURVEY_ID = "survey_id";
    static final String TAG_TNS_SURVEY_COMPLETE_UUID = "uuid";
    static final String TAG_TNS_SURVEY_COMPLETE_ANSWER_SET = "answer_set";
    static final String TAG_TNS_SURVEY_COMPLETE_LAST_QUESTION = "last_question";
    static final String TAG_TNS_SURVEY_COMPLETE_COMPLETE = "complete";
    static final String TAG_TNS_SURVEY_COMPLETE_LONGITUDE = "longitude";
    static final String TAG_TNS_SURVEY_COMPLETE_LATITUDE = "latitude";

    private static final String TAG = "TNSSurveyController";
    private static final String TAG_INSTALLATION_UUID = "UUID";

    /**
     * Replaced with a new list on each successful checkSurvey and cleared in place when a query
     * fails or finds nothing.
     */
    List<TNSSurveyVO> surveys;
    public TNSSurveyVO tns_survey = null;
    /**
     * Last completion record fetched or created; getSurveyCompleteObject reuses it only when both
     * its uuid and survey id match the request.
     */
    private ParseObject tnsSurveyCompleteObject = null;

    /**
     * Parse class and column names read by getSurveyQuestions to build each TNSQuestionVO.
     */
    private static final String TAG_TNS_SURVEY_QUESTIONS = "TNSSurveyQuestions";
    private static final String TAG_TNS_SURVEY_QUESTIONS_NUMBER_OF_ANSWERS = "number_of_answers";
    private static final String TAG_TNS_SURVEY_QUESTIONS_QUESTION_NUMBER = "question_number";
    private static final String TAG_TNS_SURVEY_QUESTIONS_QUESTION = "question";
    private static final String TAG_TNS_SURVEY_QUESTIONS_QUESTION_TYPE = "question_type";
    private static final String TAG_TNS_SURVEY_QUESTIONS_RANDOMIZE = "randomize";
    private static final String TAG_TNS_SURVEY_QUESTIONS_ANSWER_CONDITION = "answer_conditions";
    private static final String TAG_TNS_SURVEY_QUESTIONS_RESET_ANSWER_POSITIONS = "reset_answer_positions";
    private static final String TAG_TNS_SURVEY_QUESTIONS_FIXED_ANSWER_POSITIONS = "fixed_answer_positions";
    private static final String TAG_TNS_SURVEY_QUESTIONS_CONDITION = "condition";
    private static final String TAG_TNS_SURVEY_QUESTIONS_SURVEY_ID = "survey_id";

    protected boolean showQuestionNumberText = true;
    private TypedArray progressImageSet = null;

    private Context mContext;

    /**
     * Set true when checkSurvey or checkForRewards starts a query and false in that query's
     * callback; initializeTNSSurveys does nothing while it is true.
     */
    public boolean refreshing = false;

    private String uuid;

    //This can be set by the implementing app giving a specific title to show at the top of a survey.
    protected String surveyTitle = null;

    private ArrayList<TNSSurveyStatusCallback> listeners = new ArrayList<TNSSurveyStatusCallback>();

    /**
     * Chooses which "stage" values checkSurvey accepts: "live" only live, "staging" live or
     * staging, "dev" all three; any other value adds no stage filter.
     */
    public String stageLevel = "live";
    /**
     * A null country code limits checkSurvey to surveys whose country field contains "global"; a
     * null language code falls back to the device's ISO3 language; a null package name adds no
     * package filter.
     */
    public String countryCode = null;
    public String languageCode =  null;
    public String packageName = null;

    /**
     * When set, its latitude and longitude are written to the completion record on submit.
     */
    private Location userLocation = null;

    public int actionBarColorId = 0;

    /**
     * Throws if an instance already exists; the context given here is the one used for
     * preferences, resources and the alarm for the object's lifetime.
     */
    public TNSSurveyController(Context context) throws Exception {
        if (_instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }
        _instance = this;

        mContext = context;
    }

    /**
     * Creates the instance on first call only; later calls return it unchanged and ignore the
     * context they pass.
     */
    public static TNSSurveyController getInstance(Context context) {
        if (_instance == null) {
            try {
                _instance = new TNSSurveyController(context);
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return _instance;
    }

    public void clear(){
        tns_survey = null;
    }

    public void addListener(TNSSurveyStatusCallback cb) { listeners.add(cb); }
    public void removeListener(TNSSurveyStatusCallback cb) { listeners.remove(cb); }

    /**
     * Truncates the scaled size to an int, e.g. multiplier 1.2 gives (int)36.0 = 36.
     */
    public int getSurveyTextSize(Context context) {
        return (int)(getSurveyTextMultiplier(context) * surveyTextSize);
    }

    /**
     * Reads the stored multiplier once and caches it; until a value is saved the default is
     * TEXT_SIZE_MEDIUM.
     */
    public float getSurveyTextMultiplier(Context context) {
        if (textSizeMultiplier == -1) {
            textSizeMultiplier = PreferenceManager.getDefaultSharedPreferences(context).getFloat("tns_survey_text_size_multiplier", TEXT_SIZE_MEDIUM);
        }

        return textSizeMultiplier;
    }

    /**
     * Updates the cache first so callers see the new size at once, then writes it synchronously
     * with commit.
     */
    public void setSurveyTextMultiplier(Context context, float textSizeMultiplier) {
        this.textSizeMultiplier = textSizeMultiplier;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putFloat("tns_survey_text_size_multiplier", textSizeMultiplier);
        editor.commit();
    }

    /**
     * Writes through _instance, which is this same object when the controller is obtained via
     * getInstance; checkSurveyStatus matches completion records against this value.
     */
    public void setUuid(String _uuid) {
        _instance.uuid = _uuid;
    }

    /**
     * Checks run from cheapest to broadest and the first failure decides the text; the last check
     * can also mark the survey inactive as a side effect.
     */
    public String surveyStatus(){
        if (tns_survey == null){
            return "No survey available";
        }
        if (tns_survey.questions == null || tns_survey.questions.size() == 0) {
            return "Survey available but questions invalid";
        }
        if (!canShowTNSSurveyOrNotification()) {
            return "Survey available but will not show";
        }
        return "Survey available with ID: " + tns_survey.survey_id;
    }

    public List<TNSSurveyVO> getSurveys() {
        return surveys;
    }

    /**
     * Posts SurveysUpdatedEvent on the default EventBus so subscribers can refresh; checkSurvey
     * assigns the field directly and so posts no event.
     */
    public void setSurveys(List<TNSSurveyVO> surveys) {
        Log.i(TAG, "setSurveys - " + (surveys != null && surveys.size() > 0 ? surveys.get(0).toString() : "none"));
        this.surveys = surveys;

        EventBus.getDefault().post(new SurveysUpdatedEvent());
    }

    /**
     * A survey is shown only while it is active, has questions and is not taken. Once
     * incrementTNSSurveyCounter has run twice for a survey, e.g. "survey_display_counter_7"
     * reaching 2, this sets active to false in memory and keeps returning false.
     */
    public boolean canShowTNSSurveyOrNotification() {
        if (tns_survey == null) {
            return false;
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (defaultSharedPreferences.getInt("survey_display_counter_"+tns_survey.survey_id,0) >= 2){
            tns_survey.active = false;
        }

        if (!tns_survey.active) return false;

        if (tns_survey.questions == null || tns_survey.questions.size() == 0) return false;

        return !tns_survey.taken;
    }

    /**
     * Bumps the per-survey display counter read by canShowTNSSurveyOrNotification; apply writes
     * asynchronously, but the in-memory preferences see the new value at once.
     */
    public void incrementTNSSurveyCounter(){
        if (tns_survey == null) {
            return;
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        String key = "survey_display_counter_"+tns_survey.survey_id;

        int counter = defaultSharedPreferences.getInt(key,0) + 1;

        editor.putInt(key,counter);
        editor.apply();

    }

    public void initializeTNSSurveys(){

        //skip while a refresh is running, and refresh at most once a minute
        //once a survey has been selected
        if (refreshing) {
            return;
        }

        // The stored time is overwritten before the comparison, so the gap is measured from the
        // previous call, refreshed or not. Calls at 0s and 30s: the second returns; a call at 100s
        // sees a 70s gap and refreshes.
        if (tns_survey != null) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            long lastSearchTime = defaultSharedPreferences.getLong("lastTNSSync", 0);

            long newLastSearchTime = Calendar.getInstance().getTimeInMillis();

            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
            editor.putLong("lastTNSSync", newLastSearchTime);
            editor.apply();

            if (newLastSearchTime - lastSearchTime < 1000 * 60 * 1) {
                return;
            }
        }

        checkSurvey();
    }

    public void checkSurvey() {
        checkSurvey(null);
    }

    /**
     * Only surveys flagged active on the server are fetched; the remaining filters narrow them by
     * stage, country and package.
     */
    public void checkSurvey(final TNSSurveyStatusCallback cb){

        refreshing = true;

        ParseQuery<ParseObject> query = ParseQuery.getQuery(TNSSurveyVO.TAG_TNS_COUNTRY_SURVEY);

        query.whereEqualTo(TNSSurveyVO.TAG_TNS_COUNTRY_SURVEY_ACTIVE, true);

        switch (stageLevel) {
            case "live":
                query.whereEqualTo("stage", "live");
                break;
            case "staging":
                query.whereMatches("stage", "(live)|(staging)");
                break;
            case "dev":
                query.whereMatches("stage", "(live)|(staging)|(dev)");
                break;
            default:
                break;
        }

        if (countryCode != null) {
            // Because each leading group is optional, a value matches when it contains either
            // "global" or the lowercased country code, e.g. "us" matches "us,global", "global" and
            // "us".
            query.whereMatches(TNSSurveyVO.TAG_TNS_COUNTRY_SURVEY_COUNTRY_CODE, "((" + countryCode.toLowerCase() + ")?.*(global))|((global)?.*(" + countryCode.toLowerCase() + "))");
        } else {
            query.whereContains(TNSSurveyVO.TAG_TNS_COUNTRY_SURVEY_COUNTRY_CODE, "global");
        }

        if (packageName != null) {
            // Same pattern as the country filter: a package_name value matches when it contains
            // "all" or the package name.
            query.whereMatches("package_name", "((" + packageName + ")?.*(all))|((all)?.*(" + packageName + "))");
        }

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> itemList, ParseException e) {
                String iso3Language;
                // The ISO3 form from Locale is three letters, e.g. "eng", so a supplied
                // languageCode must use the same form to match survey.language_code.
                if (languageCode == null) {
                    iso3Language = Locale.getDefault().getISO3Language();
                } else {
                    iso3Language = languageCode;
                }

                Log.i("Survey Controller", stageLevel + ", " + countryCode + ", " + iso3Language + " = " + (itemList == null ? 0 : itemList.size()));
                if (e == null && itemList != null && itemList.size() > 0) {
                    surveys = new ArrayList<TNSSurveyVO>();

                    for (int i = 0; i < itemList.size(); ++i) {
                        ParseObject parseObj = itemList.get(i);
                        TNSSurveyVO survey = new TNSSurveyVO(parseObj);
                        Log.i(TAG, "Find Survey - " + survey.toString());

                        // Surveys tagged "Global" pass regardless of language. Each kept survey
                        // starts its own question query, so these finish later and in no fixed
                        // order.
                        if (survey.active && (iso3Language.equalsIgnoreCase(survey.language_code) || survey.language_code.equalsIgnoreCase("Global"))) {
                            surveys.add(survey);
                            getSurveyQuestions(survey, cb);
                        }
                    }

                    // The user id comes from the "UUID" field on the current Parse installation;
                    // if that is missing or empty, the existing uuid field is kept.
                    ParseInstallation currentInstall = ParseInstallation.getCurrentInstallation();
                    String _id = currentInstall.getString(TAG_INSTALLATION_UUID);

                    if (_id == null || _id.equalsIgnoreCase("")) {
                        getM2UUID();
                    } else {
                        uuid = _id;
                    }

                } else {
                    if (surveys != null) {
                        surveys.clear();
                    }

                }
                // Runs as soon as the survey list is built, before the question and status queries
                // started above return, and passes tns_survey rather than the new list.
                if (cb != null) {
                    cb.onCheckSurveysComplete(tns_survey);
                }
                refreshing = false;
            }
        });
    }

    //Get and save the completed object
    public void getSurveyCompleteObject(final String uuid, final int survey_id, final GetSurveyCallback getSurveyCallback){
        // The cached record is used only when both uuid and survey id match; the id is compared in
        // its string form, as it is stored.
        if (tnsSurveyCompleteObject != null &&
                tnsSurveyCompleteObject.getString(TAG_TNS_SURVEY_COMPLETE_UUID).equals(uuid) &&
                tnsSurveyCompleteObject.getString(TAG_TNS_SURVEY_COMPLETE_SURVEY_ID).equals(Integer.toString(survey_id))) {
            getSurveyCallback.surveyFound(null, tnsSurveyCompleteObject);
            return;
        }

        //Create query
        ParseQuery<ParseObject> query = ParseQuery.getQuery(TAG_TNS_SURVEY_COMPLETE);
        query.whereEqualTo(TAG_TNS_SURVEY_COMPLETE_UUID, uuid);
        query.whereEqualTo(TAG_TNS_SURVEY_COMPLETE_SURVEY_ID, Integer.toString(survey_id));

        //execute query
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> itemList, ParseException e) {
                ParseObject survey = null;

                // One record per user and survey is expected, so only the first match is used.
                // When the query succeeds with no match, a new record is created and saved in the
                // background, and the caller gets it before that save finishes; on a query error
                // the caller gets null.
                if (e == null && itemList.size() > 0) {
                    survey = itemList.get(0);
                } else {
                    Log.i("TSC", "get survey error - " + (e != null ? e.getMessage() : "No error, just no surveys"));
                    if (e == null) {
                        survey = new ParseObject(TAG_TNS_SURVEY_COMPLETE);
                        survey.put(TAG_TNS_SURVEY_COMPLETE_SURVEY_ID, Integer.toString(survey_id));
                        survey.put(TAG_TNS_SURVEY_COMPLETE_UUID, uuid);

                        survey.saveInBackground();
                    }
                }
                tnsSurveyCompleteObject = survey;
                getSurveyCallback.surveyFound(e, survey);
            }
        });
    }

    /**
     * Fetches reward objects whose "survey" pointer is in the given list; the result is only
     * logged, then the status callback fires and the refreshing flag is cleared.
     */
    public void checkForRewards(final List<ParseObject> listOfSurveys, final TNSSurveyStatusCallback cb) {
        refreshing = true;

        ParseQuery<ParseObject> query = ParseQuery.getQuery(TNSSurveyRewardVO.TAG_TNS_SURVEY_REWARD);
        query.whereContainedIn("survey", listOfSurveys);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                Log.i(TAG, "Rewards - " + (objects != null ? objects.size() : 0));
                if (cb != null) {
                    cb.onCheckSurveysComplete(tns_survey);
                }
                refreshing = false;
            }
        });
    }

    /**
     * -1 tells the full overload to leave last_question untouched, so only the answer set is
     * changed when answerSet is given, and vice versa.
     */
    public void updateSurvey(int lastQuestion) {
        updateSurvey(lastQuestion, null);
    }

    public void updateSurvey(String answerSet) {
        updateSurvey(-1, answerSet);
    }

    /**
     * Either argument can be skipped: -1 keeps the stored last question and null keeps the stored
     * answer set. Nothing is written when no completion record could be obtained.
     */
    public void updateSurvey(final int lastQuestion, final String answerSet) {
        Log.i("TSC", "updateSurvey " + getM2UUID() + " - " + tns_survey.survey_id + " - " + lastQuestion);
        getSurveyCompleteObject(getM2UUID(), tns_survey.survey_id, new GetSurveyCallback() {
            @Override
            public void surveyFound(ParseException pe, ParseObject surveyComplete) {
                if (surveyComplete == null) {
                    return;
                }

                Log.i("TSC", "surveyFound " + surveyComplete.getObjectId() + ", " + lastQuestion);

                if (lastQuestion != -1) {
                    surveyComplete.put(TAG_TNS_SURVEY_COMPLETE_LAST_QUESTION, lastQuestion);
                }
                if (answerSet != null) {
                    surveyComplete.put(TAG_TNS_SURVEY_COMPLETE_ANSWER_SET, answerSet);
                }

                surveyComplete.saveInBackground();
            }
        });
    }

    /**
     * Fills the completion record with location, the complete flag and the answer set, then
     * attaches a reward. The callback always runs: with null if no record was found, otherwise
     * after the save.
     */
    public void surveyComplete(final SubmitSurveyCompleteCallback saveCallback){
        Log.i("TSC", "surveyComplete " + getM2UUID() + " - " + tns_survey.survey_id);
        getSurveyCompleteObject(getM2UUID(), tns_survey.survey_id, new GetSurveyCallback() {
            @Override
            public void surveyFound(ParseException pe, final ParseObject surveyComplete) {
                if (surveyComplete == null) {
                    saveCallback.done(pe, null);
                    return;
                }

                Log.i("TSC", "surveyComplete survey " + surveyComplete.getObjectId());

                if (userLocation != null) {
                    surveyComplete.put(TAG_TNS_SURVEY_COMPLETE_LATITUDE, userLocation.getLatitude());
                    surveyComplete.put(TAG_TNS_SURVEY_COMPLETE_LONGITUDE, userLocation.getLongitude());
                }

                surveyComplete.put(TAG_TNS_SURVEY_COMPLETE_COMPLETE, true);

                String answerSet = buildAnswerSet();
                surveyComplete.put(TAG_TNS_SURVEY_COMPLETE_ANSWER_SET, answerSet);

                // A trailing comma means the final question has no selection, e.g. "2,1|3," gets
                // no reward while "2,1|3,4" does. The reward is the survey's currentReward pointer
                // if present, otherwise a pointer built from currentRewardId without fetching it.
                if (!answerSet.endsWith(",")) {
                    ParseObject reward = null;
                    if (tns_survey.getParseSurvey() != null) {
                        reward = tns_survey.getParseSurvey().getParseObject("currentReward");
                    }

                    if (reward == null && tns_survey.currentRewardId != null) {
                        reward = new ParseObject(TNSSurveyRewardVO.TAG_TNS_SURVEY_REWARD);
                        reward.setObjectId(tns_survey.currentRewardId);
                    }

                    if (reward != null) {
                        surveyComplete.put(TNSSurveyComplete.TAG_TNS_SURVEY_COMPLETE_REWARD, reward);
                    }
                }

                surveyComplete.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException pe) {
                                                        Log.i("TSC", "surveyComplete saved - " + tns_survey.toString());
                                                        tns_survey.active = false;
                                                        tns_survey.taken = true;
                                                        tns_survey.setCompletedSurvey(surveyComplete);
                                                        initializeTNSSurveys();

                                                        saveCallback.done(pe, surveyComplete);
                                                    }
                                                });
            }
        });
    }

    public void setUserLocation(Location loc) {
        userLocation = loc;
    }


    /**
     * Format: one comma-separated entry per question in question order, each a pipe-separated list
     * of 1-based original answer positions. "2,1|3" selects position 2 in the first question and 1
     * and 3 in the second. Matching by position makes display shuffling irrelevant; entries beyond
     * the question count are ignored.
     */
    public void loadAnswerSet(TNSSurveyVO survey) {
        if (survey.savedAnswerSet == null) {
            return;
        }
        // String.split drops trailing empty entries, so "2,," yields one entry and the later
        // questions stay unanswered.
        String[] answersByQuestion = survey.savedAnswerSet.split(",");

        for (int i = 0; i < answersByQuestion.length; i++) {
            if (i < survey.questions.size()) {
                TNSQuestionVO question = survey.questions.get(i);
                String[] answersBySelection = answersByQuestion[i].split("\\|");
                for (int j = 0; j < answersBySelection.length; j++) {
                    if (answersBySelection[j].equals("")) {
                        continue;
                    }

                    int pos = Integer.parseInt(answersBySelection[j]);
                    for (TNSAnswerVO answer: question.answerChoices) {
                        if (answer.position == pos) {
                            answer.isSelected = true;
                            question.isAnswered = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inverse of loadAnswerSet: for each question the selected positions are sorted ascending and
     * pipe-joined, and questions are comma-joined. Unanswered questions leave empty entries, e.g.
     * "1|4,,2".
     */
    public String buildAnswerSet() {
        StringBuilder sb = new StringBuilder();
        ArrayList<Integer> answersForQuestion = new ArrayList<Integer>();
        for (int i = 0; i < tns_survey.questions.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            TNSQuestionVO question = tns_survey.questions.get(i);
            answersForQuestion.clear();
            for (TNSAnswerVO answer: question.answerChoices) {
                if (answer.isSelected) {
                    answersForQuestion.add(answer.position);
                }
            }
            Collections.sort(answersForQuestion);

            for (int j = 0; j < answersForQuestion.size(); j++) {
                if (j > 0) {
                    sb.append("|");
                }
                sb.append(answersForQuestion.get(j));
            }
        }

        return sb.toString();
    }

    public void setProgressImageSet(int progressImageSetResId) {
        // The resource must be a typed array of drawables; getProgressImage indexes into it.
        progressImageSet = mContext.getResources().obtainTypedArray(progressImageSetResId);
    }

    /**
     * Expects percentage from 0 to 1 and maps it onto the array by floor(percentage*(n-1)): with 5
     * images, 0.5 gives index 2, 0.74 gives 2 and 1.0 gives 4. The default set is loaded on first
     * use if none was set.
     */
    public Drawable getProgressImage(double percentage) {
        if (progressImageSet == null) {
            progressImageSet = mContext.getResources().obtainTypedArray(R.array.progress_images_default);
        }

        int index = (int)Math.floor(percentage * (progressImageSet.length()-1));

        return progressImageSet.getDrawable(index);
    }

    public void showQuestionNumberText(boolean showQuestionNumberText) {
        this.showQuestionNumberText = showQuestionNumberText;
    }

    public void setSurveyTitle(String surveyTitle) {
        this.surveyTitle = surveyTitle;
    }

    /**
     * Questions are matched by survey id as a string and come back ordered by question_number, so
     * list index i is the i-th question in loadAnswerSet and buildAnswerSet.
     */
    public void getSurveyQuestions(final TNSSurveyVO survey, final TNSSurveyStatusCallback cb){
        //Create query
        ParseQuery<ParseObject> query = ParseQuery.getQuery(TAG_TNS_SURVEY_QUESTIONS);
        query.whereEqualTo(TAG_TNS_SURVEY_QUESTIONS_SURVEY_ID, ""+survey.survey_id);
        query.addAscendingOrder(TAG_TNS_SURVEY_QUESTIONS_QUESTION_NUMBER);

        //execute query
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> itemList, ParseException e) {
                if (e == null && itemList.size() > 0){
                    survey.questions = new ArrayList<TNSQuestionVO>();

                    for(int i=0; i < itemList.size(); i++){
                        ParseObject questionObject = itemList.get(i);
                        TNSQuestionVO question = new TNSQuestionVO();
                        question.number_of_answers = questionObject.getInt(TAG_TNS_SURVEY_QUESTIONS_NUMBER_OF_ANSWERS);
                        question.question_number = questionObject.getInt(TAG_TNS_SURVEY_QUESTIONS_QUESTION_NUMBER);
                        question.question = questionObject.getString(TAG_TNS_SURVEY_QUESTIONS_QUESTION);
                        question.question_type = questionObject.getInt(TAG_TNS_SURVEY_QUESTIONS_QUESTION_TYPE);
                        question.randomize = questionObject.getBoolean(TAG_TNS_SURVEY_QUESTIONS_RANDOMIZE);
                        question.answer_condition = questionObject.getInt(TAG_TNS_SURVEY_QUESTIONS_ANSWER_CONDITION);
                        question.resetAnswerPositions = questionObject.getString(TAG_TNS_SURVEY_QUESTIONS_RESET_ANSWER_POSITIONS);
                        question.fixedAnswerPositions = questionObject.getString(TAG_TNS_SURVEY_QUESTIONS_FIXED_ANSWER_POSITIONS);
                        try {
                            question.condition = questionObject.getString(TAG_TNS_SURVEY_QUESTIONS_CONDITION);
                        } catch(Exception ex) {
                            question.condition = "";
                        }
                        // Answer texts come from columns answer_1 through answer_N, and each
                        // answer keeps its 1-based column number as its position, which saved
                        // answer sets refer to.
                        for (int j = 0; j < question.number_of_answers; j++) {
                            TNSAnswerVO answer = new TNSAnswerVO();
                            answer.answer = questionObject.getString("answer_" + (j+1));
                            answer.position = j+1;
                            question.answerChoices.add(answer);
                        }

                        // Comma-separated 1-based positions whose answers get resetAnswers set;
                        // positions with no matching answer are ignored.
                        if (question.resetAnswerPositions != null) {
                            String[] resetPositions = question.resetAnswerPositions.split(",");
                            for (int j = 0; j < resetPositions.length; j++) {
                                int pos = Integer.parseInt(resetPositions[j]);
                                for (int k = 0; k < question.answerChoices.size(); k++) {
                                    TNSAnswerVO answerChoice = question.answerChoices.get(k);
                                    if (pos == answerChoice.position) {
                                        answerChoice.resetAnswers = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Fixed answers are pulled out, the rest shuffled, then each fixed answer
                        // is put back at index position-1. With five answers and fixed "1,5",
                        // positions 2 to 4 are shuffled, then 1 goes to index 0 and 5 to index 4;
                        // insertions happen in listed order against the growing list.
                        if (question.randomize) {
                            ArrayList<TNSAnswerVO> _fixedAnswersChoices = new ArrayList<TNSAnswerVO>();
                            if (question.fixedAnswerPositions != null) {
                                String[] fixedPositions = question.fixedAnswerPositions.split(",");
                                for (int j = 0; j < fixedPositions.length; j++) {
                                    int pos = Integer.parseInt(fixedPositions[j]);
                                    for (int k = 0; k < question.answerChoices.size(); k++) {
                                        TNSAnswerVO answerChoice = question.answerChoices.get(k);
                                        if (pos == answerChoice.position) {
                                            _fixedAnswersChoices.add(answerChoice);
                                            question.answerChoices.remove(k);
                                            break;
                                        }
                                    }
                                }
                            }

                            Collections.shuffle(question.answerChoices);

                            for (int j = 0; j < _fixedAnswersChoices.size(); j++) {
                                TNSAnswerVO _answerChoice = _fixedAnswersChoices.get(j);
                                question.answerChoices.add(_answerChoice.position-1, _answerChoice);
                            }
                        }

                        survey.questions.add(question);
                    }

                    // When the query fails or returns no questions, the survey keeps its previous
                    // questions and neither this callback nor the status check runs.
                    if (cb != null) {
                        cb.onSurveyQuestionsLoaded(survey);
                    }

                    checkSurveyStatus(survey, cb);
                }
            }
        });
    }

    /**
     * Restores a user's progress for one survey from the first completion record matching uuid and
     * survey id; the reward pointer is included so its data comes back with the same query.
     */
    public void checkSurveyStatus(final TNSSurveyVO survey, final TNSSurveyStatusCallback cb) {
        //Create query
        ParseQuery<ParseObject> query = ParseQuery.getQuery(TAG_TNS_SURVEY_COMPLETE);
        // This uses the uuid field, taken from the installation by checkSurvey or set by setUuid.
        // Until then, the query compares against null.
        query.whereEqualTo(TAG_TNS_SURVEY_COMPLETE_UUID, uuid);
        query.whereEqualTo(TAG_TNS_SURVEY_COMPLETE_SURVEY_ID, ""+survey.survey_id);
        query.include(TNSSurveyComplete.TAG_TNS_SURVEY_COMPLETE_REWARD);

        //execute query
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> itemList, ParseException e) {
                if (e == null && itemList.size() > 0){
                    //get the user's answers to survey
                    ParseObject currentSurvey = itemList.get(0);

                    survey.setCompletedSurvey(currentSurvey);

                    survey.taken = currentSurvey.getBoolean(TNSSurveyController.TAG_TNS_SURVEY_COMPLETE_COMPLETE);
                    survey.savedAnswerSet = currentSurvey.getString(TNSSurveyController.TAG_TNS_SURVEY_COMPLETE_ANSWER_SET);

                    // Must follow getSurveyQuestions, which builds the answer choices that saved
                    // positions are matched against.
                    loadAnswerSet(survey);

                    // A completed survey is marked inactive so canShowTNSSurveyOrNotification
                    // rejects it; its reward, if any, is attached for display.
                    if (survey.taken) {
                        survey.active = false;
                        if (currentSurvey.getParseObject(TNSSurveyComplete.TAG_TNS_SURVEY_COMPLETE_REWARD) != null) {
                            survey.setParseReward(currentSurvey.getParseObject(TNSSurveyComplete.TAG_TNS_SURVEY_COMPLETE_REWARD));
                        }
                    }
                }

                // The alarm is created after every status check, whether or not a record was found
                // or the query failed.
                TNSSurveyAlarmController.getInstance().createAlarm(mContext);

                if (cb != null) {
                    cb.onCheckSurveyStatusComplete(survey);
                }
            }
        });
    }

    /**
     * Matches on the survey's id field and makes that survey current; returns null and leaves
     * tns_survey unchanged if none matches.
     */
    public TNSSurveyVO selectSurvey(String id) {
        for (TNSSurveyVO survey: surveys) {
            if (survey.id.equals(id)) {
                Log.i(TAG, "selectSurvey - " + survey);
                tns_survey = survey;
                return survey;
            }
        }

        return null;
    }

    /**
     * Selects the survey by id before launching; the intent carries no extras, so the choice is
     * recorded only in tns_survey.
     */
    public void showSurvey(Context context, TNSSurveyVO survey) {
        selectSurvey(survey.id);

        Log.i(TAG, "showSurvey - " + tns_survey.toString());

        showSurvey(context);
    }

    public void showSurvey(Context context){
        Intent i = new Intent(context, TNSSurveyActivity.class);
        context.startActivity(i);
    }

    /**
     * Returns the uuid field as it stands, with no lookup; it stays null until checkSurvey or
     * setUuid sets it.
     */
    public String getM2UUID() {
        return uuid;
    }

    /**
     * Tries sources in order: the last passive location reverse-geocoded to a country, then the
     * SIM country, then the network country on non-CDMA phones, then the configuration locale.
     * Telephony results are lowercased, while geocoder and locale results are returned as those
     * APIs give them; checkSurvey lowercases the code anyway.
     */
    public static String getUserCountry(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastKnownLocation = null;
            try {
                LocationManager locationService = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                 lastKnownLocation = locationService.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (SecurityException se) {

            }
            if (lastKnownLocation != null) {
                try {
                    Geocoder geo = new Geocoder(context);

                    List<Address> addresses = geo.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);

                    if (addresses != null && addresses.size() > 0) {
                        Address addr = addresses.get(0);
                        return addr.getCountryCode();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String iso = manager.getSimCountryIso();

            // Only a two-letter code is accepted; anything else falls through to the next source.
            if (iso != null && iso.length() == 2) {
                return iso.toLowerCase(Locale.US);
            }

            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                iso = manager.getNetworkCountryIso();

                if (iso != null && iso.length() == 2) {
                    return iso.toLowerCase(Locale.US);
                }
            }
        } catch (Exception ex) {

        }

        return context.getResources().getConfiguration().locale.getCountry();
    }
}
