package app.ui.disk;

import android.content.DialogInterface;

import lb.myapp.lbochs.Lbochs;

/**
 * Ends the app when the user cancels the choice of the media an external launch needs.
 */
public class ExitOnCancel implements DialogInterface.OnCancelListener {

	/**
	 * Emulator activity
	 */
	public final Lbochs emulator;

	/**
	 * Constructor
	 */
	public ExitOnCancel(final Lbochs emulator) {
		this.emulator = emulator;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		emulator.finish();
	}
}
