package app.ui.disk;

import app.ui.FileChooser;

import java.io.File;

import lb.myapp.lbochs.Lbochs;

/**
 * Receives the .bxrc picked by "Change Config.": it becomes the config from the next start on.
 */
public class ConfigSelectedListener implements FileChooser.OnFileSelected {

	/**
	 * Emulator activity
	 */
	public final Lbochs emulator;

	/**
	 * Constructor
	 */
	public ConfigSelectedListener(final Lbochs emulator) {
		this.emulator = emulator;
	}

	@Override
	public void onSelected(final File f) {
		emulator.writeConfigPath(f.getAbsolutePath());
		emulator.notifier.showMessage("Config will be used on next app start.", true);
	}
}
