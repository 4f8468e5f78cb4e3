/*
 * Edits one geometry entry of a GeometryDialog. A value equal to the current one (compared with
 * Objects.equals, so two nulls match) is ignored. Any other value is passed to setValue under the
 * key and sets geometryChanged, so onDone applies it.
 */
package app.ui.disk;

import android.content.Context;

import app.ui.InputDialog;

import java.util.Objects;

public class GeometryInputDialog extends InputDialog {
	
	public final GeometryDialog geometryDialog;
	public final String key;
	
	/**
	 * Constructor
	 */
	public GeometryInputDialog(
			final GeometryDialog geometryDialog, 
			Context context, String initialValue,
			final String key) {
		
		super(context, initialValue);
		this.geometryDialog = geometryDialog;
		this.key = key;
	}

	@Override
	public void onEntered(String value) {
		if (Objects.equals(geometryDialog.values.get(key), value))
			return;
		
		geometryDialog.setValue(key, value);
		
		geometryDialog.geometryChanged = true;
	}
}
