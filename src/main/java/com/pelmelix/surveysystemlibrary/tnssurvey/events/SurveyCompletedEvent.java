package com.pelmelix.surveysystemlibrary.tnssurvey.events;

import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;

/**
 * Posted on EventBus when a survey has been submitted.
 */
public class SurveyCompletedEvent {
    public final TNSSurveyVO survey;

    public SurveyCompletedEvent(TNSSurveyVO survey) {
        this.survey = survey;
    }
}
