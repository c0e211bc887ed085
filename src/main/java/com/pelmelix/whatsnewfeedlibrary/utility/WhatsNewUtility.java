/*
 * Runs What's New feed and survey work off the main thread. Each static entry point makes a new
 * instance, posts one Runnable to that instance's own HandlerThread, and the Runnable quits the
 * thread as its last step. The feed check fetches JSON from a URL built from the shared
 * WhatsNewModel, caches the raw response in the app files directory, posts EventBus events, and
 * compares against the previous cache to raise a notification and set a preference flag. The
 * survey paths go through the TNSSurveyController singleton, turn surveys into What's New items,
 * and store them as JSON with Gson.
 */
package com.pelmelix.whatsnewfeedlibrary.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyController;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyStatusCallback;
import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyVO;
import com.pelmelix.whatsnewfeedlibrary.events.CheckWhatsNewCompleteEvent;
import com.pelmelix.whatsnewfeedlibrary.events.SurveysUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.events.WhatsNewNewItemsEvent;
import com.pelmelix.whatsnewfeedlibrary.events.WhatsNewUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewRewardItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewSurveyItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Loads, checks and caches What's New items and surveys on a background thread.
 * </p>
 */
public class WhatsNewUtility
{
	/**
	 * Static counter appended to each thread name so threads from different instances get distinct
	 * names.
	 */
	private static int ID = 0;
	private HandlerThread mainThread;
	private Handler mainHandler;
	/**
	 * Creates the thread and its Handler lazily on first use; getLooper blocks until the thread's
	 * looper exists, so the Handler is bound to the background thread.
	 */
	protected synchronized Handler getHandler() {
		if (mainThread == null) {
			mainThread = new HandlerThread("GetCrowdSourceDataHandlerThread" + ID++, -2);
			mainThread.start();
			final Looper threadLooper = mainThread.getLooper();
			mainHandler = new Handler(threadLooper);
		}
		return mainHandler;
	}
	/**
	 * Both names resolve inside the app's files directory through createAndSaveFile and
	 * readFileData.
	 */
	final String WHATS_NEW_FILENAME = "whats-new.json";
	final String CACHED_SURVEYS_FILENAME = "surveys.json";
	private static final String TAG = "WhatsNewUtility";

	/**
	 * Shared singleton supplying the feed URL, language, stage, the survey-type filter flag and
	 * the item store that every action adds to.
	 */
	WhatsNewModel whatsNewModel = WhatsNewModel.getInstance();

	/**
	 * Checks the What's New feed for new items on a background thread.
	 */
	public static void startActionCheckWhatsNew(Context context) {
		// A fresh instance per call means each action runs on its own thread; passing the
		// application context keeps the posted Runnable from holding a shorter-lived Context.
		WhatsNewUtility offlineService = new WhatsNewUtility();
		offlineService.handleActionCheckWhatsNew(context.getApplicationContext());
	}

	/**
	 * Loads the cached What's New items and surveys on a background thread.
	 */
	public static void startActionLoadWhatsNew(Context context) {
		WhatsNewUtility offlineService = new WhatsNewUtility();
		offlineService.handleActionLoadWhatsNew(context.getApplicationContext());
	}

	/**
	 * Checks for available surveys on a background thread.
	 */
	public static void startActionCheckForSurveys(Context context) {
		WhatsNewUtility offlineService = new WhatsNewUtility();
		offlineService.handleActionCheckForSurveys(context.getApplicationContext());
	}

	/**
	 * Saves the current surveys to the cache on a background thread.
	 */
	public static void startActionSaveSurveys(Context context) {
		WhatsNewUtility offlineService = new WhatsNewUtility();
		offlineService.handleActionSaveSurveys(context.getApplicationContext());
	}

