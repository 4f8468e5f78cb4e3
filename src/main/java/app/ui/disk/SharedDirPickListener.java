/*
 * Handles a folder picked for the shared disk. It stores the folder's absolute path in the owner's
 * imagePath and shows it, with the working directory stripped, in dirPath, where the OK handler
 * reads it back.
 */
package app.ui.disk;

import android.widget.EditText;

import app.ui.FileChooser;

import java.io.File;

import lb.myapp.lbochs.R;

public class SharedDirPickListener implements FileChooser.OnFileSelected {
	
	/**
	 * Outer controller object
	 */
	public final SharedDiskClickListener clickListener;

	/**
	 * Constructor
	 */
	public SharedDirPickListener(final SharedDiskClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	@Override
	public void onSelected(final File f) {
		clickListener.owner.imagePath = f.getAbsolutePath();
		
		((EditText)clickListener.dialog.findViewById(R.id.dirPath))
			.setText(clickListener.owner.emulator.stripWorkingDir(clickListener.owner.imagePath));
	}
}
