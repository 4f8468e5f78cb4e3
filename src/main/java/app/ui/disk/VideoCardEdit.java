package app.ui.disk;

import app.ui.ConfigEdit;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Sets the vga extension of a video card label. The caller sets the VGA BIOS of the other cards,
 * the PCI slot and the voodoo line.
 */
public class VideoCardEdit extends ConfigEdit {

	public final LbochsConfig config;

	/**
	 * Label: "VGA Simple", "Cirrus", "VESA VBE" or "Voodoo Banshee"
	 */
	public final String card;

	/**
	 * Constructor
	 */
	public VideoCardEdit(LbochsConfig config, String card) {
		this.config = config;
		this.card = card;
	}

	/**
	 * Writes vga: extension (none, cirrus, vbe, voodoo); VGA Simple also gets the plain VGA BIOS.
	 */
	@Override
	public void apply() throws IOException {
		config.ini.setValue("vga", "extension", LbochsConfig.lookup(LbochsConfig.VIDEO, card, 0), null);
		if (card.equals("VGA Simple")) {
			LinkedHashMap<String,String> images = new LinkedHashMap<String,String>();
			config.listBiosImages(images, true);
			config.ini.setValue("vgaromimage", "file", images.get("VGA"), null);
		}
	}
}
