package com.pelmelix.surveysystemlibrary.example;

import com.dorvovex.moon.utility.MoonPhaseAlertsUtility;
import com.parse.Parse;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyController;
import com.pelmelix.utility.MixpanelBuilder;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's test application for the example: Robolectric makes a new application for every
 * test, while Parse and the libraries' singletons keep the first one in static fields.
 */
public class TestSurveyExampleApplication extends SurveyExampleApplication {
    @Override
    public void onCreate() {
        // Parse.destroy, less the command cache's teardown, which fails under Robolectric.
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParseCorePlugins"), "getInstance"), "reset");
        ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(getClassLoader(), "com.parse.ParsePlugins"), "reset");
        ReflectionHelpers.setStaticField(TNSSurveyController.class, "_instance", null);
        ReflectionHelpers.setStaticField(MixpanelBuilder.class, "_instance", null);
        ReflectionHelpers.setStaticField(MoonPhaseAlertsUtility.class, "instance", null);
        WhatsNewModel whatsNewModel = ReflectionHelpers.getStaticField(WhatsNewModel.class, "_instance");
        if (whatsNewModel != null) EventBus.getDefault().unregister(whatsNewModel);
        ReflectionHelpers.setStaticField(WhatsNewModel.class, "_instance", null);
        super.onCreate();
    }
}
