/*
 * Adapts a survey's reward into a feed item so that it can sit in the same collections as the web
 * items, and keeps the survey for later use.
 */
package com.pelmelix.whatsnewfeedlibrary.model;

import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyRewardVO;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;

public class WhatsNewRewardItem extends WhatsNewItem {

    public static final int TYPE_REWARD = 3;

    public TNSSurveyVO survey;
    public TNSSurveyRewardVO reward;

    /**
     * The survey's reward must be non-null, because its fields are read straight away; the
     * reward's message becomes the description and its acceptance date becomes the item date.
     */
    public WhatsNewRewardItem(TNSSurveyVO survey) {

        this.reward = survey.reward;

        this.id = reward.id;
        this.title = reward.title;
        this.description = reward.message;
        this.date = reward.acceptanceDate;
        this.thumbnail = reward.thumbnail;
        this.url = reward.url;

        // A distinct type keeps reward items without an id from matching web items that have the
        // same content.
        this.type = TYPE_REWARD;

        this.survey = survey;
    }
}
