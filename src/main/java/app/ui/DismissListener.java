package app.ui;

import android.content.DialogInterface;

/**
 * OK button of an alert that only closes it.
 */
public class DismissListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
