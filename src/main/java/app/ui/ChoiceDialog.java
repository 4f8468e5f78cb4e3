package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Arrays;

/**
 * Single choice list. Tapping an entry closes the dialog and hands its value to
 * {@link #onChosen(String)}.
 */
public class ChoiceDialog extends AlertDialog.Builder {

	/**
	 * Constructor
	 */
	public ChoiceDialog(final Context context) {
		super(context);
	}

	public void onChosen(final String value) {
	}

	public void setChoices(final String[] values, final String selected) {
		setLabeledChoices(values, null, selected);
	}

	/**
	 * Shows the labels (the values when labels is null); the value is handed back
	 */
	public void setLabeledChoices(final String[] values, final String[] labels, final String selected) {
		setSingleChoiceItems(labels != null ? labels : values, Arrays.asList(values).indexOf(selected),
				(d, which) -> {
					d.dismiss();
					onChosen(values[which]);
				});
	}
}
