/*
 * Maps one country-specific survey row into public fields that the rest of the survey package
 * reads, with its questions and runtime state kept alongside. The Parse constructor copies the
 * columns, turns the text survey id into an int, trims timestamps to whole seconds and records
 * only the id of the linked current reward. setParseReward and setCompletedSurvey attach the
 * reward and completion records later, each wrapping the given row in its own value object. The
 * alarm controller reads taken, the title and message fields and notificationBmp to decide on and
 * build reminders.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.graphics.Bitmap;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Wrapper class for a TNS Survey object pulled from Parse
 */
public class TNSSurveyVO {

    public static final String TAG_TNS_COUNTRY_SURVEY = "TNSCountrySurveyV2";
    public static final String TAG_TNS_COUNTRY_SURVEY_SURVEY_ID = "survey_id";
    public static final String TAG_TNS_COUNTRY_SURVEY_COUNTRY_CODE = "country_code";
    public static final String TAG_TNS_COUNTRY_SURVEY_LANGUAGE_CODE = "language_code";
    public static final String TAG_TNS_COUNTRY_SURVEY_SURVEY_MESSAGE = "survey_message";
    public static final String TAG_TNS_COUNTRY_SURVEY_SURVEY_TITLE = "survey_title";
    public static final String TAG_TNS_COUNTRY_SURVEY_ACTIVE = "active";
    public static final String TAG_TNS_COUNTRY_SURVEY_SURVEY_PERCENTAGE = "percentage";
    public static final String TAG_TNS_COUNTRY_SURVEY_SURVEY_THUMBNAIL = "thumbnail";
    public static final String TAG_TNS_COUNTRY_SURVEY_SURVEY_TYPE = "type";
    public static final String TAG_TNS_COUNTRY_SURVEY_VERSION = "version";
    public static final String TAG_TNS_COUNTRY_SURVEY_NOTIFICATION_TITLE = "notification_title";
    public static final String TAG_TNS_COUNTRY_SURVEY_NOTIFICATION_MESSAGE = "notification_message";
    public static final String TAG_TNS_COUNTRY_SURVEY_NOTIFICATION_ICON = "notification_icon";
    public static final String TAG_TNS_COUNTRY_SURVEY_LACK_OF_CRITERIA_MESSAGE = "lack_of_criteria_message";
    public static final String TAG_TNS_COUNTRY_SURVEY_INITIAL_MESSAGE = "initial_message";
    public static final String TAG_TNS_COUNTRY_SURVEY_COMPLETED_MESSAGE = "completed_message";

    public String id;                       // parse object id
    /**
     * The alarm controller gives ids 31 to 34 longer reminder runs and title prefixes.
     */
    public int survey_id = -1;              // survey number
    public int version = -1;                // survey version
    public String survey_title = "";              // string
    public String survey_message = "";            // string
    public String country_code = "";              // string
    public String language_code = "";             // string
    public int percentage = 100;            // survey percentage
    public boolean active = false;           // active?
    /**
     * Reminders are posted only while this is false.
     */
    public boolean taken = false;
    public String savedAnswerSet = null;

    /**
     * Reminder text is taken from these first, then from a non-empty survey_title or
     * survey_message, then from the alarm controller's kept instance.
     */
    public String notificationTitle;        // notifications
    public String notificationMessage;      // notifications
    /**
     * URL that loadBitmap fetches into notificationBmp.
     */
    public String notificationIconUrl;      // notifications icon

	public String thumbnail = null;             // thumbnail
    public int type = 0;                    // type of survey
    /**
     * Object id of the row's currentReward pointer, null when the row has none; the reward itself
     * arrives through setParseReward.
     */
    public String currentRewardId;
    public TNSSurveyRewardVO reward;        // reward object
	public String lackOfCriteriaMessage;    // lack of criteria message
    public String initialMesssage;          // starting message
    public String completedMessage;         // completed message


