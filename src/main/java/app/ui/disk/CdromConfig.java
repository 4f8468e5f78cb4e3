package app.ui.disk;

import app.ui.ButtonDialog;
import app.ui.KeyValueDialog;
import common.util.text.strings.StringHelper;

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
		
		// Same key the click listener writes back to.
		final String portKey = StringHelper.concat("port", port);
		
		final String value = (String)options.get(
    			portKey
        		);
    	
    	// replace removes every "cdrom:" in the value, not only the prefix. The path is the text
    	// after the next colon, so "cdrom:t:img.iso" gives "img.iso". Without a colon, imagePath
    	// stays null.
    	if (value != null && value.startsWith("cdrom:")) {
    		
    		final String diskString = value.replace("cdrom:", "");

    		final int firstColon = diskString.indexOf(":");
    		
    		if (firstColon != -1) {
	    		this.imagePath = diskString.substring(firstColon+1);
    		}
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
