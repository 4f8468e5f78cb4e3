package app.ui;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Map;

/**
 * Multiple choice list of a map's keys. Each toggle is written into the map and reported to
 * {@link #onItemChanged(String, boolean)}; OK hands the map to {@link #onConfirmed(Map)}.
 */
public class CheckListDialog extends AlertDialog.Builder {

	/**
	 * Constructor
	 */
	public CheckListDialog(final Context context) {
		super(context);
	}

	public void onItemChanged(final String key, final boolean value) {
	}

	public void onConfirmed(final Map<String,Boolean> result) {
	}

	public void setItems(final Map<String,Boolean> items) {
		final String[] keys = items.keySet().toArray(new String[0]);
		final boolean[] checked = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++)
			checked[i] = items.get(keys[i]);
		setMultiChoiceItems(keys, checked, (d, which, isChecked) -> {
			items.put(keys[which], isChecked);
			onItemChanged(keys[which], isChecked);
		});
		setPositiveButton(android.R.string.ok, (d, which) -> onConfirmed(items));
		setNegativeButton(android.R.string.cancel, null);
	}
}
