/*
 * Shows the saved moon-phase alerts as a hand-built list over an OpenGL background. Rows come from
 * an AlertsDB cursor: populateList inflates one row per record, and bindView wires that row's
 * listeners. An AlertsObserver on the cursor rebuilds every row each time the cursor is requeried,
 * so adding, deleting or resuming only needs a requery. The background surface is drawn on demand
 * by a Handler loop that runs only between onResume and onPause. If the app's notifications are
 * off, toggleSetToDisabled is called on the database on create and on each resume.
 */
package com.dorvovex.moon.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.dorvovex.moon.free.BackgroundRenderer;
import com.dorvovex.moon.free.R;
import com.dorvovex.moon.phases.Settings;
import com.dorvovex.moon.utility.AlertsDB;
import com.dorvovex.moon.utility.MoonPhaseAlertsUtility;

public class AlertSettings extends AppCompatActivity {

	private AlertsDB alerts;
	private LinearLayout alertListLayout;
	private Cursor cursor;
	private LayoutInflater inflater;
	private FrameLayout rootLayout;
	/**
	 * Press highlight now playing. It is shared by all rows, so only one row animates at a time,
	 * and it is null when idle.
	 */
	private TransitionDrawable curTrans = null;
	/**
	 * Set when a row's context menu is built, then read by onContextItemSelected to pick the alert
	 * to delete and the row to refocus.
	 */
	private int curId, curIndex;
	private Context context;
	private BackgroundRenderer backgroundRenderer;
	private Runnable backgroundUpdater;
	GLSurfaceView glSurface;

