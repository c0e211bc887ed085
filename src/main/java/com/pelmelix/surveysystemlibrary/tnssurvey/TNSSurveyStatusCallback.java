/*
 * Callbacks for the survey check, status check and question loading, each given the survey.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

public interface TNSSurveyStatusCallback {
    void onCheckSurveysComplete(TNSSurveyVO survey);

    void onCheckSurveyStatusComplete(TNSSurveyVO survey);

    void onSurveyQuestionsLoaded(TNSSurveyVO survey);
}
