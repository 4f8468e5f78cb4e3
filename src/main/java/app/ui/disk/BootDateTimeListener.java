package app.ui.disk;

import android.content.Context;

import app.ui.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import lb.myapp.lbochs.Lbochs;

/**
 * Date/time picker that sets the custom boot date/time of the config.
 */
public class BootDateTimeListener extends DateTimePicker {

	public final Lbochs emulator;

	/**
	 * Format of the date handed to the config
	 */
	public final SimpleDateFormat format;

	/**
	 * Constructor
	 */
	public BootDateTimeListener(Lbochs emulator, Context context, SimpleDateFormat format) {
		super(context);
		this.emulator = emulator;
		this.format = format;
	}

	@Override
	public void onDateTimeSet(Date date) {
		emulator.config.setBootTime(format.format(date));
		emulator.configChanged = true;
	}
}
