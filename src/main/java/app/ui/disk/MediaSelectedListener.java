package app.ui.disk;

import app.ui.FileChooser;

import java.io.File;

import lb.myapp.lbochs.Lbochs;

/**
 * Receives the media of an external launch that was not found in the working dir. Unless it is
 * the disk, it is inserted as the CD-ROM.
 */
public class MediaSelectedListener implements FileChooser.OnFileSelected {

	/**
	 * Emulator activity
	 */
	public final Lbochs emulator;

	/**
	 * File name of the media the launch asked for
	 */
	public final String media;

	/**
	 * Constructor
	 */
	public MediaSelectedListener(final Lbochs emulator, final String media) {
		this.emulator = emulator;
		this.media = media;
	}

	@Override
	public void onSelected(final File f) {
		final LbochsConfig config = emulator.config;
		final StringBuffer disk = new StringBuffer();
		
		// As for media found in the working dir: the disk is left alone, else the CD-ROM takes it.
		if (config.hasDisk() && config.getDiskImage(disk, null, null)
				&& new File(disk.toString()).getName().equals(media))
			return;
		
		if (config.hasCdrom()) {
			config.setCdrom(emulator.stripWorkingDir(f.getAbsolutePath()), true);
			emulator.configChanged = true;
		}
	}
}
