package app.ui.disk;

import android.widget.EditText;

import app.ui.ButtonDialog;
import app.ui.FileChooser;
import app.ui.KeyValueDialog;

import java.io.File;
import java.util.Map;

import lb.myapp.lbochs.R;

/**
 * Implementation of click listener for CDROM dialog.
 * Instance is tied to set of variables local to the enclosing
 * {@link CdromConfig} object
 */
public class CdromClickListener implements ButtonDialog.OnButtonClickListener {

	/**
	 * Outer object where this object is created
	 */
	public final CdromConfig owner;
	
	/**
	 * Related dialog
	 */
	public final ButtonDialog dialog;
	
	/**
	 * Reference needed to update config value
	 */
	public final Map options;
	
	/**
	 * Reference needed to update config value
	 */
	public final String portKey;
	
	/**
	 * Caller dialog
	 */
	public final KeyValueDialog parentDialog;
	
	
	/**
	 * Constructor
	 */
	public CdromClickListener(
			final CdromConfig owner, 
			final ButtonDialog dialog,
			final Map options,
			final String portKey,
			final KeyValueDialog parentDialog) {
		
		this.owner = owner;
		this.dialog = dialog;
		this.options = options;
		this.portKey = portKey;
		this.parentDialog = parentDialog;
	}
	
	@Override
	public boolean onButtonClick(int id) {

		switch (id) {
		case R.id.cdromDialogSearch:
			final FileChooser cdromDialog = new FileChooser(
					owner.emulator,
					new File(owner.emulator.resolvePath(owner.imagePath)),
					null);
			
			cdromDialog.fileIcon = owner.emulator.getResources().getDrawable(R.drawable.cdrom);
			// The chooser offers only .iso images.
			cdromDialog.setExtensions(new String[]{".iso"});

			cdromDialog.onFileSelected = new FileChooser.OnFileSelected() {
				
				@Override
				public void onSelected(final File f) {
					// Keeps the absolute path for the next search and for the saved option. The
					// field shows the stripped form.
					owner.imagePath = f.getAbsolutePath();
					
					((EditText)dialog.findViewById(R.id.cdromPath))
						.setText(owner.emulator.stripWorkingDir(owner.imagePath));
				}
			};

			cdromDialog.open();
			
			break;
		case R.id.cdromDialogClearPath:
			((EditText)dialog.findViewById(R.id.cdromPath)).setText("");						
			break;
		case R.id.dialogOk:
			String cdromPath = ((EditText)dialog.findViewById(R.id.cdromPath))
					.getText().toString();
			
	        // Only a non-empty path is checked for existence. An empty field skips the check.
	        if (cdromPath.length() > 0) {
	    		cdromPath = owner.emulator.resolvePath(cdromPath);
				
				File f = new File(cdromPath);
				
				if (!f.exists()) {
					owner.emulator.notifier.showMessage("File does not exist:\n" + cdromPath, true);									
					return false;
				}
				
				if (cdromPath.length() == 0) {
					owner.emulator.notifier.showMessage("File name is null", true);									
					return false;
				}
	    	}
			
			// The value is built from the checked path and is written as "cdrom:" followed by the
			// stripped path.
			String cdRom = new StringBuilder("cdrom:")
			.append(owner.emulator.stripWorkingDir(cdromPath)).toString();
			
			// The option is stored under "port" + port, and the parent list is refreshed to show
			// it.
			options.put(portKey, cdRom);
			
			parentDialog.refresh();
			
			return true;
		default:
			return false;
		}
				
		return false;
	}

}
