/*
 * Handles the buttons of the shortcut dialog: the two search buttons open a FileChooser whose pick
 * is written back into the dialog, the CPU radio buttons and the 64-bit checkbox keep each other
 * in line, and the create button builds a launch Intent from the fields and asks the
 * ShortcutManager to pin it. The dialog must be open, so that dialog.dialog is set, before any
 * button arrives, since every case reads its views.
 */
package app.ui.disk;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import app.ui.ButtonDialog;
import app.ui.FileChooser;

import java.io.File;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Buttons of the "Create Shortcut" dialog. Create pins a launcher shortcut that starts the app with
 * the name, config, CPU and icon chosen.
 */
public class ShortcutCreator implements ButtonDialog.OnButtonClickListener {

	/**
	 * Emulator activity
	 */
	public final Lbochs emulator;
	
	/**
	 * Related dialog
	 */
	public final ShortcutDialog dialog;

	/**
	 * Constructor
	 */
	public ShortcutCreator(final Lbochs emulator, final ShortcutDialog dialog) {
		this.emulator = emulator;
		this.dialog = dialog;
	}

	@Override
	public boolean onButtonClick(final int id) {
		switch (id) {
		case R.id.diagScSearch: {
			// The config search starts in the config dir and lists only .bxrc files; the chosen
			// absolute path replaces the config field's text.
			final FileChooser chooser = new FileChooser(emulator, new File(emulator.configDir), null);
			chooser.setExtensions(new String[]{".bxrc"});
			chooser.fileIcon = emulator.getDrawable(R.drawable.document);
			chooser.onFileSelected = new FileChooser.OnFileSelected() {
				@Override
				public void onSelected(final File f) {
					((EditText)dialog.dialog.findViewById(R.id.diagScConfig)).setText(f.getAbsolutePath());
				}
			};
			chooser.open();
			break;
		}
		case R.id.diagScImageSearch: {
			// The icon search starts in the working dir, and the pick goes through setIcon so the
			// preview and iconPath change together.
			final FileChooser chooser = new FileChooser(emulator, new File(emulator.workingDir), null);
			chooser.setExtensions(new String[]{".png", ".jpg"});
			chooser.onFileSelected = new FileChooser.OnFileSelected() {
				@Override
				public void onSelected(final File f) {
					dialog.setIcon(f.getAbsolutePath());
				}
			};
			chooser.open();
			break;
		}
		case R.id.rb386:
		case R.id.rb486:
		case R.id.rb586:
			// 64 bit goes with the 686 only
			((CheckBox)dialog.dialog.findViewById(R.id.diagScX64)).setChecked(false);
			break;
		// Checking 64-bit forces the 686 button on; unchecking it leaves the CPU as it is.
		case R.id.diagScX64:
			if (((CheckBox)dialog.dialog.findViewById(R.id.diagScX64)).isChecked())
				((RadioGroup)dialog.dialog.findViewById(R.id.diagScCpu)).check(R.id.rb686);
			break;
		case R.id.diagScButCreateSC:
			return create();
		}
		// Every button but create returns false here.
		return false;
	}

	/**
	 * Checks the fields and asks the launcher to pin the shortcut
	 */
	public boolean create() {
		final String name = dialog.getText(R.id.diagScName);
		final String config = dialog.getText(R.id.diagScConfig);
		
		if (name.length() == 0) {
			emulator.notifier.showMessage("Shortcut name is empty", true);
			return false;
		}
		// A directory or a missing path both fail isFile, so neither can become a shortcut's
		// config.
		if (!new File(config).isFile()) {
			emulator.notifier.showMessage("Config file does not exist:\n" + config, true);
			return false;
		}
		
		// These extras are read back when the shortcut starts the activity; the icon path goes
		// along as it is, number or file path.
		final Intent intent = new Intent(Intent.ACTION_MAIN).setClass(emulator, Lbochs.class)
				.putExtra("shortcut", true)
				.putExtra("appName", name)
				.putExtra("cfgFilePath", config)
				.putExtra("CPU", dialog.getCpuType())
				.putExtra("shortcutIconPath", dialog.iconPath);
		
		// An all-digit iconPath is a drawable resource id, such as the default set by the dialog's
		// initViews; any other string is decoded as an image file.
		final Icon icon = dialog.iconPath.matches("\\d+")
				? Icon.createWithResource(emulator, Integer.parseInt(dialog.iconPath))
				: Icon.createWithBitmap(BitmapFactory.decodeFile(dialog.iconPath));
		
		emulator.getSystemService(ShortcutManager.class).requestPinShortcut(
				new ShortcutInfo.Builder(emulator, name).setShortLabel(name).setIcon(icon).setIntent(intent).build(),
				null);
		return true;
	}
}
