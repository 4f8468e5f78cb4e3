/*
 * Reads one port's CD-ROM entry from the options map and, when it has the "cdrom:" prefix, keeps
 * the rest as imagePath. It then builds a CdromDialog, which fills its path field from this
 * object's emulator and imagePath, and attaches a CdromClickListener that writes the result back
 * to the same map.
 */
package app.ui.disk;

import app.ui.ButtonDialog;
import app.ui.KeyValueDialog;

import java.util.Map;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Configuration class for CDROM.
 * Displays dialog and sets relevant configuration options.
 */
public class CdromConfig {

	public Lbochs emulator;
	
	public String imagePath;
		
	/**
	 * Constructor
	 */
	public CdromConfig(
			final Lbochs emulator, 
			final Map options, 
			final String port,
			final KeyValueDialog parentDialog) {

		this.emulator = emulator;
		
		// The key is "port" plus the port text: port "1" reads and later writes "port1".
		final String portKey = "port" + port;
		
		final String value = (String)options.get(
    			portKey
        		);
    	
    	// The path is the text after "cdrom:", as CdromClickListener writes it.
    	if (value != null && value.startsWith("cdrom:")) {
    		
    		this.imagePath = value.substring("cdrom:".length());
    	}
	    	
    	final ButtonDialog dialog = new CdromDialog(
    			this,
    			emulator, 
    			R.layout.cdrom, 
    			"CD ROM",		
    	        this.emulator.getResources().getDrawable(R.drawable.cdrom),
    			new int[]{
	        			R.id.dialogOk, 
	        			R.id.cdromDialogSearch, 
	        			R.id.cdromDialogClearPath,
	        			});
    	
    	dialog.setOnButtonClickListener(
    			new CdromClickListener(
    					this,
    					dialog,
    					options,
    					portKey,
    					parentDialog
    				)
    			);
	}	
}
