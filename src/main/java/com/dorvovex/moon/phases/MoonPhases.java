/*
 * Shows the moon phase for either the live current time or a user-chosen date, and lets the user
 * move through days by dragging, flinging, the d-pad or menu actions. changeDate is the central
 * path: it computes a Mooninfo from the date and the last known coordinates, then animates
 * moonView, updates infoSwitcher and pans the background. In live mode, nowCallback re-runs
 * changeDate(null) every 90 ms until live mode ends or the activity pauses. Setup is posted from
 * onCreate so that the background exists before loadPreferences reads it, and currentDate is set
 * before the touch listener can move it.
 */
package com.dorvovex.moon.phases;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MoonPhases extends SherlockFragmentActivity {
	public static int phases[] = new int[] {
		R.string.waxing_crescent,
		R.string.first_quater,
		R.string.waxing_gibbous,
		R.string.full_moon,
		R.string.waning_gibbous,
		R.string.last_quater,
		R.string.waning_crescent,
		R.string.new_moon
	};

	/**
	 * Intent action that onNewIntent answers by returning to the live current time.
	 */
	public static String
		ACTION_NOW = "MoonPhasesActionNow";

	private MoonView moonView;
	private BackgroundDrawable background;
	private InfoSwitcher infoSwitcher;
	/**
	 * True while the live clock is shown; cleared by any explicit date and by the first touch step
	 * in addCurrentDate.
	 */
	public boolean isNow;
	/**
	 * Null until the first changeDate; key, menu and touch code clone or mutate it, so they rely
	 * on the posted setup having run.
	 */
	private GregorianCalendar currentDate = null;
	/**
	 * Stops the live tick loop and tells onResume to restart it.
	 */
	private boolean isPaused = false;
	/**
	 * Stay 0 when no location is known, which the auto hemisphere setting treats as north because
	 * 0 >= 0.
	 */
	private double lastLatitude = 0, lastLongitude = 0;
	/**
	 * Phase target of the last drag step; -1 makes a slow release skip the snap animation.
	 */
	private double touchPhase = -1;
	ShareActionProvider shareImageProvider;

	private Runnable nowCallback = new Runnable() {
		@Override
		public void run(){
			// Returning here without reposting ends the loop, so it must be restarted explicitly,
			// as onResume does.
			if (!isNow || isPaused) return;
			if (!background.isAnimating()) background.animate(-0.5f, -1);
			changeDate(null);
			// Dropping any queued copy, such as the one changeDate posts at 500 ms, keeps a single
			// tick chain.
			moonView.removeCallbacks(nowCallback);
			moonView.postDelayed(nowCallback, 90);
		}
	};

	private void changeDate(GregorianCalendar date) {
		boolean fastAnimate = false;

		if (date == null) {
			date = new GregorianCalendar();

			if (isNow && currentDate != null) {
				// Ticks arrive every 90 ms but only redraw when the clock second changes.
				if (date.get(Calendar.SECOND) == currentDate.get(Calendar.SECOND)) return;
				fastAnimate = true;
			} else {
				// First entry into live mode starts the tick chain.
				isNow = true;
				moonView.postDelayed(nowCallback, 500);
			}
		}
		else isNow = false;

		boolean forward = true;
		// Only a strictly earlier date counts as backward; an equal time animates forward.
		if (currentDate != null && currentDate.getTimeInMillis() > date.getTimeInMillis()) forward = false;
		currentDate = date;
		Mooninfo info = Mooninfo.getPhaseInfo(date, lastLatitude, lastLongitude);
		// Ticks animate with zero duration; a user-chosen date gets 1000 ms.
		int time = moonView.animateTo(info.rawPhase, fastAnimate ? 0 : 1000, 0, forward ? MoonView.FORWARD : MoonView.BACKWARD);
		infoSwitcher.setInfo(date, info, forward, fastAnimate);
		// Background pans 10 against the direction of travel, only when the moon view reports a
		// nonzero animation time.
		if (time > 0) background.animate(10 * (forward ? -1 : 1), time);
	}

	private void showPicker() {
		DatePickerFragment datePicker = new DatePickerFragment();
		// Picker opens on the shown date; a chosen date goes through changeDate and leaves live
		// mode.
		datePicker.set(currentDate).setOn(new DatePickerFragment.OnDateListener() {
			@Override
			public void onDateSet(GregorianCalendar date) {
				changeDate(date);
			}
		});
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		currentDate = null;

		if (savedInstanceState != null) {
			isNow = savedInstanceState.getBoolean("isNow", true);
			long date = savedInstanceState.getLong("currentDate", -1);
			// -1 marks no saved date; a live session discards its saved time so changeDate(null)
			// rebuilds it from the clock.
			if (date != -1 && !isNow) {
				currentDate = new GregorianCalendar();
				currentDate.setTimeInMillis(date);
			}

			lastLatitude = savedInstanceState.getDouble("lastLatitude", 0);
			lastLongitude = savedInstanceState.getDouble("lastLongitude", 0);
		}

		setContentView(R.layout.main);
		
		moonView = (MoonView) findViewById(R.id.moon_view);
		infoSwitcher = new InfoSwitcher(this);

		final LinearLayout root = (LinearLayout) findViewById(R.id.root);
		// Posting defers this until after onCreate returns; backgroundInit must precede
		// loadPreferences, and the listener is attached only after currentDate is set.
		root.post(new Runnable() {
			@Override
			public void run() {
				backgroundInit();
				changeDate(currentDate);
				root.setOnTouchListener(new TouchListener(MoonPhases.this));
				loadPreferences();
			}
		});

		// Runs synchronously before the posted setup, so the first phase uses fresh coordinates
		// when a last-known location exists.
		updateLocation();
	}

	@SuppressLint("NewApi")
	private void backgroundInit() {
		LinearLayout root = (LinearLayout) findViewById(R.id.root);
		background = new BackgroundDrawable(this);

		// Platforms without setBackground throw NoSuchMethodError and fall back to the older
		// setter.
		try {
			root.setBackground(background);
		} catch (NoSuchMethodError nsme) {
			root.setBackgroundDrawable(background);
		}
	}

	private void updateLocation() {
		Location lastLocation = getLocation();
		if (lastLocation != null) {
			lastLatitude = lastLocation.getLatitude();
			lastLongitude = lastLocation.getLongitude();
			// Coordinates are also stored as floats in the private last_location preferences file.
			SharedPreferences settings = getSharedPreferences("last_location", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat("latitude", (float)lastLatitude);
			editor.putFloat("longitude", (float)lastLongitude);
			editor.commit();
		}
	}

	/**
	 * GPS is tried only when the network lookup throws, not when it returns null; a null result
	 * leaves the coordinates unchanged.
	 */
	private Location getLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location networkLocation = null;
		try {
			networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ignore) {
			try {
				networkLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception ignoring) {
			}
		}
		return networkLocation;
	}

	public void onMoveDown() {
		// A nonzero day offset from moveStop is applied to the date; zero clears touchPhase so the
		// release does not snap.
		int offset = moonView.moveStop();
		if (offset == 0) {
			touchPhase = -1;
		} else {
			addCurrentDate(offset);
			Mooninfo info = Mooninfo.getPhaseInfo(currentDate, lastLatitude, lastLongitude);
			touchPhase = info.rawPhase;
			infoSwitcher.setInfo(currentDate, info, offset > 0, true);
		}

	}

	public void onMove(float delta) {
		boolean forward = delta > 0;
		// Whatever nonzero offset move returns is added to the date as days, updating the moon and
		// info immediately.
		int offset = moonView.move(Math.abs(delta), forward, true);
		background.animate(delta, 0);

		if (offset != 0) {
			addCurrentDate(offset);
			Mooninfo info = Mooninfo.getPhaseInfo(currentDate, lastLatitude, lastLongitude);
			touchPhase = info.rawPhase;
			info.forward = offset > 0;
			moonView.setProgress(info.rawPhase);
			infoSwitcher.setInfo(currentDate, info, offset > 0, true);
		}
	}

	private void addCurrentDate(int offset) {
		// Leaving live mode pins the time to 23:59, so live 10:15 on the 3rd stepped +2 becomes
		// 23:59 on the 5th; later steps keep 23:59.
		if (isNow) {
			isNow = false;
			currentDate.set(Calendar.HOUR_OF_DAY, 23);
			currentDate.set(Calendar.MINUTE, 59);
		}
		currentDate.add(Calendar.DATE, offset);
	}

	public void onMoveUp(boolean clicked, float velocity) {
		// Speeds above 10 count as a fling; slower releases only settle on the last drag phase.
		if (Math.abs(velocity) > 10) {
			boolean forward = velocity > 0;
			int offset = moonView.move(Math.abs(velocity), forward, false);
			addCurrentDate(offset);
			Mooninfo info = Mooninfo.getPhaseInfo(currentDate, lastLatitude, lastLongitude);
			touchPhase = info.rawPhase;
			// Fling timing: offset 60 gives 65 frames, and loops = floor(60 / SYNMONTH - 0.2), so
			// extra full turns start only beyond 1.2 synodic months; max clamps small offsets'
			// negative loops to 0.
			int duration = (Math.abs(offset) + 5) * MoonView.FRAME_DURATION;
			int loops = (int)Math.floor(Math.abs(offset) / Mooninfo.SYNMONTH - 0.2);
			int time = moonView.animateTo(info.rawPhase, duration, Math.max(loops, 0), offset != 0 ? (forward ? MoonView.FORWARD : MoonView.BACKWARD) : 0);
			if (offset != 0) {
				background.animate(velocity / 5, time);
				infoSwitcher.setInfo(currentDate, info, offset > 0, false);
			}
		} else {
			// A click snaps in 1 frame, a slow release in 5.
			int frames = clicked ? 1 : 5;
			if (touchPhase != -1) moonView.animateTo(touchPhase, frames * MoonView.FRAME_DURATION, 0, 0);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;

		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			handled = true;
			int offset = (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) ? -1 : 1;
			// Steps one day from a 23:59 copy, left going back, and leaves live mode through
			// changeDate.
			GregorianCalendar newDate = (GregorianCalendar) currentDate.clone();
			newDate.set(Calendar.HOUR_OF_DAY, 23);
			newDate.set(Calendar.MINUTE, 59);
			newDate.add(Calendar.DATE, offset);
			changeDate(newDate);
		} else handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Hides the rating entry when Platform.isAmazon reports true.
		if (Platform.isAmazon()) {
			final MenuItem rate = menu.findItem(R.id.menu_rate);
			rate.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.moon, menu);
		MenuItem item = menu.findItem(R.id.menu_share);
		shareImageProvider = (ShareActionProvider) item.getActionProvider();
		// A null history file name keeps share choices from being persisted.
		shareImageProvider.setShareHistoryFileName(null);
		updateShareIntent();

	    return true;
	}

	public void updateShareIntent() {
		// Runs from both menu creation and loadPreferences; whichever comes last, once all parts
		// exist, sets the intent.
		if (shareImageProvider == null || infoSwitcher == null || moonView == null || infoSwitcher.shareIntentText == null) return;

		String text = infoSwitcher.shareIntentText;
		// The image path uses the frame of the info that the text names, plus one, and a 1/0 flag
		// for the hemisphere rotation.
		int image = MoonView.getProgressFrame(infoSwitcher.lastInfo.rawPhase) + 1;
		Intent shareIntent = new Intent (Intent.ACTION_SEND);
		Uri.Builder builder = Uri.parse("content://com.dorvovex.moon.phases.ImageProvider/image/" + image + "/" + (moonView.isRotated() ? "1" : "0")).buildUpon();
		builder.appendQueryParameter("name", "moon-" + infoSwitcher.shareIntentDate + ".png");
		Uri uri = builder.build();
		shareIntent.setType("image/png");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareImageProvider.setShareIntent(shareIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.menu_today:
				changeDate(null);
			break;

			case R.id.menu_choose_date:
				showPicker();
			break;

			case R.id.menu_full_moon:
			case R.id.menu_new_moon:
				int phase;
				// Search starts at 23:59 the next day and steps daily until Mooninfo.phase
				// matches, so the result is always after the shown date, even if today matches.
				GregorianCalendar date = (GregorianCalendar)currentDate.clone();
				date.set(Calendar.HOUR_OF_DAY, 23);
				date.set(Calendar.MINUTE, 59);
				if (item.getItemId() == R.id.menu_full_moon) phase = Mooninfo.PHASE_FULL_MOON;
				else phase = Mooninfo.PHASE_NEW_MOON;
				Mooninfo info;
				do {
					date.add(Calendar.DATE, 1);
					info = Mooninfo.getPhaseInfo(date, lastLatitude, lastLongitude);
				} while (info.phase != phase);
				changeDate(date);
			break;

			case R.id.menu_rate:
				// A device without a store app leaves the tap without effect.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.dorvovex.moon.phases"));
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
				}
			break;

			case R.id.menu_settings:
				Intent intent = new Intent(getBaseContext(), com.dorvovex.moon.phases.Settings.class);
				startActivity(intent);
			break;

			case R.id.menu_about:
				Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.about);
				dialog.setTitle(getString(R.string.about_title));
				dialog.show();
			break;

			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putBoolean("isNow", isNow);
    	// -1 matches the sentinel onCreate checks for.
    	outState.putLong("currentDate", currentDate == null ? -1 : currentDate.getTimeInMillis());
    	outState.putDouble("lastLatitude", lastLatitude);
    	outState.putDouble("lastLongitude", lastLongitude);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
    	// Back in browse mode returns to the live time; only in live mode does it finish.
    	if (!isNow) changeDate(null);
    	else {
    		finish();
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    	isPaused = true;
    	// Background is null if a pause comes before the posted setup.
    	if (background != null) background.stopAnimation();
    }

    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

		// Posting lets the live reset run after pending work in the UI queue.
		if (intent.getAction().equals(ACTION_NOW)) {
			LinearLayout root = (LinearLayout) findViewById(R.id.root);
			root.post(new Runnable() {
				@Override
				public void run() {
					changeDate(null);
				}
			});
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onResume() {
		super.onResume();
		if (isPaused) {
			isPaused = false;
			if (isNow) {
				// Clearing isNow sends changeDate(null) down the branch that restarts the tick
				// chain stopped on pause.
				isNow = false;
				changeDate(null);
			}
			loadPreferences();
		}
	}

    private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// True when the preference differs from the current state; enabling decodes the bitmap,
		// disabling passes null.
		boolean backgroundChanged = prefs.getBoolean(Settings.KEY_BACKGROUND_PREFERENCE, true) == !background.hasBackground();
		if (backgroundChanged) {
			Bitmap bitmap = null;
			if (prefs.getBoolean(Settings.KEY_BACKGROUND_PREFERENCE, true)) bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dynamic_background);
			background.setBitmap(bitmap);
		}

		boolean northHemisphere;
		String hemisphere = prefs.getString(Settings.KEY_HEMISPHERE_PREFERENCE, "auto");
		// Auto takes the hemisphere from latitude sign; any value other than auto or north means
		// south.
		if (hemisphere.equals("auto"))
			northHemisphere = lastLatitude >= 0;
		else northHemisphere = hemisphere.equals("north");
		// The widget is asked to refresh only when setRotation returns true.
		if (moonView.setRotation(!northHemisphere)) {
			Intent intent = new Intent(this, MoonWidget.class);
			intent.setAction(MoonWidget.ACTION_UPDATE);
			sendBroadcast(intent);
		}

		String measurement = prefs.getString(Settings.KEY_MEASUREMENT_PREFERENCE, "international");
		// Any stored value except international selects the other unit system.
		infoSwitcher.setMeasurement(measurement.equals("international"));

		// The share URI carries the rotation flag, so it is rebuilt after rotation may have
		// changed.
		updateShareIntent();
    }
}
