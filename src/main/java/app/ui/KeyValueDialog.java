package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Map;

/**
 * List of "key: value" rows of a map. Tapping a row goes to {@link #onItemClick(String, String)}
 * and keeps the dialog open; closing it (OK or back) goes to {@link #onDone()}.
 */
public class KeyValueDialog extends AlertDialog.Builder {

	private Map<String,String> map;

	private final ArrayAdapter<String> rows;

	/**
	 * Constructor
	 */
	public KeyValueDialog(final Context context) {
		super(context);
		rows = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
		setAdapter(rows, null);
		setPositiveButton(android.R.string.ok, null);
		setOnDismissListener(d -> onDone());
	}

	public void onItemClick(final String key, final String value) {
	}

	public void onDone() {
	}

	/**
	 * Shows the given map; it is kept and edited in place
	 */
	public void setValues(final Map<String,String> values) {
		map = values;
		refresh();
	}

	public void setValue(final String key, final String value) {
		map.put(key, value);
		refresh();
	}

	/**
	 * Shows the map's current content
	 */
	public void refresh() {
		rows.clear();
		for (Map.Entry<String,String> e : map.entrySet())
			rows.add(e.getKey() + ": " + (e.getValue() != null ? e.getValue() : ""));
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		// Replaces the list's own listener, which would close the dialog
		dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
			final String key = new ArrayList<String>(map.keySet()).get(position);
			onItemClick(key, map.get(key));
		});
		return dialog;
	}
}
