package app.ui.disk;

import app.ui.FileChooser;

import java.io.File;

import lb.myapp.lbochs.Lbochs;

/**
 * Receives the media of an external launch that was not found in the working dir: the disk's
 * image when it is the disk, else the CD-ROM's.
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
		final String path = emulator.stripWorkingDir(f.getAbsolutePath());
		
		// The media named as the disk becomes the disk's image, else the CD-ROM takes it.
		if (config.hasDisk() && config.getDiskImage(disk, null, null)
				&& new File(disk.toString()).getName().equals(media))
			config.setDisk(path, null, null, true);
		else if (config.hasCdrom())
			config.setCdrom(path, true);
		emulator.configChanged = true;
	}
}
