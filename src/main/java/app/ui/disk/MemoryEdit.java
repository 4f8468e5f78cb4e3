package app.ui.disk;

import app.ui.ConfigEdit;

import java.io.IOException;

/**
 * Sets the guest (and host) memory size in MB.
 */
public class MemoryEdit extends ConfigEdit {

	public final LbochsConfig config;

	/**
	 * Memory size in MB
	 */
	public final String mb;

	/**
	 * Constructor
	 */
	public MemoryEdit(LbochsConfig config, String mb) {
		this.config = config;
		this.mb = mb;
	}

	/**
	 * Writes memory: guest=mb, host=mb; a value that is not a number throws an IOException.
	 */
	@Override
	public void apply() throws IOException {
		String size;
		try {
			size = Integer.toString(Integer.parseInt(mb));
		}
		catch (NumberFormatException e) {
			throw new IOException("Invalid memory size: " + mb);
		}
		config.ini.setValue("memory", "guest", size, null);
		config.ini.setValue("memory", "host", size, "guest");
	}
}