    /**
     * Starts empty rather than null, so size checks such as the pop-up's work before any questions
     * are loaded.
     */
    public ArrayList<TNSQuestionVO> questions = new ArrayList<TNSQuestionVO>();

    public TNSSurveyComplete completedSurvey;                 // info about the completed survey

    public Date updatedAt;                  // last time the survey was updated
    public Date createdAt;                  // when the survey was created
    
    /**
     * Filled by loadBitmap once the icon download succeeds; while null the notification has no
     * large icon.
     */
    public Bitmap notificationBmp;          // large icon for the notification

    /**
     * Transient, so these source rows are left out when the object is serialized.
     */
    private transient ParseObject parseSurvey;                // parse object of survey
    private transient ParseObject parseReward;
    private transient ParseObject parseCompletedSurvey;

    /**
     * Keeps the declared defaults, such as survey_id -1 and percentage 100.
     */
    public TNSSurveyVO() {

    }

    public TNSSurveyVO(ParseObject surveyAsParseObject) {
        parseSurvey = surveyAsParseObject;
        id = surveyAsParseObject.getObjectId();
        active = surveyAsParseObject.getBoolean(TAG_TNS_COUNTRY_SURVEY_ACTIVE);
        language_code = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_LANGUAGE_CODE);
        version = surveyAsParseObject.getInt(TAG_TNS_COUNTRY_SURVEY_VERSION);
        // survey_id is stored as text; a missing or non-numeric value throws NumberFormatException
        // and stops construction.
        survey_id = Integer.parseInt(surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_SURVEY_ID));
        // A row without a message or title keeps the declared "".
        survey_message = Objects.toString(surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_SURVEY_MESSAGE), "");
        survey_title = Objects.toString(surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_SURVEY_TITLE), "");
        percentage = surveyAsParseObject.getInt(TAG_TNS_COUNTRY_SURVEY_SURVEY_PERCENTAGE);

        thumbnail = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_SURVEY_THUMBNAIL);

        updatedAt = surveyAsParseObject.getUpdatedAt();
        // Integer division cuts the milliseconds: 1500123456789 becomes 1500123456000, so dates
        // match at whole-second precision.
        updatedAt.setTime(((updatedAt.getTime()/1000) * 1000));
        createdAt = surveyAsParseObject.getCreatedAt();
        createdAt.setTime(((createdAt.getTime()/1000) * 1000));
        type = surveyAsParseObject.getInt(TAG_TNS_COUNTRY_SURVEY_SURVEY_TYPE);

        //NOTIFICATIONS!
        notificationTitle = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_NOTIFICATION_TITLE);
        notificationMessage = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_NOTIFICATION_MESSAGE);
        notificationIconUrl = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_NOTIFICATION_ICON);
        lackOfCriteriaMessage = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_LACK_OF_CRITERIA_MESSAGE);
        initialMesssage = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_INITIAL_MESSAGE);
        completedMessage = surveyAsParseObject.getString(TAG_TNS_COUNTRY_SURVEY_COMPLETED_MESSAGE);

        // get reward
        ParseObject reward = surveyAsParseObject.getParseObject("currentReward");
        if (reward != null) {
            currentRewardId = reward.getObjectId();
        }
    }

    /**
     * Returns the row this object was built from; null for objects made with the no-argument
     * constructor.
     */
    public ParseObject getParseSurvey(){
        return this.parseSurvey;
    }

    /**
     * Wraps the row in a TNSSurveyRewardVO, whose constructor needs a numeric survey_id and an
     * acceptance date.
     */
    public void setParseReward(ParseObject reward) {
        parseReward = reward;
        this.reward = new TNSSurveyRewardVO(parseReward);
    }


    /**
     * Replaces any earlier completion record with one built from the given row.
     */
    public void setCompletedSurvey(ParseObject completedSurvey) {
        parseCompletedSurvey = completedSurvey;
        this.completedSurvey = new TNSSurveyComplete(completedSurvey);
    }
}
