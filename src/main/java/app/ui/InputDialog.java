package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Dialog asking for one value. OK runs {@link #validate(String)}: an error is shown and the
 * dialog stays open, a valid value closes it and goes to {@link #onEntered(String)}.
 */
public class InputDialog extends AlertDialog.Builder {

	private final EditText edit;

	private boolean numeric, allowEmpty, ranged;

	private int min, max;

	/**
	 * Constructor
	 */
	public InputDialog(final Context context, final String initialValue) {
		super(context);
		edit = new EditText(context);
		edit.setSingleLine();
		edit.setText(initialValue);
		setView(edit);
		setPositiveButton(android.R.string.ok, null);
		setNegativeButton(android.R.string.cancel, null);
	}

	/**
	 * Called with the valid value once the dialog is closed
	 */
	public void onEntered(final String value) {
	}

	/**
	 * Returns the error text for the value, or null when it is valid
	 */
	public String validate(final String text) {
		if (text.length() == 0)
			return allowEmpty ? null : "Value is empty";
		if (!numeric && !ranged)
			return null;
		final int n;
		try {
			n = Integer.parseInt(text);
		}
		catch (NumberFormatException e) {
			return "Not a number";
		}
		if (ranged && (n < min || n > max))
			return "Value must be between " + min + " and " + max;
		return null;
	}

	/**
	 * Accepts only integers from min to max
	 */
	public void setRange(final int min, final int max) {
		this.min = min;
		this.max = max;
		ranged = true;
	}

	public void setInputOptions(final boolean numeric, final boolean allowEmpty) {
		this.numeric = numeric;
		this.allowEmpty = allowEmpty;
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		// Set after show so that OK does not close the dialog on an invalid value
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			final String text = edit.getText().toString();
			final String error = validate(text);
			if (error != null) {
				edit.setError(error);
				Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
				return;
			}
			dialog.dismiss();
			onEntered(text);
		});
		return dialog;
	}
}
