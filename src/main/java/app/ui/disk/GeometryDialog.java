/*
 * Lists the shared disk's cylinders, heads and spt values and edits them one at a time: a click
 * opens a GeometryInputDialog for that entry, and that dialog sets geometryChanged. On done, the
 * edited values replace the owner's geometry. The size text is then recalculated and written to
 * the dirSize field of the shared disk dialog, and the owner's pending size edit is discarded.
 */
package app.ui.disk;

import android.content.Context;
import android.widget.EditText;

import app.ui.InputDialog;
import app.ui.KeyValueDialog;

import java.util.LinkedHashMap;

import lb.myapp.lbochs.R;

/**
 * Dialog for shared directory geometry
 */
public class GeometryDialog extends KeyValueDialog {
	
	/**
	 * Outer controller object
	 */
	public final SharedDiskClickListener clickListener;

	/**
	 * Values of cylinders, heads and spt.
	 */
	public final LinkedHashMap<String,String> values;
	
	/**
	 * If any geometry values were changed
	 */
	public boolean geometryChanged = false;
	
	/**
	 * Constructor
	 */
	public GeometryDialog(
			final SharedDiskClickListener clickListener, 
			Context context,
			final LinkedHashMap<String,String> values) {
		super(context);
		
		this.clickListener = clickListener;
		this.values = values;
	}

	@Override
	public void onDone() {
		// With no edit, the owner's geometry and the size field stay as they were.
		if (!geometryChanged)
			return;
		
		// Clearing first makes a blank entry drop its key. With a key missing,
		// updateSizeFromGeometry returns early and the old size text is shown again.
		clickListener.owner.geometry.clear();
		
		String value = values.get("cylinders");
		
		if (value != null && value.length()>0)			
			clickListener.owner.geometry.put("cylinders", value);
		
		value = values.get("heads");
		
		if (value != null && value.length()>0)			
			clickListener.owner.geometry.put("heads", value);
		
		value = values.get("spt");
		
		if (value != null && value.length()>0)			
			clickListener.owner.geometry.put("spt", value);
		
		clickListener.owner.updateSizeFromGeometry();
		
		((EditText)clickListener.dialog.findViewById(R.id.dirSize)).setText(clickListener.owner.sizeText);
		
		// Setting dirSize text fires the size watcher attached in SharedDiskConfig, which sets
		// sizeChanged. Resetting it here keeps OK and the geometry button from calling
		// validateSize, which would replace the chosen geometry with 16 heads and 63 sectors.
		clickListener.owner.sizeChanged = false;
	}

	@Override
	public void onItemClick(final String key, final String value) {
		final InputDialog diskGeometryDialog
		 = new GeometryInputDialog(
				this,
				clickListener.owner.emulator,
				value,
				key);

		diskGeometryDialog.setInputOptions(true,false);
		
		diskGeometryDialog.setTitle("Shared Disk Geometry");
		diskGeometryDialog.setMessage(key);		
		diskGeometryDialog.setIcon(R.drawable.disk);
		diskGeometryDialog.show();
	}
}
