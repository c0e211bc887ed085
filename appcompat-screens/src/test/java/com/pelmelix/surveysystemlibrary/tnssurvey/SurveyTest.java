/*
 * End-to-end tests of the survey library against the local Parse server. Before each test, seed
 * empties three classes, then stores three survey rows and four questions that carry conditions.
 * check() starts checkSurvey and waits for the first status callback. The tests then find the
 * survey, take it through the activity, reopen an already completed one, resize the text, fire the
 * reminder alarm and press the done screen's buttons. The test subscribes to EventBus during each
 * test to record completion events, and unregisters afterwards.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.pelmelix.surveysystemlibrary.R;
import com.pelmelix.surveysystemlibrary.tnssurvey.events.SurveyCompletedEvent;
import com.pelmelix.utilities.ScaleLayoutContent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller singleton is bound to the application.
     */
    private final TNSSurveyController controller = TNSSurveyController.getInstance(app);
    /**
     * The callback and event handler record their results here, and the await conditions poll
     * these fields.
     */
    private final List<TNSSurveyVO> statusChecked = new ArrayList<>();
    private final List<SurveyCompletedEvent> completed = new ArrayList<>();
    private int surveysChecked;

    private final TNSSurveyStatusCallback callback = new TNSSurveyStatusCallback() {
        public void onCheckSurveysComplete(TNSSurveyVO survey) {
            surveysChecked++;
        }

        public void onCheckSurveyStatusComplete(TNSSurveyVO survey) {
            statusChecked.add(survey);
        }

        public void onSurveyQuestionsLoaded(TNSSurveyVO survey) {
        }
    };

    @Subscribe
    public void onCompleted(SurveyCompletedEvent event) {
        completed.add(event);
    }

    /**
     * The three rows differ in stage and language; only 101, which is live and in "eng", is found
     * by the check, and every question row belongs to it.
     */
    private static JSONObject survey(String id, String stage, String language) throws Exception {
        return new JSONObject().put("survey_id", id).put("active", true).put("stage", stage).put("country_code", "global")
                .put("package_name", "all").put("language_code", language).put("survey_title", "Moon survey " + id).put("survey_message", "Tell us how you watch the Moon").put("version", 1);
    }

    /**
     * Answers are stored as answer_1 up to answer_n, with n in number_of_answers.
     */
    private static JSONObject question(int number, int type, String text, String... answers) throws Exception {
        JSONObject row = new JSONObject().put("survey_id", "101").put("question_number", number).put("question_type", type)
                .put("question", text).put("number_of_answers", answers.length).put("randomize", false);
        for (int i = 0; i < answers.length; i++) row.put("answer_" + (i + 1), answers[i]);
        return row;
    }

    @Before
    public void seed() throws Exception {
        // The server keeps its data between tests, so the rows from earlier runs are deleted
        // first.
        ParseServer.clear("TNSCountrySurveyV2", "TNSSurveyQuestions", "TNSSurveyComplete");
        ParseServer.create("TNSCountrySurveyV2", survey("101", "live", "eng"));
        ParseServer.create("TNSCountrySurveyV2", survey("102", "dev", "eng"));
        ParseServer.create("TNSCountrySurveyV2", survey("103", "live", "deu"));
        ParseServer.create("TNSSurveyQuestions", question(1, 0, "Do you watch the Moon?", "Yes", "No"));
        // Asked only of those who answered Yes; "Not sure" clears the other answers.
        ParseServer.create("TNSSurveyQuestions", question(2, 1, "When?", "At dusk", "At midnight", "Not sure")
                .put("condition", "1:1").put("reset_answer_positions", "3"));
        // Skipped for those who answered Yes.
        ParseServer.create("TNSSurveyQuestions", question(3, 0, "Why not?", "No time", "Clouds").put("condition", "1:!1"));
        // Offers only the answers chosen in question 2.
        ParseServer.create("TNSSurveyQuestions", question(4, 0, "Which time is best?", "At dusk", "At midnight", "Not sure")
                .put("answer_conditions", 2));
        // Registering lets onCompleted receive SurveyCompletedEvent; the @After step unregisters
        // so EventBus does not keep this test instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private TNSSurveyVO check() throws Exception {
        controller.checkSurvey(callback);
        // JUnit creates a fresh instance for each test, so statusChecked starts empty and its
        // first entry comes from this call.
        ParseServer.await(() -> !statusChecked.isEmpty());
        return statusChecked.get(0);
    }

    @Test
    public void checkFindsTheLiveSurveyOfTheLanguageWithItsQuestions() throws Exception {
        TNSSurveyVO survey = check();
        assertEquals(1, controller.getSurveys().size());
        assertEquals(101, survey.survey_id);
        assertEquals(4, survey.questions.size());
        assertEquals("When?", survey.questions.get(1).question);
        assertEquals("At midnight", survey.questions.get(1).answerChoices.get(1).answer);
        // The third choice of "When?" is flagged because of reset_answer_positions "3".
        assertTrue(survey.questions.get(1).answerChoices.get(2).resetAnswers);
        assertFalse(survey.taken);

        // A reward check reports back and ends the refresh.
        int checks = surveysChecked;
        controller.checkForRewards(new ArrayList<>(), callback);
        ParseServer.await(() -> surveysChecked > checks && !controller.refreshing);
    }

    private static void idle() {
        // Moves the main looper's clock forward 2 s, so that steps posted with a delay, such as
        // the automatic move after a radio answer, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static JSONObject completeRow() {
        try {
            JSONArray rows = ParseServer.find("TNSSurveyComplete", new JSONObject().put("survey_id", "101"));
            // An empty object when there is no single row lets optInt and optString return
            // defaults while waiting.
            return rows.length() == 1 ? rows.getJSONObject(0) : new JSONObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void takingTheSurveySavesProgressAppliesConditionsAndSubmits() throws Exception {
        TNSSurveyVO survey = check();
        controller.showSurvey(app, survey);
        // The activity is built from the intent that showSurvey started.
        TNSSurveyActivity activity = Robolectric.buildActivity(TNSSurveyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView question = activity.findViewById(R.id.question);
        RadioGroup radios = activity.findViewById(R.id.radio_holder);
        LinearLayout checkBoxes = activity.findViewById(R.id.check_box_answers);
        assertEquals("Do you watch the Moon?", question.getText().toString());

        // A radio answer moves on by itself; "Yes" brings the question that depends on it.
        ((RadioGroup) radios.getChildAt(0)).getChildAt(0).performClick();
        idle();
        assertEquals("When?", question.getText().toString());
        ParseServer.await(() -> completeRow().optInt("last_question") == 2);
        // Four questions give three commas; only question 1 has a pick so far, position 1.
        assertEquals("1,,,", completeRow().optString("answer_set"));
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), completeRow().optString("uuid"));

        // "Not sure" clears the other boxes; a plain answer clears "Not sure".
        checkBoxes.getChildAt(0).findViewById(R.id.checkbox).performClick();
        checkBoxes.getChildAt(2).findViewById(R.id.checkbox).performClick();
        assertFalse(((CheckBox) checkBoxes.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        checkBoxes.getChildAt(1).findViewById(R.id.checkbox).performClick();
        checkBoxes.getChildAt(0).findViewById(R.id.checkbox).performClick();
        assertFalse(((CheckBox) checkBoxes.getChildAt(2).findViewById(R.id.checkbox)).isChecked());
        activity.findViewById(R.id.continue_button).performClick();
        idle();

        // "Why not?" is skipped; the last question offers the two times chosen.
        assertEquals("Which time is best?", question.getText().toString());
        // answer_conditions 2 limits the last question to the two times checked in question 2.
        assertEquals(2, ((RadioGroup) radios.getChildAt(0)).getChildCount());
        // A second choice within the half second still submits once.
        ((RadioGroup) radios.getChildAt(0)).getChildAt(0).performClick();
        ((RadioGroup) radios.getChildAt(0)).getChildAt(1).performClick();
        idle();
        ParseServer.await(() -> !completed.isEmpty());
        // After the first event, the test waits another second and idles again, so that a second
        // submit would show up in the count.
        Thread.sleep(1000);
        idle();
        assertEquals(1, completed.size());
        assertSame(survey, completed.get(0).survey);
        assertTrue(survey.taken);
        JSONObject row = completeRow();
        assertTrue(row.getBoolean("complete"));
        // "1,1|2,,2" is Yes, both times, nothing for the skipped question, and position 2 from the
        // later of the two clicks.
        assertEquals("1,1|2,,2", row.getString("answer_set"));
    }

    @Test
    public void surveyAlreadyTakenOpensAsCompleted() throws Exception {
        // A completed row for this installation marks the survey as taken; its third field "1"
        // restores the first choice of question 3 as selected.
        ParseServer.create("TNSSurveyComplete", new JSONObject().put("survey_id", "101").put("complete", true).put("answer_set", "2,,1,1")
                .put("uuid", ParseInstallation.getCurrentInstallation().getInstallationId()));
        TNSSurveyVO survey = check();
        assertTrue(survey.taken);
        assertTrue(survey.questions.get(2).answerChoices.get(0).isSelected);
        assertFalse(controller.canShowTNSSurveyOrNotification());

        controller.showSurvey(app, survey);
        TNSSurveyActivity activity = Robolectric.buildActivity(TNSSurveyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_screen).getVisibility());
        assertEquals(app.getString(R.string.survey_completed_title), ((TextView) activity.findViewById(R.id.tvProgressTitle)).getText().toString());
    }

    @Test
    public void textSizeMenuResizesTheQuestion() throws Exception {
        // While the survey loads there is no question yet, and the menu still works.
        TNSSurveyActivity loading = Robolectric.buildActivity(TNSSurveyActivity.class).setup().get();
        loading.findViewById(R.id.menuButton).performClick();
        PopupMenu early = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(early).getOnMenuItemClickListener().onMenuItemClick(early.getMenu().findItem(R.id.large));

        controller.showSurvey(app, check());
        TNSSurveyActivity activity = Robolectric.buildActivity(TNSSurveyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.xlarge));
        // The xlarge size is 42 times the layout scale ratio, allowed to differ by 1 px.
        assertEquals(ScaleLayoutContent.getScaleRationWithDefault(activity) * 42, ((TextView) activity.findViewById(R.id.question)).getTextSize(), 1);
        assertEquals(TNSSurveyController.TEXT_SIZE_XLARGE, PreferenceManager.getDefaultSharedPreferences(app).getFloat("tns_survey_text_size_multiplier", 0), 0);
    }

    @Test
    public void dailyAlarmRemindsOfTheUntakenSurvey() throws Exception {
        // A second survey with no title or message of its own takes the caller's.
        JSONObject untitled = survey("104", "live", "eng");
        untitled.remove("survey_title");
        untitled.remove("survey_message");
        ParseServer.create("TNSCountrySurveyV2", untitled);
        TNSSurveyAlarmController.getInstance().notificationTitle = "Moon survey reminder";
        TNSSurveyAlarmController.getInstance().notificationMessage = "A survey waits";
        check();
        // The check schedules the reminder alarm, and its saved intent is delivered by calling
        // onReceive on a new receiver instance.
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
        Intent fired = shadowOf(alarm).getSavedIntent();
        // The system delivers the alarm to an instance of its own.
        new TNSSurveyAlarmController().onReceive(app, fired);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Both are due; the one notification left opens the survey that it names.
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        String opened = shadowOf(shown.contentIntent).getSavedIntent().getStringExtra(TNSSurveyActivity.EXTRA_ID);
        // Which survey the notification names is not fixed, so the test finds the named survey by
        // id and expects its own title for 101 and the reminder title for 104.
        TNSSurveyVO named = controller.getSurveys().get(controller.getSurveys().get(0).id.equals(opened) ? 0 : 1);
        assertEquals(named.survey_id == 101 ? "Moon survey 101" : "Moon survey reminder", shadowOf(shown).getContentTitle().toString());
        // The next reminder waits two days.
        notifications.cancelAll();
        // A second delivery straight away posts nothing.
        new TNSSurveyAlarmController().onReceive(app, fired);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void continueButtonsOfThePopUpAndTheDoneScreen() throws Exception {
        controller.selectSurvey(check().id);
        TNSSurveyDone done = Robolectric.buildActivity(TNSSurveyDone.class).setup().get();
        // The fragment supplies the survey_continue button; pressing it starts the survey activity
        // and finishes the done screen.
        done.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TNSSurveyFragment()).commitNow();
        done.findViewById(R.id.survey_continue).performClick();
        assertEquals(TNSSurveyActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        assertTrue(done.isFinishing());

        TNSSurveyDone second = Robolectric.buildActivity(TNSSurveyDone.class).setup().get();
        // continue_app_quest only finishes the screen.
        second.findViewById(R.id.continue_app_quest).performClick();
        assertTrue(second.isFinishing());
    }
}
