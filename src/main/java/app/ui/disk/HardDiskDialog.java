package app.ui.disk;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.ui.ButtonDialog;
import app.ui.FileChooser;
import app.ui.InputDialog;
import app.ui.KeyValueDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * ATA hard disk dialog of the disk menu: disk 1 (ata0-master) or 2 (ata1-master). Layout hd with
 * its status shown; OK writes image, format, geometry and enabled state to the config.
 */
public class HardDiskDialog extends ButtonDialog implements ButtonDialog.OnButtonClickListener {

	/**
	 * Bochs modes, their hdType buttons and file endings, in the same order
	 */
	public static final String[] MODES = {"flat", "growing", "vmware4", "vbox", "vpc"};
	public static final int[] TYPE_IDS = {R.id.hdFlat, R.id.hdGrowing, R.id.hdVmdk, R.id.hdVdi, R.id.hdVpc};
	public static final String[] EXTS = {".img", ".grw", ".vmdk", ".vdi", ".vhd"};

	/**
	 * Endings the file choosers offer
	 */
	public static final String[] IMAGES = {".hd", ".img", ".grw", ".vmdk", ".vdi", ".vhd"};

	public final Lbochs emulator;

	/**
	 * Disk 1 (ata0-master), else disk 2 (ata1-master)
	 */
	public final boolean first;

	public final boolean enabled;

	public final String mode;

	public String imagePath;

	/**
	 * Rows cylinders, heads, spt as edited
	 */
	public final LinkedHashMap<String,String> geometry = new LinkedHashMap<String,String>();

	/**
	 * Constructor
	 */
	public HardDiskDialog(final Lbochs emulator, final boolean first) {
		super(emulator, R.layout.hd, first ? "Hard Disk" : "2nd Hard Disk",
				emulator.getResources().getDrawable(R.drawable.disk),
				new int[]{R.id.dialogOk, R.id.hdDialogSearch, R.id.hdDialogClearPath, R.id.hdFlat, R.id.hdGrowing,
						R.id.hdVmdk, R.id.hdVdi, R.id.hdVpc, R.id.hdGeometry});

		this.emulator = emulator;
		this.first = first;

		final StringBuffer path = new StringBuffer(), mode = new StringBuffer();
		final Map<String,String> values = new HashMap<String,String>();

		enabled = first ? emulator.config.getDiskImage(path, mode, values)
				: emulator.config.getDisk2Image(path, mode, values);

		imagePath = path.toString();
		this.mode = mode.toString();

		for (String key : new String[]{"cylinders", "heads", "spt"})
			geometry.put(key, values.get(key));

		setOnButtonClickListener(this);
	}

	/**
	 * File ending of a Bochs mode
	 */
	public static String extension(final String mode) {
		return EXTS[Arrays.asList(MODES).indexOf(mode)];
	}

	@Override
	public void initViews() {
		final int i = Arrays.asList(MODES).indexOf(mode);

		findViewById(R.id.hdStatus).setVisibility(View.VISIBLE);
		((EditText)findViewById(R.id.hdPath)).setText(emulator.stripWorkingDir(imagePath));
		((RadioButton)findViewById(enabled ? R.id.hdEnabled : R.id.hdDisabled)).setChecked(true);

		// An unknown mode leaves no format checked, and OK then asks for one.
		((RadioGroup)findViewById(R.id.hdType)).check(i < 0 ? -1 : TYPE_IDS[i]);

		// Geometry is editable only for flat images.
		findViewById(R.id.hdGeometry).setEnabled(i == 0);

		// With an external launch the settings can be viewed, but OK is disabled.
		findViewById(R.id.dialogOk).setEnabled(!emulator.launchedExternally);
	}

	@Override
	public boolean onButtonClick(final int id) {
		final EditText field = (EditText)findViewById(R.id.hdPath);

		switch (id) {
		case R.id.hdGeometry:
			// Each input writes straight into the geometry map.
			final KeyValueDialog geometryDialog = new KeyValueDialog(emulator) {

				@Override
				public void onItemClick(final String key, final String value) {
					final InputDialog input = new InputDialog(emulator, value) {

						@Override
						public void onEntered(final String entered) {
							setValue(key, entered);
						}
					};

					input.setInputOptions(true, true);
					input.setTitle("Hard Disk Geometry");
					input.setMessage(key);
					input.setIcon(R.drawable.disk);
					input.show();
				}
			};

			geometryDialog.setValues(geometry);
			geometryDialog.setTitle("Hard Disk Geometry");
			geometryDialog.setIcon(R.drawable.disk);
			geometryDialog.show();

			return false;
		case R.id.hdFlat:
		case R.id.hdGrowing:
		case R.id.hdVmdk:
		case R.id.hdVdi:
		case R.id.hdVpc:
			findViewById(R.id.hdGeometry).setEnabled(id == R.id.hdFlat);

			return false;
		case R.id.hdDialogSearch:
			final FileChooser chooser = new FileChooser(emulator, new File(emulator.resolvePath(imagePath)), null);

			chooser.fileIcon = emulator.getResources().getDrawable(R.drawable.disk);
			chooser.setExtensions(IMAGES);
			chooser.onFileSelected = new FileChooser.OnFileSelected() {

				@Override
				public void onSelected(final File f) {
					imagePath = f.getAbsolutePath();

					field.setText(emulator.stripWorkingDir(imagePath));

					// A known ending picks the format.
					for (int i = 0; i < EXTS.length; i++)
						if (f.getName().toLowerCase().endsWith(EXTS[i])) {
							((RadioGroup)findViewById(R.id.hdType)).check(TYPE_IDS[i]);
							findViewById(R.id.hdGeometry).setEnabled(i == 0);
						}
				}
			};
			chooser.open();

			return false;
		case R.id.hdDialogClearPath:
			field.setText("");

			return false;
		case R.id.dialogOk:
			String path = field.getText().toString();

			final boolean on = ((RadioGroup)findViewById(R.id.hdStatus)).getCheckedRadioButtonId() == R.id.hdEnabled;
			final int type = ((RadioGroup)findViewById(R.id.hdType)).getCheckedRadioButtonId();

			int i = TYPE_IDS.length;

			while (--i >= 0 && TYPE_IDS[i] != type);

			// A non-empty path must exist after resolving; an empty one only with the disk disabled.
			if (path.length() > 0 && !new File(path = emulator.resolvePath(path)).exists()) {
				emulator.notifier.showMessage("File does not exist:\n" + path, true);
				return false;
			}

			if (on && path.length() == 0) {
				emulator.notifier.showMessage("File name is null", true);
				return false;
			}

			if (on && i < 0) {
				emulator.notifier.showMessage("Disk format not specified", true);
				return false;
			}

			// Flat images take all three geometry values or none; the other formats none.
			final Map<String,String> values = new HashMap<String,String>();

			if (i == 0)
				for (Map.Entry<String,String> e : geometry.entrySet())
					if (e.getValue() != null && e.getValue().length() > 0)
						values.put(e.getKey(), e.getValue());

			if (values.size() % 3 != 0) {
				emulator.notifier.showMessage("Wrong disk geometry", true);
				return false;
			}

			path = emulator.stripWorkingDir(path);

			if (first)
				emulator.config.setDisk(path, i < 0 ? null : MODES[i], values, on);
			else
				emulator.config.setDisk2(path, i < 0 ? null : MODES[i], values, on);

			emulator.configChanged = true;
			emulator.resetMenuFlags();
			emulator.diskMenu = true;
			emulator.refresher.refresh(true);

			return true;
		default:
			return false;
		}
	}
}
