package com.pelmelix.whatsnewfeedlibrary.events;

import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;

import java.util.List;

/**
 * The surveys that a survey check found.
 */
public class SurveysUpdateEvent {
    public final List<TNSSurveyVO> surveys;

    public SurveysUpdateEvent(List<TNSSurveyVO> surveys) {
        this.surveys = surveys;
    }
}
