/*
 * Receives a survey lookup's result as a Parse exception and object.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import com.parse.ParseException;
import com.parse.ParseObject;

public interface GetSurveyCallback {
    void surveyFound(ParseException e, ParseObject surveyComplete);
}
