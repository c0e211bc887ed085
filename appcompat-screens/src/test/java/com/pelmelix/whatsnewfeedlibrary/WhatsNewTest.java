/*
 * Drives the what's-new feed pipeline end to end against a node process that serves a JSON file
 * the tests rewrite between fetches. Each test points the model singleton at that local server and
 * registers itself on the default EventBus, collecting every posted event into a list. It then
 * starts an action through WhatsNewUtility, the intent service or the alarm receiver, and polls
 * with ParseServer.await until that action's final event appears. Only then does it assert on the
 * model, the cache files in the app's files directory, notifications and the rows of
 * WhatsNewActivity. Survey tests first seed the survey tables through ParseServer, so feed and
 * survey items meet in one list.
 */
package com.pelmelix.whatsnewfeedlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.surveysystemlibrary.tnssurvey.ParseServer;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyActivity;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyController;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyRewardVO;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyComplete;
import com.pelmelix.surveysystemlibrary.tnssurvey.events.SurveysUpdatedEvent;
import com.pelmelix.whatsnewfeedlibrary.activity.RewardActivity;
import com.pelmelix.whatsnewfeedlibrary.activity.WhatsNewActivity;
import com.pelmelix.whatsnewfeedlibrary.events.CheckWhatsNewCompleteEvent;
import com.pelmelix.whatsnewfeedlibrary.events.SurveysUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.events.WhatsNewNewItemsEvent;
import com.pelmelix.whatsnewfeedlibrary.events.WhatsNewUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.example.WhatsNewExampleActivity;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewRewardItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewSurveyItem;
import com.pelmelix.whatsnewfeedlibrary.service.WhatsNewIntentService;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewContentBuilderUtility;
import com.pelmelix.whatsnewfeedlibrary.utility.WhatsNewUtility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewTest {
    /**
     * The same port is passed to the server process and built into every feed URL, thumbnail, item
     * link and reward link below.
     */
    private static final int PORT = 8199;
    private static File feed;
    private static Process feedServer;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();

    /** The stand-in feed server of stubs/, serving a data file that the tests write. */
    @BeforeClass
    public static void startFeedServer() throws Exception {
        // The server is given this file's path, so rewriting the file changes what the next
        // request returns without restarting the process.
        feed = File.createTempFile("feed", ".json");
        writeFeed(item("moon-1", 1765843200000L), item("moon-2", 1766448000000L));
        // The script path is relative to the test JVM's working directory, and "node" is looked up
        // on the PATH, so both must hold where the tests run.
        feedServer = new ProcessBuilder("node", "../stubs/whats-new-feed/server.js", String.valueOf(PORT), feed.getPath())
                .redirectErrorStream(true).start();
        // read() blocks until the process prints its first byte or exits, so no test sends a
        // request before the server has produced output.
        feedServer.getInputStream().read();
    }

    @AfterClass
    public static void stopFeedServer() {
        feedServer.destroy();
        feed.delete();
    }

    private static JSONObject item(String id, long date) throws Exception {
        // Language "eng" matches whatsNewLanguage set in setUp, and thumbnail and url point back
        // at the local server.
        return new JSONObject().put("id", id).put("language", "eng").put("stage", "live").put("title", "Title " + id)
                .put("description", "About " + id).put("date", date).put("thumbnail", "http://127.0.0.1:" + PORT + "/thumbnail.png").put("url", "http://127.0.0.1:" + PORT + "/" + id);
    }

    private static void writeFeed(Object... items) throws Exception {
        try (FileWriter writer = new FileWriter(feed)) {
            // FileWriter truncates the file, so each call replaces the whole feed with a JSON
            // array of exactly the given objects.
            writer.write(new JSONArray(Arrays.asList(items)).toString());
        }
    }

    /**
     * With EventBus's default event inheritance, a subscriber for Object receives every posted
     * event, so the list is a log of everything posted during the test.
     */
    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Tests rewrite the feed, so it is reset to the two base items before each one.
        writeFeed(item("moon-1", 1765843200000L), item("moon-2", 1766448000000L));
        WhatsNewModel model = WhatsNewModel.getInstance();
        model.appContext = app;
        model.whatsNewURL = "http://127.0.0.1:" + PORT + "/whats-new";
        model.whatsNewLanguage = "eng";
        // Registration follows the model setup; tearDown's unregister keeps earlier test instances
        // from staying subscribed on the shared default bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unchecked")
    private <T> T last(Class<T> type) {
        // Scans from the end so the most recent event of the type wins; null means none was
        // posted, which tests use to assert that something did not happen.
        for (int i = events.size() - 1; i >= 0; i--) if (type.isInstance(events.get(i))) return (T) events.get(i);
        return null;
    }

    private void checkFeed() throws Exception {
        // Clearing first makes the wait below end on this run's completion event, not on one left
        // from an earlier call.
        events.clear();
        WhatsNewUtility.startActionCheckWhatsNew(app);
        ParseServer.await(() -> last(CheckWhatsNewCompleteEvent.class) != null);
    }

    /** Loads the caches; the load ends by handing the cached surveys to the survey controller. */
    private void load() throws Exception {
        events.clear();
        WhatsNewUtility.startActionLoadWhatsNew(app);
        // SurveysUpdatedEvent comes from the survey library; waiting for it means every event of
        // the load has been posted before the caller asserts.
        ParseServer.await(() -> last(SurveysUpdatedEvent.class) != null);
    }

    @Test
    public void checkFetchesCachesAndAnnouncesNewerItems() throws Exception {
        checkFeed();
        assertEquals(2, last(WhatsNewUpdateEvent.class).items.size());
        assertEquals(2, WhatsNewModel.getInstance().getWhatsNewItems().size());
        assertTrue(new File(app.getFilesDir(), "whats-new.json").exists());
        assertNull("the first fetch has nothing to compare with", last(WhatsNewNewItemsEvent.class));

        // Five entries: moon-4 has a larger timestamp than any cached item, moon-0 a smaller one,
        // and "no-url" has no title, date or link. The asserts expect only moon-4 to be announced
        // and four items kept, so moon-0 is stored but not new, and "no-url" is dropped.
        writeFeed(item("moon-1", 1765843200000L), item("moon-2", 1766448000000L), item("moon-4", 1767052800000L),
                item("moon-0", 1700000000000L), new JSONObject().put("id", "no-url").put("language", "eng").put("stage", "live"));
        checkFeed();
        List<WhatsNewItem> added = last(WhatsNewNewItemsEvent.class).items;
        assertEquals(1, added.size());
        assertEquals("moon-4", added.get(0).id);
        assertEquals(4, WhatsNewModel.getInstance().getWhatsNewItems().size());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification title counts the newly announced items, here one.
        assertEquals("1 new item", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(WhatsNewModel.KEY_WHATS_NEW_NEW_ITEMS_AVAILABLE, false));
    }

    @Test
    public void feedErrorsLeaveTheCacheAlone() throws Exception {
        checkFeed();
        File cache = new File(app.getFilesDir(), "whats-new.json");
        // The cache length is kept as a fingerprint to show that a failed fetch leaves the file
        // untouched.
        long cached = cache.length();
        // The data file breaks, so the server answers success 0.
        try (FileWriter writer = new FileWriter(feed)) {
            writer.write("[{");
        }
        checkFeed();
        // A failed fetch posts no update event, yet still posts the completion event that
        // checkFeed waits for.
        assertNull(last(WhatsNewUpdateEvent.class));
        assertEquals(cached, cache.length());

        // A cache that is not JSON loads as no items.
        try (FileWriter writer = new FileWriter(cache)) {
            // The text begins like a successful response, so loading has to fail on the truncated
            // array itself; the load still ends with SurveysUpdatedEvent, which is what load()
            // waits for.
            writer.write("{\"success\":1,\"results\":[");
        }
        load();
        assertNull(last(WhatsNewUpdateEvent.class));
    }

    @Test
    public void loadReadsTheCachedFeedAndSurveys() throws Exception {
        checkFeed();
        // Emptying the model makes the two items asserted below come from the cache file, not from
        // memory.
        WhatsNewModel.getInstance().clearWhatsNewItems();
        load();
        assertEquals(2, last(WhatsNewUpdateEvent.class).items.size());
        assertEquals(2, WhatsNewModel.getInstance().getWhatsNewItems().size());
    }

    private void seedSurvey() throws Exception {
        // All three tables are cleared so that surveys or completions created by earlier tests
        // cannot add rows.
        ParseServer.clear("TNSCountrySurveyV2", "TNSSurveyQuestions", "TNSSurveyComplete");
        // survey_id "201" links this row to the question rows below; the survey is later read back
        // with the number 201.
        ParseServer.create("TNSCountrySurveyV2", new JSONObject().put("survey_id", "201").put("active", true).put("stage", "live")
                .put("country_code", "global").put("package_name", "all").put("language_code", "eng")
                .put("survey_title", "Night sky survey").put("survey_message", "Two questions"));
        for (int number = 1; number <= 2; number++) {
            ParseServer.create("TNSSurveyQuestions", new JSONObject().put("survey_id", "201").put("question_number", number)
                    .put("question_type", 0).put("question", "Question " + number).put("number_of_answers", 2)
                    .put("answer_1", "Yes").put("answer_2", "No"));
        }
    }

    @Test
    public void surveysBecomeItemsAndAreSaved() throws Exception {
        seedSurvey();
        WhatsNewUtility.startActionCheckForSurveys(app);
        // SurveysUpdateEvent belongs to the feed library and differs from the survey library's
        // SurveysUpdatedEvent used by load().
        ParseServer.await(() -> last(SurveysUpdateEvent.class) != null);
        assertEquals("Night sky survey", last(SurveysUpdateEvent.class).surveys.get(0).survey_title);
        WhatsNewItem item = WhatsNewModel.getInstance().getWhatsNewItems().iterator().next();
        assertTrue(item instanceof WhatsNewSurveyItem);
        assertEquals(2, ((WhatsNewSurveyItem) item).survey.questions.size());

        // The file is deleted first, so the wait below passes only once the save action has
        // written it again.
        new File(app.getFilesDir(), "surveys.json").delete();
        WhatsNewUtility.startActionSaveSurveys(app);
        ParseServer.await(() -> new File(app.getFilesDir(), "surveys.json").length() > 0);
        // Clearing the controller makes the survey read after load() come from surveys.json.
        TNSSurveyController.getInstance(app).setSurveys(null);
        load();
        TNSSurveyVO cached = TNSSurveyController.getInstance(app).getSurveys().get(0);
        assertEquals(201, cached.survey_id);
        assertEquals("Question 2", cached.questions.get(1).question);
    }

    @Test
    public void surveyWithoutTitleOrMessageListsAsAnEmptyRow() throws Exception {
        ParseServer.clear("TNSCountrySurveyV2", "TNSSurveyQuestions", "TNSSurveyComplete");
        // This survey row has neither survey_title nor survey_message.
        ParseServer.create("TNSCountrySurveyV2", new JSONObject().put("survey_id", "202").put("active", true).put("stage", "live")
                .put("country_code", "global").put("package_name", "all").put("language_code", "eng"));
        ParseServer.create("TNSSurveyQuestions", new JSONObject().put("survey_id", "202").put("question_number", 1)
                .put("question_type", 0).put("question", "Question 1").put("number_of_answers", 2).put("answer_1", "Yes").put("answer_2", "No"));
        // The feed is fetched first so the list holds feed rows beside the survey row.
        checkFeed();
        WhatsNewUtility.startActionCheckForSurveys(app);
        ParseServer.await(() -> last(SurveysUpdateEvent.class) != null);

        RecyclerView list = Robolectric.buildActivity(WhatsNewActivity.class).setup().get().findViewById(R.id.whats_new_list);
        // Three rows: the untitled survey shows an empty title and sorts above both feed items,
        // which follow newest first.
        assertArrayEquals(new String[]{"", "Title moon-2", "Title moon-1"}, shownTitles(list, 3));
    }

    /** Waits for the list to hold count rows, lays it out and reads the rows' titles. */
    private static String[] shownTitles(RecyclerView list, int count) throws Exception {
        // Waiting for the adapter count is not enough: idling the main looper runs the posted
        // updates, and measuring plus a tall layout attaches a child view for each of the count
        // rows, so child index matches row position.
        ParseServer.await(() -> list.getAdapter().getItemCount() == count);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
        return titles;
    }

    @Test
    public void screenListsNewestFirstAndOpensEachKindOfRow() throws Exception {
        checkFeed();
        TNSSurveyVO survey = new TNSSurveyVO();
        survey.id = "s-1";
        survey.survey_title = "Survey row";
        survey.createdAt = new Date(1766000000000L);
        survey.completedSurvey = new TNSSurveyComplete();
        survey.completedSurvey.id = "done-9";
        survey.reward = new TNSSurveyRewardVO();
        survey.reward.id = "r-1";
        survey.reward.title = "Reward row";
        survey.reward.url = "http://127.0.0.1:" + PORT + "/reward";
        survey.reward.acceptanceDate = new Date(1767500000000L);
        // The controller holds the same survey object that both rows below wrap.
        TNSSurveyController.getInstance(app).setSurveys(new ArrayList<>(Arrays.asList(survey)));
        // One survey yields two rows: its survey item and its reward item.
        WhatsNewModel.getInstance().addWhatsNewItems(Arrays.asList(new WhatsNewSurveyItem(survey), new WhatsNewRewardItem(survey)));

        ActivityController<WhatsNewActivity> screen = Robolectric.buildActivity(WhatsNewActivity.class).setup();
        WhatsNewActivity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.whats_new_list);
        // Expected order is by descending time: the reward's acceptance time 1767500000000 is
        // above moon-2's 1766448000000, which is above the survey's createdAt 1766000000000, which
        // is above moon-1's 1765843200000.
        assertArrayEquals(new String[]{"Reward row", "Title moon-2", "Survey row", "Title moon-1"}, shownTitles(list, 4));

        // The welcome pop-up offers the survey, once.
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        welcome.dismiss();

        // Row 1 is a feed item and opens its link with ACTION_VIEW; row 2 is the survey and opens
        // TNSSurveyActivity; row 0 is the reward and passes the completed survey's id.
        list.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        list.getChildAt(2).performClick();
        assertEquals(TNSSurveyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        list.getChildAt(0).performClick();
        Intent reward = shadowOf(app).getNextStartedActivity();
        assertEquals("done-9", reward.getStringExtra(RewardActivity.EXTRA_COMPLETED_SURVEY_ID));
        // Given that extra, RewardActivity stays open after setup instead of finishing.
        assertFalse(Robolectric.buildActivity(RewardActivity.class, reward).setup().get().isFinishing());

        // A re-fetch that renames an item shows the new title in the open list.
        writeFeed(item("moon-1", 1765843200000L).put("title", "Renamed"), item("moon-2", 1766448000000L));
        checkFeed();
        // Row 3 is moon-1, the oldest item, and the open list shows its new title without being
        // rebuilt.
        assertEquals("Renamed", shownTitles(list, 4)[3]);

        screen.pause().stop().destroy();
        // A second screen runs its whole life cycle, and the latest dialog is still the first one,
        // so the welcome pop-up did not appear again.
        Robolectric.buildActivity(WhatsNewActivity.class).setup().pause().stop().destroy();
        assertSame(welcome, ShadowDialog.getLatestDialog());
    }

    @Test
    public void surveyReminderShowsOnceAndStartsTheSurvey() {
        TNSSurveyVO survey = new TNSSurveyVO();
        survey.id = "s-2";
        survey.survey_id = 301;
        TNSSurveyController.getInstance(app).setSurveys(new ArrayList<>(Arrays.asList(survey)));
        WhatsNewContentBuilderUtility.showWhatsNewSurveyReminder(app);
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is the one that starts the survey; idling the main looper lets the
        // start run before it is checked.
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TNSSurveyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        WhatsNewContentBuilderUtility.showWhatsNewSurveyReminder(app);
        // The second call shows no new dialog, so the reminder appears at most once.
        assertSame(reminder, ShadowDialog.getLatestDialog());
    }

    @Test
    public void exampleSetsTheDailyCheckThatReachesTheReceiver() throws Exception {
        Robolectric.buildActivity(WhatsNewExampleActivity.class).setup();
        assertEquals(WhatsNewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The URL is set again after the example activity has run, so the broadcast's check
        // reaches the local server whatever the example configured.
        WhatsNewModel.getInstance().whatsNewURL = "http://127.0.0.1:" + PORT + "/whats-new";
        // Instead of advancing the clock, the saved intent of the scheduled alarm's PendingIntent
        // is broadcast directly to reach the receiver.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        app.sendBroadcast(alarm);
        ParseServer.await(() -> last(CheckWhatsNewCompleteEvent.class) != null);
        assertEquals(2, last(WhatsNewUpdateEvent.class).items.size());
    }

    @Test
    public void intentServiceRunsItsActions() throws Exception {
        Intent check = new Intent(app, WhatsNewIntentService.class).setAction(WhatsNewIntentService.ACTION_CHECK_WHATS_NEW);
        // Each built service gets its own start id, 1 here and 2 below, with no flags.
        Robolectric.buildService(WhatsNewIntentService.class, check).create().startCommand(0, 1);
        ParseServer.await(() -> last(CheckWhatsNewCompleteEvent.class) != null);
        WhatsNewModel.getInstance().clearWhatsNewItems();
        events.clear();
        Intent load = new Intent(app, WhatsNewIntentService.class).setAction(WhatsNewIntentService.ACTION_LOAD_WHATS_NEW);
        Robolectric.buildService(WhatsNewIntentService.class, load).create().startCommand(0, 2);
        ParseServer.await(() -> last(SurveysUpdatedEvent.class) != null);
        // The two items come from the cache written by the check, since the model was emptied in
        // between.
        assertEquals(2, WhatsNewModel.getInstance().getWhatsNewItems().size());
    }

    @Test
    public void differenceKeepsItemsNewerThanTheNewestOld() {
        // Worked example: the newest old date is 3000 (id "b"). "older" at 2000 is not newer, so
        // it drops. "same" at 5000 is newer but reuses id "b", so it drops. "newer" at 4000 is
        // kept. With no old items everything is kept; with null old the result is empty.
        WhatsNewItem old1 = new WhatsNewItem(), old2 = new WhatsNewItem(), same = new WhatsNewItem(), newer = new WhatsNewItem(), older = new WhatsNewItem();
        old1.id = "a"; old1.date = new Date(1000);
        old2.id = "b"; old2.date = new Date(3000);
        same.id = "b"; same.date = new Date(5000);
        newer.id = "c"; newer.date = new Date(4000);
        older.id = "d"; older.date = new Date(2000);
        assertEquals(Arrays.asList(newer), WhatsNewItem.getDifference(new ArrayList<>(Arrays.asList(old1, old2)),
                new ArrayList<>(Arrays.asList(older, same, newer))));
        assertEquals(Arrays.asList(older), WhatsNewItem.getDifference(new ArrayList<WhatsNewItem>(), new ArrayList<>(Arrays.asList(older))));
        assertTrue(WhatsNewItem.getDifference(null, Arrays.asList(newer)).isEmpty());
    }
}
