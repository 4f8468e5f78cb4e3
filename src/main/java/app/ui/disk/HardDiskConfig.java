package app.ui.disk;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.ui.ButtonDialog;
import app.ui.FileChooser;
import app.ui.InputDialog;
import app.ui.KeyValueDialog;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Configuration class for Hard disk.
 * Displays dialog for configuring the hard disk
 * and sets its port and geometry options.
 */
public class HardDiskConfig {

	public Lbochs emulator;
	
	/**
	 * Stays null when the port option is absent or lacks the "disk:" prefix; initViews then leaves
	 * the format group untouched.
	 */
	public String diskType;
	
	public String imagePath="";
	
	/**
	 * Geometry map with keys: cylinders, heads, spt
	 */
	public Map<String,String> geometry = new HashMap<String,String> ();
	
	/**
	 * Maps a type name, compared case-sensitively, to its radio button id. An unknown name gives
	 * -1, and RadioGroup.check(-1) clears the selection.
	 */
	public int viewIdForType(final String diskType) {
		if (diskType.equals("flat"))
    		return R.id.hdFlat;
		else if (diskType.equals("growing"))
    		return R.id.hdGrowing;
		else if (diskType.equals("vmware4"))
    		return R.id.hdVmdk;
		else if (diskType.equals("vbox"))
    		return R.id.hdVdi;
		else if (diskType.equals("vpc"))
    		return R.id.hdVpc;
		
		return -1;
	}
	
