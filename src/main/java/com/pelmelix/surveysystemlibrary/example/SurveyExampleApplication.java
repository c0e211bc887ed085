package com.pelmelix.surveysystemlibrary.example;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.pelmelix.surveysystemlibrary.R;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyController;

/**
 * Example of the survey library's caller, as an app does its part: initialises Parse with the
 * server that R.string.parse_server_url names (this machine's parse-server), and tells the survey
 * controller the app's package, the user's country and the installation's id. The app then calls
 * checkSurvey and showSurvey on the controller.
 */
public class SurveyExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        TNSSurveyController surveyController = TNSSurveyController.getInstance(this);
        surveyController.packageName = getPackageName();
        surveyController.countryCode = TNSSurveyController.getUserCountry(this);
        surveyController.setUuid(ParseInstallation.getCurrentInstallation().getInstallationId());
    }
}