	/**
	 * Drops pending messages, stops the looper and waits up to five seconds; nulling both fields
	 * lets a later getHandler call start a new thread.
	 */
	private void quitHandlerThread() {
		mainHandler.removeCallbacksAndMessages(null);
		try {
			mainThread.quit();
			mainThread.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mainHandler = null;
		mainThread = null;
	}

	/**
	 * Handle action CheckWhatsNew
	 */
	private void handleActionCheckWhatsNew(final Context ctx) {
		// The cache is read before the fetch because a non-empty fetch overwrites the file, and
		// the old items are needed for the comparison.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Load then check the updated URL for new WhatsNew items
				List<WhatsNewItem> oldItems = loadCachedWhatsNew(ctx);

				// For language "en" and stage 2 the request is the model URL followed by
				// ?language=en&stage=2.
				JSONObject json = getJSONFromUrl(whatsNewModel.whatsNewURL + "?language=" + whatsNewModel
						.whatsNewLanguage + "&stage=" + whatsNewModel.stageLevel, null);

				if (json != null) {
					JSONArray resultListJson;
					List<WhatsNewItem> newItems = new ArrayList<WhatsNewItem>();
					try {
						// A missing "success" key throws and is caught, and any value other than 1
						// skips parsing; either way newItems stays empty and nothing is saved or
						// posted.
						int success = json.getInt("success");
						// Convert results into JSON, then check if its a legit status
						if (success == 1) {
							resultListJson = json.getJSONArray("results");
							newItems = parseWhatsNewItems(resultListJson);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Only a non-empty feed replaces the cache, so an empty result list leaves the
					// previous file in place.
					if (newItems.size() > 0) {
						// The feed has some data, save it
						createAndSaveFile(ctx, WHATS_NEW_FILENAME, json.toString());

						// Updates any What's New lists with the new data
						EventBus.getDefault().post(new WhatsNewUpdateEvent(newItems));

						// Updates the convenience class
						whatsNewModel.addWhatsNewItems(newItems);

						// Compares with the previously saved data
						// if new items have appeared since last time notify the user with a system notification
						if (oldItems != null) {
							// Runs only when a cache existed, so the first successful fetch on a
							// device never raises a notification.
							List<WhatsNewItem> difference = WhatsNewItem.getDifference(oldItems, newItems);
							if (difference.size() > 0) {
								// set flags to notify the user
								EventBus.getDefault().post(new WhatsNewNewItemsEvent(difference));

								ArrayList<String> titleList = new ArrayList<String>();
								for (WhatsNewItem item : difference) {
									titleList.add(item.title);
								}

								WhatsNewContentBuilderUtility.whatsNewNewItemNotification(ctx, difference.size(),
										titleList.toArray(new String[0]));
								// The flag is persisted so the new-items state survives beyond
								// this thread; apply writes it asynchronously.
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean(WhatsNewModel.KEY_WHATS_NEW_NEW_ITEMS_AVAILABLE, true);
								editor.apply();
							}
						}
					}
					// else - nothing wrong but we have no data, ignore
				}

				// Posted on every path, including a failed fetch or parse, so listeners always
				// learn the check ended.
				EventBus.getDefault().post(new CheckWhatsNewCompleteEvent());

				quitHandlerThread();
			}
		});
	}

