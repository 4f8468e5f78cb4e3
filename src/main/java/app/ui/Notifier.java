package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Tells the user messages and errors of an activity.
 */
public class Notifier {

	/**
	 * Activity the messages are shown in
	 */
	public final Activity context;
	
	/**
	 * Constructor
	 */
	public Notifier(final Activity context) {
		this.context = context;
	}
	
	/**
	 * Shows a short message; longDuration keeps it longer on screen.
	 */
	public void showMessage(final String text, final boolean longDuration) {
		Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows an error alert. The cause, if any, is logged.
	 */
	public void showError(final String text, final Throwable cause) {
		if (cause != null)
			android.util.Log.e(context.getClass().getSimpleName(), text, cause);
		
		new AlertDialog.Builder(context)
			.setTitle("Error")
			.setMessage(text)
			.setPositiveButton("Ok", new DismissListener())
			.show();
	}
	
	public void showErrorMessage(final String text) {
		showError(text, null);
	}
	
	/**
	 * Shows an error after which the app can't go on: its OK ends the activity.
	 */
	public void showFatalError(final String text) {
		new AlertDialog.Builder(context)
			.setTitle("Error")
			.setMessage(text)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.finish();
				}
			})
			.show();
	}
}
