/*
 * Copies a completed-survey Parse row into plain public fields, converting the text survey id to
 * an int and trimming timestamps to whole seconds; the no-argument constructor leaves the declared
 * defaults.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import com.parse.ParseObject;

import java.util.Date;

public class TNSSurveyComplete {


    /**
     * Parse class name for completed-survey rows; the constants after it are its column keys.
     */
    public static final String TAG_TNS_SURVEY_COMPLETE = "TNSSurveyComplete";
    public static final String TAG_TNS_SURVEY_COMPLETE_SURVEY_ID = "survey_id";
    public static final String TAG_TNS_SURVEY_COMPLETE_ANSWER_SET = "answer_set";
    public static final String TAG_TNS_SURVEY_COMPLETE_LATITUDE = "latitude";
    public static final String TAG_TNS_SURVEY_COMPLETE_LONGITUDE = "longitude";
	public static final String TAG_TNS_SURVEY_COMPLETE_REWARD = "reward";
    public static final String TAG_TNS_SURVEY_COMPLETE_COMPLETE = "complete";


    public String id;                       // survey complete id
    public int surveyId = -1;               // survey id
	public String answerSet = "";           // answer set
    public Number latitude;                 // latitude
    public Number longitude;                // longitude
    public boolean complete;                // complete
    public Date updatedAt;                  // updated date
    public Date createdAt;                  // created date

    public TNSSurveyComplete() {

    }

    public TNSSurveyComplete(ParseObject completedSurveyAsParseObject) {
        id = completedSurveyAsParseObject.getObjectId();
        // survey_id is stored as text; Integer.parseInt throws NumberFormatException when it is
        // missing or not a decimal integer, which aborts construction.
        surveyId = Integer.parseInt(completedSurveyAsParseObject.getString(TAG_TNS_SURVEY_COMPLETE_SURVEY_ID));
        answerSet = completedSurveyAsParseObject.getString(TAG_TNS_SURVEY_COMPLETE_ANSWER_SET);
        latitude = completedSurveyAsParseObject.getNumber(TAG_TNS_SURVEY_COMPLETE_LATITUDE);
        longitude = completedSurveyAsParseObject.getNumber(TAG_TNS_SURVEY_COMPLETE_LONGITUDE);
        complete = completedSurveyAsParseObject.getBoolean(TAG_TNS_SURVEY_COMPLETE_COMPLETE);

        updatedAt = completedSurveyAsParseObject.getUpdatedAt();
        // Integer division drops the sub-second part: 1500123456789 ms becomes 1500123456000 ms,
        // so these dates compare at whole-second precision.
        updatedAt.setTime(((updatedAt.getTime()/1000) * 1000));
        createdAt = completedSurveyAsParseObject.getCreatedAt();
        createdAt.setTime(((createdAt.getTime()/1000) * 1000));
    }

}
