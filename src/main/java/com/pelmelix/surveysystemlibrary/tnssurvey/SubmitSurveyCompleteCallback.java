/*
 * Receives the outcome of submitting a completed survey as a Parse exception and object.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import com.parse.ParseException;
import com.parse.ParseObject;

public interface SubmitSurveyCompleteCallback {
    void done(ParseException e, ParseObject surveyComplete);
}
