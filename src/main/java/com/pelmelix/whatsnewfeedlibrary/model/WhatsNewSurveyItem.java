package com.pelmelix.whatsnewfeedlibrary.model;

import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;

/**
 * Feed entry built from a survey. Its fields mirror the survey, and its date is the survey's
 * creation date.
 */
public class WhatsNewSurveyItem extends WhatsNewItem {

    public static final int TYPE_SURVEY = 2;

    public TNSSurveyVO survey;

    public WhatsNewSurveyItem(TNSSurveyVO survey) {

        this.id = survey.id;
        this.title = survey.survey_title;
        this.description = survey.survey_message;
        this.date = survey.createdAt;
        this.thumbnail = survey.thumbnail;
        this.completed = survey.taken;

        this.type = TYPE_SURVEY;

        this.survey = survey;
    }
}
