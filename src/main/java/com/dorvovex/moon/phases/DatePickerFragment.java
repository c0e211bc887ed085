/*
 * Shows a date picker dialog seeded from a given calendar and reports the chosen day to an
 * OnDateListener as a GregorianCalendar set to 23:59 on that day.
 */
package com.dorvovex.moon.phases;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePickerFragment extends SherlockDialogFragment implements OnDateSetListener {
	private OnDateListener listener = null;
	private int day, month, year;
	private GregorianCalendar date;

	/**
	 * Must be called before the dialog is first created; a recreated dialog takes the date from its
	 * saved state.
	 */
	public DatePickerFragment set(GregorianCalendar date) {
		this.date = date;

		return this;
	}

	public DatePickerFragment setOn(OnDateListener handler) {
		listener = handler;

		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation date is null and comes back from the bundle that onSaveInstanceState
		// filled under the same key.
		if (date == null) date = (GregorianCalendar) savedInstanceState.getSerializable("date");
		year = date.get(Calendar.YEAR);
		// Calendar months count from 0, which is also what DatePickerDialog takes.
		month = date.get(Calendar.MONTH);
		day = date.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
		dialog.setTitle("Choose date");

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("date", date);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// With no listener set, the chosen date is dropped.
		GregorianCalendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth, 23, 59);

		if (listener != null) {
			listener.onDateSet(date);
		}
	}
	
   /* Receives the date selected in the date picker */
   public interface OnDateListener {
      public void onDateSet(GregorianCalendar date);
   }
}