	/**
	 * Constructor
	 */
	public HardDiskConfig(
			final Lbochs emulator, 
			final Map<String,String> options, 
			final Map<String,String> geometryOptions, 
			final String disk,
			final KeyValueDialog parentDialog) {
		
		this.emulator = emulator;
		
		// Both keys share the disk suffix: disk "0" gives "port0" and "options0", so the two
		// written entries belong to one drive.
		final String portKey = "port" + disk;
		final String optionsKey = "options" + disk;
		
		final String value = options.get(
    			portKey
        		);
    	
    	if (value != null && value.startsWith("disk:")) {
    		
    		// For example "disk:vbox:img/a.vdi" becomes "vbox:img/a.vdi".
    		String diskString = value.replace("disk:", "");

    		// Only the first colon separates the type, so any later colons stay in the path:
    		// "vbox:img/a.vdi" gives type "vbox" and path "img/a.vdi".
    		final int firstColon = diskString.indexOf(":");
    		
    		if (firstColon != -1) {
	    		diskType = diskString.substring(0, firstColon);
	    		
	    		// A trailing colon, as in "growing:", sets the type but leaves imagePath empty.
	    		if (firstColon+1 < diskString.length())
	    			imagePath = diskString.substring(firstColon+1);
    		}
    		else {
    			// With no colon the whole remainder is the file: "disk:c.img" reads as flat with
    			// path "c.img", the same form OK writes for flat disks.
    			diskType = "flat";
    			
    			this.imagePath = diskString;
    		}
    	}
    	
    	// Each id in this array has a case in the listener below.
    	final ButtonDialog hdDialog = new ButtonDialog(
    			emulator, 
        		R.layout.hd, 
        		"USB Disk",
            	this.emulator.getResources().getDrawable(R.drawable.disk),
       			new int[]{
        			R.id.dialogOk, 
        			R.id.hdDialogSearch, 
        			R.id.hdDialogClearPath,        			
        			R.id.hdFlat,
        			R.id.hdGrowing,
        			R.id.hdVmdk,
        			R.id.hdVdi,
        			R.id.hdVpc,
        			R.id.hdGeometry
        	}){
			
			@Override
			public void initViews() {
				findViewById(R.id.hdStatus).setVisibility(View.INVISIBLE);
		    			
		    	((EditText)findViewById(R.id.hdPath)).setText(
		    			emulator.stripWorkingDir(imagePath));
		    	
		    	if (diskType != null) {
		    		((RadioGroup)findViewById(R.id.hdType)).check(viewIdForType(diskType));
		    	}
		    	
		    	// Mirrors the listener's hdFlat and other format cases, so the geometry button's
		    	// state matches the stored type when the dialog opens.
		    	if ("flat".equals(diskType)) {
	    			findViewById(R.id.hdGeometry).setEnabled(true);
	    		}
	    		else {
	    			findViewById(R.id.hdGeometry).setEnabled(false);
	    		}
		    	
		    	// With launchedExternally set, OK is disabled and nothing can be written from this
		    	// dialog.
		    	if (HardDiskConfig.this.emulator.launchedExternally) {
		    		findViewById(R.id.dialogOk).setEnabled(false);
		    	}
			}
		};
		
		hdDialog.setOnButtonClickListener(new ButtonDialog.OnButtonClickListener() {
			
			@Override
			public boolean onButtonClick(int id) {
				
				switch (id) {
				case R.id.hdGeometry:
					// The LinkedHashMap fixes the list order cylinders, heads, spt. A missing key
					// is still listed, with a null value.
					LinkedHashMap<String,String> values = new LinkedHashMap<String,String>();
					
					values.put("cylinders", geometry.get("cylinders"));
					values.put("heads", geometry.get("heads"));
					values.put("spt", geometry.get("spt"));
					
					final KeyValueDialog geometryDialog = new KeyValueDialog(emulator) {
						
						@Override
						public void onItemClick(final String key, final String value) {
							final InputDialog diskGeometryDialog
							 = new InputDialog(
									emulator,
									value) {
								
								@Override
								public void onEntered(final String value) {
									setValue(key, value);
								}		
							};
	
							diskGeometryDialog.setInputOptions(false,false);
							
							diskGeometryDialog.setTitle("Hard Disk Geometry");
							diskGeometryDialog.setMessage(key);		
							diskGeometryDialog.setIcon(R.drawable.disk);
							diskGeometryDialog.show();
						}
						
						@Override
						public void onDone() {
							// Rebuilds geometry from the values map, keeping only non-empty
							// entries. A partly filled geometry then fails the OK check with
							// "Wrong disk geometry".
							geometry.clear();
							
							String value = values.get("cylinders");
							
							if (value != null && value.length()>0)			
								geometry.put("cylinders", value);
							
							value = values.get("heads");
							
							if (value != null && value.length()>0)			
								geometry.put("heads", value);
							
							value = values.get("spt");
							
							if (value != null && value.length()>0)			
								geometry.put("spt", value);
						}
					};
					
					geometryDialog.setValues(values);
		    		
					geometryDialog.setTitle("Hard Disk Geometry");
			        geometryDialog.setIcon(R.drawable.disk);
			        geometryDialog.show();
					
					break;
				case R.id.hdGrowing:
				case R.id.hdVmdk:
				case R.id.hdVdi:
				case R.id.hdVpc:
					// Non-flat formats empty the geometry, so OK then writes no options entry for
					// this disk.
					geometry.clear();
					
		    		hdDialog.findViewById(R.id.hdGeometry).setEnabled(false);
		    		
		    		break;
				case R.id.hdFlat:
	    			// Re-enabling does not bring back geometry that an earlier non-flat choice
	    			// cleared.
	    			hdDialog.findViewById(R.id.hdGeometry).setEnabled(true);
	    			
	    			break;
				case R.id.hdDialogSearch:
					final FileChooser fileChooser = new FileChooser(
							emulator,
							new File(emulator.resolvePath(imagePath)),
							null);
					
					fileChooser.fileIcon = emulator.getResources().getDrawable(R.drawable.disk);
					fileChooser.setExtensions(new String[]{".hd", ".img", ".grw", ".vmdk", ".vdi", ".vhd"});
					
					fileChooser.onFileSelected = new FileChooser.OnFileSelected() {
						
						@Override
						public void onSelected(final File f) {
							imagePath = f.getAbsolutePath();
							
							((EditText)hdDialog.findViewById(R.id.hdPath))
								.setText(emulator.stripWorkingDir(imagePath));
							
							// Lowercasing makes the suffix match case-insensitive: "DISK.VMDK"
							// selects vmware4. The .hd and .grw files have no branch and keep the
							// current format.
							String name = f.getName().toLowerCase();
							
							if (name.endsWith(".vmdk")) {
								((RadioGroup)hdDialog.findViewById(R.id.hdType))
										.check(viewIdForType("vmware4"));		
							}
							else if (name.endsWith(".vdi")) {
								((RadioGroup)hdDialog.findViewById(R.id.hdType))
								.check(viewIdForType("vbox"));		
							}
							else if (name.endsWith(".img")) {
								((RadioGroup)hdDialog.findViewById(R.id.hdType))
								.check(viewIdForType("flat"));		
							}
							else if (name.endsWith(".vhd")) {
								((RadioGroup)hdDialog.findViewById(R.id.hdType))
								.check(viewIdForType("vpc"));		
							}
						}
					};
					
					fileChooser.open();

					break;
				case R.id.hdDialogClearPath:
					((EditText)hdDialog.findViewById(R.id.hdPath)).setText("");			
					
					break;
				case R.id.dialogOk:
					String path = ((EditText)hdDialog.findViewById(R.id.hdPath))
							.getText().toString();

	            	// The existence check runs on the resolved path, so relative text is checked
	            	// against the emulator's working location.
	            	if (path.length() > 0) {
	            		path = emulator.resolvePath(path); 
	            		
	    				File f = new File(path);
	    				
	    				if (!f.exists()) {
	    					emulator.notifier.showMessage("File does not exist:\n" + path, true);									
	    					return false;
	    				}	    				
	            	}
					
					// Runs after the existence check because that check applies only to non-empty
					// text.
					if (path.length() == 0) {
						emulator.notifier.showMessage("File name is null", true);									
						return false;
					}
	            	
					int type = ((RadioGroup)hdDialog.findViewById(R.id.hdType)).getCheckedRadioButtonId();
										
		        	// -1 means no format button is checked.
		        	if (type == -1) {
	    				emulator.notifier.showMessage("Disk format not specified", true);									
	    				return false;
	    			}
		        	
		        	// disk type as written to the option value: disk:<type>:<file>, flat as disk:<file>
		        	String typeSpec = null;
		        	
		        	// Flat maps to an empty spec and no colon is appended. A stripped path
		        	// "img/a.vdi" gives "disk:vbox:img/a.vdi" with vbox, and "disk:img/a.vdi" with
		        	// flat.
		        	if (type == R.id.hdFlat)
		        		typeSpec = "";
		        	else if (type == R.id.hdGrowing)
		        		typeSpec = "growing";
		        	else if (type == R.id.hdVdi)
		        		typeSpec = "vbox";
		        	else if (type == R.id.hdVmdk)
		        		typeSpec = "vmware4";
		        	else if (type == R.id.hdVpc)
		        		typeSpec = "vpc";
	    			        	    		
	        		// Built from the checked path.
	        		String hd = new StringBuilder("disk:")
	        						.append(typeSpec)
	        						.append(typeSpec.length() > 0 ? ":" : "")
	        						.append(emulator.stripWorkingDir(path)).toString();
	        		
	        		// All three keys are required. {cylinders=1024, heads=16, spt=63} gives
	        		// "cylinders=1024,heads=16,spt=63". An empty map leaves the existing
	        		// geometryOptions entry as it is.
	        		if (geometry != null && geometry.size() > 0) {
	        			
	        			boolean geometryError = false;
		        		
		        		String diskAtaOptionsString = "";
	        			
		    			String c = geometry.get("cylinders");
	        			
		    			if (c != null) {
		    				diskAtaOptionsString += ("cylinders" + "=" + c);
		    			}
		    			else {
		    				geometryError = true;
		    			}
		    			
		    			c = geometry.get("heads");
	        			
		    			if (c != null) {
		    				diskAtaOptionsString += (",heads" + "=" + c);
		    			}
		    			else {
		    				geometryError = true;
		    			}
		    			
		    			c = geometry.get("spt");
	        			
		    			if (c != null) {
		    				diskAtaOptionsString += (",spt" + "=" + c);
		    			}
		    			else {
		    				geometryError = true;
		    			}
		    			
		    			// On error this returns before anything is written, so neither map
		    			// changes.
		    			if (geometryError) {
		        			emulator.notifier.showMessage("Wrong disk geometry", true);									
		    				return false;
		        		}
		        		else {
		        			geometryOptions.put(optionsKey, diskAtaOptionsString);
		        		}
	        		}
		        	
	    			// The port option is written once the geometry has passed.
	    			options.put(
	    					portKey,
	    					hd
	    				);
		        	
	    			// Refreshes the parent so it shows the new port value; this is the only path
	    			// that returns true.
	    			parentDialog.refresh();
	        		
					return true;
				default:
					return false;
				}
				
				// Reached by the cases that end in break.
				return false;
			}
		});
	}	
}
