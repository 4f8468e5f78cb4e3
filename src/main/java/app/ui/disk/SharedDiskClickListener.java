/*
 * Handles the shared disk dialog's buttons. Search opens a folder chooser, clear empties the path,
 * geometry opens a GeometryDialog on the owner's geometry, and OK checks the directory and size
 * before saving through the emulator config. Both geometry and OK first turn any pending size text
 * into geometry through validateSize, so the geometry that is shown or saved matches the typed
 * size.
 */
package app.ui.disk;

import android.widget.EditText;
import android.widget.RadioGroup;

import app.ui.ButtonDialog;
import app.ui.FileChooser;

import java.io.File;
import java.util.LinkedHashMap;

import lb.myapp.lbochs.R;

/**
 * Implementation of click listener for shared disc dialog
 */
public class SharedDiskClickListener implements ButtonDialog.OnButtonClickListener {
	
	/**
	 * Outer instance
	 */
	public final SharedDiskConfig owner;
	
	/**
	 * Related dialog
	 */
	public final ButtonDialog dialog;
	
	
	/**
	 * Constructor
	 */
	public SharedDiskClickListener(final SharedDiskConfig owner, final ButtonDialog dialog) {
		this.owner = owner;
		
		this.dialog = dialog;
	}
	
	@Override
	public boolean onButtonClick(final int id) {

		switch (id) {
		case R.id.dirDialogSearch: {
			final FileChooser dirChooser = new FileChooser(
					owner.emulator,
					new File(owner.emulator.resolvePath(owner.imagePath)),
					null);
			
			// Folder mode picks directories; the choice comes back through SharedDirPickListener.
			dirChooser.folderMode = true;
			dirChooser.onFileSelected = new SharedDirPickListener(this);
			
			dirChooser.open();			
			break;
		}
		case R.id.dirDialogClearPath:
			((EditText)dialog.findViewById(R.id.dirPath)).setText("");			
			
			break;
		case R.id.dialogOk:
			String dir = ((EditText)dialog.findViewById(R.id.dirPath))
					.getText().toString();
			
			final int value = ((RadioGroup)dialog.findViewById(R.id.dirStatus)).getCheckedRadioButtonId();
			
			final boolean enabled = value == R.id.dirEnabled;
			
			// The directory is checked only when the shared disk is enabled. When it is disabled,
			// the path text is saved as typed, even if empty.
			if (enabled) {
			
				if (dir.length() > 0) {
					dir = owner.emulator.resolvePath(dir);
				
					File f = new File(dir);
					
					if (!f.exists()) {
						owner.emulator.notifier.showMessage("Directory does not exist:\n" + dir, true);									
						return false;
					}
					else if (!f.isDirectory()) {
						owner.emulator.notifier.showMessage("Not a directory:\n" + dir, true);									
						return false;
					}								
				}
											
				if (dir.length() == 0) {
					owner.emulator.notifier.showMessage("Directory name is null", true);									
					return false;
				}			
			}
			
			// A typed size replaces the geometry with 16 heads and 63 sectors: "512M" gives 1040
			// cylinders. An invalid size aborts OK with nothing saved.
			if (owner.sizeChanged) {
				if (!owner.validateSize())
					return false;
				
				owner.sizeChanged = false;
			}
			
			// The path is saved with the working directory stripped, the same form the dialog
			// displays. The flags below are set before refresher.refresh is called.
			owner.emulator.config.setSharedDir(
					owner.emulator.stripWorkingDir(dir), 
					owner.geometry, 
					enabled
				);
			
			owner.emulator.configChanged = true;
	    	
	    	owner.emulator.refreshUi();
	    	
	    	owner.emulator.diskMenu = true;
	    	
	    	owner.emulator.refresher.refresh(true);

			return true;
		// Converts the typed size first so the geometry dialog opens on the matching values. An
		// invalid size keeps the dialog from opening.
		case R.id.hdGeometry:
			if (owner.sizeChanged) {
				if (!owner.validateSize())
					return false;
				
				owner.sizeChanged = false;
			}

			
			// Missing keys are listed with null values, in the fixed order cylinders, heads, spt.
			LinkedHashMap<String,String> values = new LinkedHashMap<String,String>();
			
			values.put("cylinders", owner.geometry.get("cylinders"));
			values.put("heads", owner.geometry.get("heads"));
			values.put("spt", owner.geometry.get("spt"));
			
			final GeometryDialog geometryDialog = 
					new GeometryDialog(
							this,
							owner.emulator,
							values);
			
			geometryDialog.setValues(values);
    		
    		geometryDialog.setTitle("Shared Disk Geometry");
	        geometryDialog.setIcon(R.drawable.disk);
	        geometryDialog.show();
			
			break;
		}
				
		// Reached by search, clear-path, geometry and any id without a case.
		return false;
	}
}