	/**
	 * Handle action LoadWhatsNew in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoadWhatsNew(final Context ctx) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				// Null when the cache file is missing, empty or unparsable, in which case no feed
				// event is posted.
				final List<WhatsNewItem> items = loadCachedWhatsNew(ctx);
				if (items != null) {
					whatsNewModel.addWhatsNewItems(items);
					EventBus.getDefault().post(new WhatsNewUpdateEvent(items));
				}

				// Load the cached survey items
				final List<TNSSurveyVO> cachedSurvey = loadCachedSurveys(ctx);

				// The cached list is handed to the controller before conversion; it may be null
				// when no survey cache exists, since Gson returns null for empty input.
				TNSSurveyController surveyController = TNSSurveyController.getInstance(ctx);
				surveyController.setSurveys(cachedSurvey);

				// Convert survey items into whats new items
				final List<WhatsNewItem> surveyItems = convertSurveyItems(ctx, cachedSurvey);
				if (surveyItems != null) {
					whatsNewModel.addWhatsNewItems(surveyItems);
					EventBus.getDefault().post(new WhatsNewUpdateEvent(surveyItems));
				}

				quitHandlerThread();
			}
		});
	}

	/**
	 * Returns null rather than an empty list when there is no usable cache, which lets the feed
	 * check skip its comparison.
	 */
	private List<WhatsNewItem> loadCachedWhatsNew(Context ctx) {
		String data = readFileData(ctx, WHATS_NEW_FILENAME);

		JSONObject json = null;
		if (data.length() > 0) {
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (json != null) {
			try {
				JSONArray resultListJson = json.getJSONArray("results");
				return parseWhatsNewItems(resultListJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

    /*
     * To exclude surveys of type 2 from the What's New list, checks for the type.
     */
    private List<TNSSurveyVO> filterSurveys(List<TNSSurveyVO> surveys) {
        // Removes through the iterator to avoid ConcurrentModificationException; the list passed
        // in is itself modified and returned, and with the flag off or a null list it comes back
        // unchanged.
        if (whatsNewModel.excludeSurveyType2 && surveys != null) {
            for (Iterator<TNSSurveyVO> iterator = surveys.iterator(); iterator.hasNext(); ) {
                TNSSurveyVO survey = iterator.next();
                if (survey.type == 2) {
                    iterator.remove();
                }
            }
        }
        return surveys;
    }
	
	/**
	 * Handle action SaveSurveys in the provided background thread
	 */
	private void handleActionSaveSurveys(final Context ctx) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				saveSurveysCache(ctx);
				quitHandlerThread();
			}
		});
	}

	/**
	 * Handle action CheckForSurveys in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionCheckForSurveys(final Context ctx) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				final TNSSurveyController surveyController = TNSSurveyController.getInstance(ctx);
				// The country code is set on the controller before checkSurvey runs.
				surveyController.countryCode = TNSSurveyController.getUserCountry(ctx);

				// Only onCheckSurveyStatusComplete does work; the other callbacks ignore their
				// survey or just log it.
				surveyController.checkSurvey(new TNSSurveyStatusCallback() {

					@Override
					public void onCheckSurveysComplete(TNSSurveyVO survey) {
					}

					@Override
					public void onCheckSurveyStatusComplete(TNSSurveyVO survey) {
						// The type filter is applied before conversion, so excluded surveys never
						// reach the model, the event or the cache.
						List<TNSSurveyVO> surveys = filterSurveys(surveyController.getSurveys());

						// Convert survey items into whats new items
						List<WhatsNewItem> surveyItems = convertSurveyItems(ctx, surveys);
						if (surveyItems != null) {
							whatsNewModel.addWhatsNewItems(surveyItems);
							EventBus.getDefault().post(new SurveysUpdateEvent(surveys));

							// Compares the previously stored surveys if any new items have appeared notify the user with a system notification
							List<TNSSurveyVO> oldSurveys = loadCachedSurveys(ctx);
							// Converting the old list also runs the reward check, so reward
							// notifications can fire here too.
							List<WhatsNewItem> oldSurveyItems = convertSurveyItems(ctx, oldSurveys);
							List<WhatsNewItem> difference = WhatsNewItem.getDifference(oldSurveyItems, surveyItems);
							if (difference.size() > 0) {
								// set flags to notify the user
								EventBus.getDefault().post(new WhatsNewNewItemsEvent(difference));
								ArrayList<String> titleList = new ArrayList<String>();
								for (WhatsNewItem item : difference) {
									titleList.add(item.title);
								}

								WhatsNewContentBuilderUtility.whatsNewNewItemNotification(ctx, difference.size(),
										titleList.toArray(new String[0]));
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean(WhatsNewModel.KEY_WHATS_NEW_NEW_ITEMS_AVAILABLE, true);
								editor.apply();
							}

							saveSurveysCache(ctx);
						}
					}

					@Override
					public void onSurveyQuestionsLoaded(TNSSurveyVO survey) {
						Log.i(TAG, "Survey Questions Loaded - " + survey.survey_id);
					}
				});
				// Runs as soon as checkSurvey returns; the callback body never posts to this
				// handler.
				quitHandlerThread();
			}
		});
	}

	/**
	 * Uses the same date pattern as the first parse attempt in loadCachedSurveys so saved dates
	 * read back. A null survey list is written by Gson as the text null, which loads back as null.
	 */
	private void saveSurveysCache(Context ctx) {
		GsonBuilder gsonb = new GsonBuilder();
		gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		Gson gson = gsonb.create();

		List<TNSSurveyVO> surveys = filterSurveys(TNSSurveyController.getInstance(ctx).getSurveys());
		if (surveys != null && surveys.size() > 0) {
			Log.i(TAG, "Save Surveys - " + surveys.get(0).id + ", " + surveys.get(0).taken + ", " + surveys.get(0).toString());
			Log.i(TAG, "Save Surveys - " + surveys.get(0).completedSurvey);
		}

		String data = gson.toJson(surveys);
		Log.i(TAG, "Save Surveys Data - " + data.length());
		createAndSaveFile(ctx, CACHED_SURVEYS_FILENAME, data);
	}

	/*
	 * Creates list of What's New Items out of survey data
	 */
	private List<WhatsNewItem> convertSurveyItems(Context ctx, List<TNSSurveyVO> surveys) {
		// Null input gives null and an empty list gives an empty list, letting callers tell no
		// cache apart from no surveys.
		if (surveys == null) {
			return null;
		}
		List<WhatsNewItem> surveyItems = new ArrayList<WhatsNewItem>();
		if (surveys != null) {
			for (int i = 0; i < surveys.size(); i++) {
				TNSSurveyVO survey = surveys.get(i);
				surveyItems.add(new WhatsNewSurveyItem(survey));

				// survey or reward complete
				if (survey.completedSurvey != null && survey.reward != null) {
					if (survey.reward.acceptanceDate.getTime() <= new Date().getTime()) {
						// Show the complete message
						WhatsNewRewardItem rewardItem = new WhatsNewRewardItem(survey);
						surveyItems.add(rewardItem);
						WhatsNewContentBuilderUtility.showWhatsNewRewardNotification(ctx, rewardItem);
					}
				}
			}
		}

		return surveyItems;
	}

	/**
	 * A default Gson is tried after any exception from the patterned one, so dates not matching
	 * the pattern can still be read. If both fail, the initial empty list is returned, while an
	 * empty or missing file yields null.
	 */
	private List<TNSSurveyVO> loadCachedSurveys(Context ctx) {
		ArrayList<TNSSurveyVO> cachedSurveys = new ArrayList<TNSSurveyVO>();
		String data = readFileData(ctx, CACHED_SURVEYS_FILENAME);

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Gson gson = gsonBuilder.create();
		try {
			cachedSurveys = gson.fromJson(data, new TypeToken<ArrayList<TNSSurveyVO>>() {
			}.getType());
		} catch (Exception e) {
			gson = new Gson();
			try {
				cachedSurveys = gson.fromJson(data, new TypeToken<ArrayList<TNSSurveyVO>>() {
				}.getType());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		if (cachedSurveys != null && cachedSurveys.size() > 0) {
			Log.i(TAG, "Load Surveys - " + cachedSurveys.get(0).id + ", " + cachedSurveys.get(0).taken + ", " + cachedSurveys.get(0).toString());
			Log.i(TAG, "Load Surveys - " + cachedSurveys.get(0).completedSurvey);
		}
		return cachedSurveys;
	}

	/**
	 * An item whose WhatsNewItem constructor throws is skipped, but a non-object array element
	 * makes getJSONObject throw to the caller.
	 */
	private List<WhatsNewItem> parseWhatsNewItems(JSONArray resultListJson) throws JSONException {
		ArrayList<WhatsNewItem> items = new ArrayList<WhatsNewItem>();
		for (int i = 0; i < resultListJson.length(); i++) {
			JSONObject jsonObject = resultListJson.getJSONObject(i);
			try {
				items.add(new WhatsNewItem(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return items;
	}

	/**
	 * FileWriter without append truncates, so each save replaces the whole file. Returns false on
	 * an I/O error; no caller here checks the result.
	 */
	private boolean createAndSaveFile(Context ctx, String filename, String data) {
		File file;
		try {
			file = new File(ctx.getApplicationContext().getFilesDir(), filename);
			try (FileWriter fos = new FileWriter(file)) {
				fos.write(data);

				// It's important to flush, otherwise next time the file might still be empty
				fos.flush();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Reads the whole file into a buffer sized by available() and decodes it with the platform
	 * default charset. Returns an empty string when the file is missing or on an I/O error, which
	 * callers treat as no cache.
	 */
	String readFileData(Context ctx, String filename) {
		try {
			File rssFile = new File(ctx.getApplicationContext().getFilesDir(), filename);
			if (rssFile.exists()) {
				try (FileInputStream fos = new FileInputStream(rssFile)) {
					byte[] buf = new byte[fos.available()];
					fos.read(buf);
					return new String(buf);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns null on a malformed URL or any I/O error, which for HttpURLConnection includes an
	 * error HTTP status raised by getInputStream. Returns null as well when the body is not a JSON
	 * object; disconnect in finally runs even on the early returns.
	 */
	public JSONObject getJSONFromUrl(String url, List params) {
		JSONObject jObj = null;
		String json = "";
		HttpURLConnection httpcon = null;

		// Making HTTP request
		try {
			URL urlObj = new URL(url);

			httpcon = (HttpURLConnection) urlObj.openConnection();

			BufferedInputStream is2 = new BufferedInputStream(httpcon.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(is2));
			// available() only sets the builder's starting capacity; the loop reads the full body
			// regardless.
			StringBuilder sb = new StringBuilder(is2.available());
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				// readLine strips line endings, so a newline is appended to keep the text's line
				// structure before parsing.
				sb.append('\n');
			}
			json = sb.toString();
		} catch (MalformedURLException e) {
			Log.e("JSON Parser", "Error due to a malformed URL " + e.toString());
			return null;
		} catch (IOException e) {
			Log.e("JSON Parser", "IO error " + e.toString());
			return null;

		} finally {
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}

		// try parse the string to a JSON object
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		return jObj;
	}
}
