/*
 * Holds the shared host directory settings read from the emulator config: path, enable flag and
 * cylinders/heads/spt geometry, plus a size text. updateSizeFromGeometry derives the size text
 * from the geometry, and validateSize turns typed size text back into geometry. sizeChanged marks
 * that typed text is waiting to be converted. The constructor builds the dialog and attaches a
 * SharedDiskClickListener, which saves the settings.
 */
package app.ui.disk;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import app.ui.ButtonDialog;

import java.util.HashMap;
import java.util.Map;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Configuration class for shared host directory.
 * Displays dialog for configuring the shared host directory.
 */
public class SharedDiskConfig {

	public Lbochs emulator;
	
	public String imagePath;
	
	/**
	 * Geometry map with keys: cylinders, heads, spt
	 */
	public Map<String,String> geometry = new HashMap<String,String>();
	
	/**
	 * Size of disk: &lt;number>[M|G]
	 */
	public String sizeText;
	
	/**
	 * Constructor
	 */
	public SharedDiskConfig(Lbochs emulator) {
		this.emulator = emulator;
		
		StringBuffer path = new StringBuffer();
		
		// getSharedDir fills path and geometry through its arguments; the returned flag chooses
		// the checked radio button in initViews.
		final boolean enabled = emulator.config.getSharedDir(
				path, 
				geometry);
		
		this.imagePath = path.length() > 0 ? path.toString() : "";

		// If any geometry value is missing, sizeText stays null here.
		updateSizeFromGeometry();
		
		final ButtonDialog dialog = new ButtonDialog(
				emulator, 
				R.layout.shared_disk, 
				"SHARED DISK (Host Dir.)",				
				emulator.getResources().getDrawable(R.drawable.shared_disk),
				new int[]{
						R.id.dialogOk, 
						R.id.dirDialogSearch, 
						R.id.dirDialogClearPath,
						R.id.hdGeometry}) {
			
			@Override
			public void initViews() {
				findViewById(R.id.dirStatus).setVisibility(View.VISIBLE);
				findViewById(R.id.hdGeometry).setVisibility(View.VISIBLE);
				
				((EditText)findViewById(R.id.dirPath)).setText(
						SharedDiskConfig.this.emulator.stripWorkingDir(imagePath));
				
				((RadioButton)findViewById(enabled ? R.id.dirEnabled : R.id.dirDisabled)).setChecked(true);
				
				((EditText)findViewById(R.id.dirSize)).setText(sizeText);
				((EditText)findViewById(R.id.dirSize)).addTextChangedListener(sizeWatcher);
			}
		};
		
		// The listener reads and updates this object's fields, so it and the dialog share one
		// state.
		dialog.setOnButtonClickListener(
				new SharedDiskClickListener(
						this,
						dialog
					)
				);
			
	}
	
	public void updateSizeFromGeometry() {
		String cylinders = geometry.get("cylinders");
		String heads = geometry.get("heads");
		String spt = geometry.get("spt");

		if (cylinders == null || heads == null || spt == null)
			return;
		
		// A stored value that is not an integer, like a missing key, keeps the previous size text.
		long c, h, s;
		try {
			c = Integer.parseInt(cylinders);
			h = Integer.parseInt(heads);
			s = Integer.parseInt(spt);
		}
		catch (NumberFormatException e) {
			return;
		}
		
		// Each sector is 512 bytes and the result is in MiB, truncated. 1040×16×63×512 =
		// 536,739,840 bytes gives "511M". Because s is a long, the product is computed in long
		// arithmetic.
		sizeText = Long.toString(s*512*h*c / (1024*1024)) + "M";		
	}
	
	/**
	 * Set by the watcher on each edit of dirSize; cleared after a successful validateSize and by
	 * GeometryDialog.onDone.
	 */
	public boolean sizeChanged = false;
	
	public TextWatcher sizeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
		}
		
		@Override
		public void afterTextChanged(final Editable s) {
			SharedDiskConfig.this.sizeText = s.toString();
			
			sizeChanged = true;
		}
	};
	
	public boolean validateSize() {
		// Accepts forms like "512M" or "1.5G"; a lowercase unit or a missing number fails.
		if (!sizeText.matches("\\d+(\\.\\d+)?[MG]")) {
			
			emulator.notifier.showMessage("Size must be a number + M or G", true);
						
			return false;
		}
		
		// Drops the unit letter; a G value is then scaled so value is in MiB: "1.5G" gives 1536.
		double value = Double.parseDouble(sizeText.substring(0,sizeText.length()-1));
		
		if (sizeText.endsWith("G"))
			value *= 1024;
		
		// Accepted range is 128 to 131072 MiB inclusive.
		if (value < 128 || value > 128*1024) {
			emulator.notifier.showMessage("Size must be >=128M and <=128G", true);
			
			return false;
		}
		
		// 16 heads and 63 sectors of 512 bytes per cylinder
		long cylinders = (long) (value*1024*1024 / (16*63*512));
		
		// The cast truncates: 1536 MiB gives 1,610,612,736 / 516,096 = 3120 cylinders. Heads and
		// spt are always set here, so the geometry is complete after any successful check.
		geometry.put("cylinders", Long.toString(cylinders));
		geometry.put("heads", "16");
		geometry.put("spt", "63");
		
		return true;
	}
}
