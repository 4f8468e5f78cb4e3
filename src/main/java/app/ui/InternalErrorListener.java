package app.ui;

import android.app.Activity;

/**
 * OK button of the internal error alert: the app ends.
 */
public class InternalErrorListener extends ExpiredDialogListener {

	/**
	 * Constructor
	 */
	public InternalErrorListener(final Activity act) {
		super(act);
	}
}
