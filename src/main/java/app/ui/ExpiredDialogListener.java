package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK button of the expired-version alert: the app ends.
 */
public class ExpiredDialogListener implements DialogInterface.OnClickListener {

	/**
	 * Activity that ends
	 */
	public final Activity act;
	
	/**
	 * Constructor
	 */
	public ExpiredDialogListener(final Activity act) {
		this.act = act;
	}
	
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		act.finish();
	}
}
