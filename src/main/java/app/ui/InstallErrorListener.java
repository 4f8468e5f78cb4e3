package app.ui;

import android.app.Activity;

/**
 * OK button of the installation error alert: the app ends.
 */
public class InstallErrorListener extends ExpiredDialogListener {

	/**
	 * Constructor
	 */
	public InstallErrorListener(final Activity act) {
		super(act);
	}
}
