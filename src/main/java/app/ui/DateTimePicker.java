package app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Listener of a date picker that asks for the time next and hands the whole date to
 * {@link #onDateTimeSet(Date)}. year, month and day start at today.
 */
public abstract class DateTimePicker implements DatePickerDialog.OnDateSetListener {

	public final Context context;

	public int year, month, day;

	/**
	 * Constructor
	 */
	public DateTimePicker(final Context context) {
		this.context = context;
		final Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH);
		day = now.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		final Calendar now = Calendar.getInstance();
		new TimePickerDialog(context, (v, hour, minute) -> {
			final Calendar c = Calendar.getInstance();
			c.clear();
			c.set(this.year, this.month, this.day, hour, minute);
			onDateTimeSet(c.getTime());
		}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
	}

	public abstract void onDateTimeSet(Date date);
}
