/*
 * Copies a survey reward Parse row into public fields and keeps the source row in a transient
 * field, so it is excluded from serialization. The text survey id becomes an int, and the update,
 * creation and acceptance dates are all truncated to whole seconds.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import com.parse.ParseObject;

import java.util.Date;

public class TNSSurveyRewardVO {
    public static final String TAG_TNS_SURVEY_REWARD = "TNSSurveyReward";
    public static final String TAG_TNS_SURVEY_REWARD_SURVEY_ID = "survey_id";
    public static final String TAG_TNS_SURVEY_REWARD_TITLE = "title";
    public static final String TAG_TNS_SURVEY_REWARD_MESSAGE = "message";
    public static final String TAG_TNS_SURVEY_REWARD_URL = "url";
    public static final String TAG_TNS_SURVEY_REWARD_THUMBNAIL = "thumbnail";
    public static final String TAG_TNS_SURVEY_REWARD_ACCEPTANCE_DATE = "acceptance_date";


    public String id;                       // reward id
    public String title = "";               // title
    public String message = "";             // message
    public int surveyId = -1;               // survey id
    public String url;                      // url
    public String thumbnail;                // image
    public Date updatedAt;                  // updated date
    public Date createdAt;                  // created date
	public Date acceptanceDate;             // acceptance date
    public transient ParseObject parseReward;

    /**
     * Leaves the declared defaults: empty title and message and survey id -1.
     */
    public TNSSurveyRewardVO() {

    }

    public TNSSurveyRewardVO(ParseObject rewardAsParseObject) {
        parseReward = rewardAsParseObject;
        id = rewardAsParseObject.getObjectId();
        title = rewardAsParseObject.getString(TAG_TNS_SURVEY_REWARD_TITLE);
        message = rewardAsParseObject.getString(TAG_TNS_SURVEY_REWARD_MESSAGE);
        url = rewardAsParseObject.getString(TAG_TNS_SURVEY_REWARD_URL);
        thumbnail = rewardAsParseObject.getString(TAG_TNS_SURVEY_REWARD_THUMBNAIL);
        // Parsed from text; a missing or non-numeric value throws NumberFormatException and the
        // object is not built.
        surveyId = Integer.parseInt(rewardAsParseObject.getString(TAG_TNS_SURVEY_REWARD_SURVEY_ID));

        updatedAt = rewardAsParseObject.getUpdatedAt();
        updatedAt.setTime(((updatedAt.getTime()/1000) * 1000));
        createdAt = rewardAsParseObject.getCreatedAt();
        createdAt.setTime(((createdAt.getTime()/1000) * 1000));
        // Unlike the system timestamps this is an ordinary column, and the truncation below
        // dereferences it, so every reward row needs an acceptance_date for construction to
        // succeed.
        acceptanceDate = rewardAsParseObject.getDate(TAG_TNS_SURVEY_REWARD_ACCEPTANCE_DATE);
        acceptanceDate.setTime(((acceptanceDate.getTime()/1000) * 1000));
    }

}