	MoonPhaseAlertsUtility moonPhaseAlertsUtility;
	SharedPreferences prefs;

	Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts);
		setTitle(getString(R.string.alerts));
		context = this.getApplicationContext();
		alerts = new AlertsDB(context);
		cursor = alerts.getAllAlerts();
		moonPhaseAlertsUtility = MoonPhaseAlertsUtility.getInstance(this);
		startManagingCursor(cursor);
		inflater = LayoutInflater.from(context);
		alertListLayout = findViewById(R.id.alert_list);
		rootLayout = findViewById(R.id.root);
		// The first build runs before the observer is registered, so it happens only once here;
		// every later requery rebuilds through onChanged.
		populateList();
		cursor.registerDataSetObserver(new AlertsObserver());
		toggleAlarmBasedOnNotificationPermission();

		findViewById(R.id.add_alert).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// addAlert gives -1 on failure; the list is then just refreshed instead of opening
				// the editor.
				int newId = alerts.addAlert();
				if (newId != -1) {
					ComponentName name = new ComponentName(getPackageName(),
							AlertEditor.class.getName());
					startActivity(new Intent().setComponent(name).putExtra(
							AlertEditor.EXTRA_ALERT_ID, newId));
				}
				else
					cursor.requery();
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showBackground = prefs.getBoolean(Settings.KEY_BACKGROUND_PREFERENCE, true);

		// Must follow the lookup of rootLayout and come before displayBackground is set, since the
		// surface is added to rootLayout and the renderer is created here.
		backgroundInit();
		backgroundRenderer.displayBackground = showBackground;

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Rows follow cursor order, and bindView reads the row under the cursor, so it must run before
	 * moveToNext. An empty cursor fails moveToFirst and leaves the list empty.
	 */
	private void populateList() {
		alertListLayout.removeAllViews();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				View alertItem = inflater.inflate(R.layout.alert_item,
						alertListLayout, false);
				bindView(alertItem);
				alertListLayout.addView(alertItem, alertListLayout
						.getChildCount());
				cursor.moveToNext();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the database it was read from.
		cursor.close();
		alerts.close();
		cursor = null;
		alerts = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		toggleAlarmBasedOnNotificationPermission();
		// Reloads records edited in AlertEditor; the observer then rebuilds the rows.
		cursor.requery();
		moonPhaseAlertsUtility.updateMoonPhaseAlertsAlarm();
		if (!backgroundRenderer.isAnimating()) {
			backgroundRenderer.animate(10f, -1L);
		}
		// Starts the redraw loop; onPause removes it so it never runs while paused.
		mHandler.post(backgroundUpdater);
		glSurface.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		cursor.deactivate();
		moonPhaseAlertsUtility.updateMoonPhaseAlertsAlarm();
		backgroundRenderer.stopAnimation(null);
		mHandler.removeCallbacks(backgroundUpdater);
		glSurface.onPause();
	}

	private class AlertsObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			populateList();
			return;
		}
	}

	private void backgroundInit() {
		glSurface = new GLSurfaceView(this);
		glSurface.setEGLContextClientVersion(1);
		backgroundRenderer = new BackgroundRenderer();
		glSurface.setRenderer(backgroundRenderer);
		glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Index 0 places the surface beneath the other children of the root, behind the list.
		rootLayout.addView(glSurface, 0);

		// Redraws the background every 50 ms while it is animating
		backgroundUpdater = new Runnable() {
			public void run() {
				if (backgroundRenderer != null
						&& backgroundRenderer.isAnimating()) {
					glSurface.requestRender();
				}
				// Reposts itself every time, even when idle, so the loop lasts until
				// removeCallbacks.
				mHandler.postDelayed(this, 50);
			}
		};
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_alert) {
			alerts.deleteAlert(curId);
			// requery notifies the observer, which rebuilds the rows, so the child count already
			// excludes the deleted alert. With 3 rows and row 2 deleted, nRem is 2, so focus moves
			// to row 1; deleting row 0 focuses the new row 0; deleting the last row focuses
			// nothing.
			cursor.requery();
			int nRem = alertListLayout.getChildCount();
			if (curIndex < nRem)
				alertListLayout.getChildAt(curIndex).findViewById(
						R.id.alert_summary_box).requestFocus();
			else if (nRem > 0)
				alertListLayout.getChildAt(curIndex - 1).findViewById(
						R.id.alert_summary_box).requestFocus();

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * A background that is not a TransitionDrawable makes the cast throw, and null is returned, so
	 * doViewTransition skips the animation.
	 */
	private TransitionDrawable castToTransitionDrawable(Drawable d) {
		try {
			return (TransitionDrawable) d;
		} catch (Exception nfe) {
			return null;
		}
	}

	private void bindView(View view) {
		TextView summary = (TextView) view.findViewById(R.id.alert_summary);
		final View summaryBox = view.findViewById(R.id.alert_summary_box);
		View indicator = view.findViewById(R.id.indicator);
		final ImageView indicatorOnOff = (ImageView) indicator
				.findViewById(R.id.indicator_onoff);
		TextView time = (TextView) view.findViewById(R.id.alert_time);
		// Columns are read by position: 0 id, 1 enabled flag (1 means on), 2 type, 3 time. They
		// rely on the column order from getAllAlerts.
		final int alertId = cursor.getInt(0);
		String typeVal = cursor.getString(2);
		long timeVal = cursor.getLong(3);
		final boolean onOff = (cursor.getInt(1) == 1);
		String summaryVal = moonPhaseAlertsUtility.getTypeString(typeVal);

		// An empty type string falls back to the on_day label.
		if (summaryVal.equalsIgnoreCase("")) {
			summaryVal = getResources().getString(R.string.on_day);
		}

		final String summaryValue = summaryVal;
		indicatorOnOff
				.setImageResource(onOff ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
		summary.setText(summaryVal);
		time.setText(moonPhaseAlertsUtility.getTimeString(timeVal));

		indicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With notifications off, the system notification settings for this package are
				// opened, but the toggle below still runs.
				if (!NotificationManagerCompat.from(getBaseContext()).areNotificationsEnabled()) {
					Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("android.provider.extra.APP_PACKAGE", getString(R.string.package_name));
					startActivity(intent);
				}
				// toggleEnabled returns the new state, so only the icon changes and the list is
				// not rebuilt.
				boolean newVal = alerts.toggleEnabled(alertId);
				indicatorOnOff
						.setImageResource(newVal ? R.drawable.ic_indicator_on : R.drawable.ic_indicator_off);
			}
		});

		summaryBox
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						// v is the summary box; its grandparent is the row view held by
						// alertListLayout. A highlight left running by the long press is reset
						// here.
						curId = alertId;
						curIndex = alertListLayout
								.indexOfChild((View) v.getParent().getParent());
						if (curTrans != null) {
							curTrans.resetTransition();
							curTrans = null;
						}
						MenuInflater inflater = getMenuInflater();
						inflater.inflate(R.menu.alert_item_context, menu);
						menu.setHeaderTitle(summaryValue);
					}
				});

		summaryBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				doViewTransition(v);
				// Returning false lets the normal click and long-press handling still run.
				return false;
			}
		});

		summaryBox.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A D-pad centre press marks the box as pressed, so key input gets the same
				// highlight as touch.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)
					v.setPressed(true);
				doViewTransition(v);
				return false;
			}
		});

		summaryBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComponentName name = new ComponentName(getPackageName(),
						AlertEditor.class.getName());
				startActivity(new Intent().setComponent(name).putExtra(
						AlertEditor.EXTRA_ALERT_ID, alertId));
			}
		});
	}

	/**
	 * Starts a 350 ms transition on the background's current drawable when the view is pressed and
	 * nothing is playing, and resets it once the view is no longer pressed.
	 */
	private void doViewTransition(View v) {
		if (v.isPressed() && curTrans == null) {
			curTrans = castToTransitionDrawable(v.getBackground().getCurrent());
			if (curTrans != null) {
				curTrans.startTransition(350);
			}
		} else if (!v.isPressed()) {
			if (curTrans != null) {
				curTrans.resetTransition();
				curTrans = null;
			}
		}
	}

	private void toggleAlarmBasedOnNotificationPermission() {
		if (!NotificationManagerCompat.from(getBaseContext()).areNotificationsEnabled()) {
			alerts.toggleSetToDisabled();
		}
	}
}
