package app.ui.disk;

import android.content.Context;
import android.util.Log;

import app.ui.ConfigEdit;
import app.ui.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lb.myapp.lbochs.Lbochs;

/**
 * Model of one Bochs config file (.bxrc): maps the app's drive, clock, device, CPU and BIOS
 * choices to Bochs options. Errors other than a missing key are logged.
 */
public class LbochsConfig {

	// Format of a custom boot date/time
	private static final String TIME_FORMAT = "EEE MMM dd kk:mm:ss yyyy";

	// Geometry keys of an ATA disk
	private static final String[] GEOMETRY = {"cylinders", "heads", "spt"};

	// CPU models added by the levels 586, 686 and 686X64 (a level also runs the lower ones' models)
	private static final String[] MODELS = {
		"pentium,pentium_mmx,amd_k6_2_chomper",
		"p2_klamath,p3_katmai,p4_willamette,core_duo_t2400_yonah,atom_n270",
		"p4_prescott_celeron_336,athlon64_clawhammer,athlon64_venice,turion64_tyler,phenom_8650_toliman,"
			+ "core2_penryn_t9600,corei5_lynnfield_750,corei5_arrandale_m520,corei7_sandy_bridge_2600k,zambezi,"
			+ "trinity_apu,ryzen,corei7_ivy_bridge_3770k,corei7_haswell_4770,broadwell_ult,corei7_skylake_x"};

	// Pairs {file, label} of the BIOS images unpacked from bios.zip
	private static final String[] BIOS = {"BIOS-bochs-latest", "BOCHS BIOS", "bios.bin-1.13.0", "SEABIOS 1.13.0"};

	// Pairs {file, label} of the VGA BIOS images unpacked from bios.zip
	private static final String[] VGA_BIOS = {"VGABIOS-lgpl-latest", "VGA", "VGABIOS-lgpl-latest-cirrus", "SVGA CIRRUS",
		"vgabios-cirrus.bin-1.13.0", "SVGA CIRRUS SEABIOS", "VGABIOS-lgpl-latest", "SVGA VESA VBE",
		"VGABIOS-lgpl-latest-banshee", "VOODO BANSHEE"};

	// Pairs {video card label, vga extension}
	static final String[] VIDEO = {"VGA Simple", "none", "Cirrus", "cirrus", "VESA VBE", "vbe", "Voodoo Banshee",
		"voodoo"};

	// Pairs {card label, Bochs PCI device}
	private static final String[] PCI = {"VGA Simple", "pcivga", "Cirrus", "cirrus", "VESA VBE", "pcivga",
		"Voodoo Banshee", "voodoo", "AudioPCI ES1370", "es1370", "NE2000 PCI", "ne2k", "E1000 (PCI)", "e1000"};

	// Pairs {mouse label, Bochs mouse type}
	private static final String[] MOUSE = {"PS/2", "ps2", "PS/2 Wheel", "imps2", "Serial", "serial", "Serial Wheel",
		"serial_wheel", "Serial Msys", "serial_msys"};

	/**
	 * Activity; a Lbochs resolves config paths against its working dir
	 */
	public final Context context;

	/**
	 * Path of the config file
	 */
	public String path;

	/**
	 * Reader/writer of the config file
	 */
	public ConfigFile ini;

	/**
	 * Constructor
	 */
	public LbochsConfig(Context context, String path) {
		this.context = context;
		this.path = path;
		this.ini = new ConfigFile(path);
	}

	// Value paired with key in a {a, b, ...} table: from 0 looks up a first member, from 1 a second.
	static String lookup(String[] table, String key, int from) {
		for (int i = from; i < table.length; i += 2)
			if (table[i].equals(key))
				return table[i ^ 1];
		return null;
	}

	/**
	 * Keys and values of a section (a new mutable map), or null when the section is absent.
	 */
	public LinkedHashMap<String,String> getOptions(String section) {
		try {
			return ini.getSection(section);
		}
		catch (IOException e) {
			if (!(e instanceof ConfigEdit.MissingKeyException))
				logError(e.getMessage());
			return null;
		}
	}

	private String get(String section, String key) {
		Map<String,String> options = getOptions(section);
		return options == null ? null : options.get(key);
	}

	// Sets a key; a null value removes it.
	private void set(String section, String key, String value) {
		try {
			if (value == null)
				ini.removeValue(section, key);
			else
				ini.setValue(section, key, value, null);
		}
		catch (IOException e) {
			logError(e.getMessage());
		}
	}

	// Sets a whole line (a missing one goes after afterSection); a null text removes it.
	private void line(String section, String text, String afterSection) {
		try {
			if (text == null)
				ini.removeLine(section);
			else
				ini.setLine(section, text, afterSection);
		}
		catch (IOException e) {
			logError(e.getMessage());
		}
	}

	// A device is on when its line exists and has no enabled=0.
	private boolean on(String section) {
		Map<String,String> options = getOptions(section);
		return options != null && !"0".equals(options.get("enabled"));
	}

	// Sets enabled=1, or enabled=0 when the line exists.
	private void enable(String section, boolean enabled) {
		if (enabled || getOptions(section) != null)
			set(section, "enabled", enabled ? "1" : "0");
	}

	private String resolve(String file) {
		return context instanceof Lbochs ? ((Lbochs) context).resolvePath(file) : file;
	}

	// First ATA device (ata0-master ... ata3-slave) whose key has the value, or null.
	private String ataDevice(String key, String value) {
		for (int i = 0; i < 8; i++) {
			String device = "ata" + i / 2 + (i % 2 == 0 ? "-master" : "-slave");
			if (value.equals(get(device, key)))
				return device;
		}
		return null;
	}

	private boolean isDisk(String device) {
		Map<String,String> options = getOptions(device);
		return options != null && !"cdrom".equals(options.get("type")) && !"vvfat".equals(options.get("mode"));
	}

	// Fills path, mode and geometry of an ATA disk; true when it is enabled (type=disk) with a path.
	private boolean getImage(String device, StringBuffer path, StringBuffer mode, Map<String,String> geometry) {
		Map<String,String> options = device == null ? null : getOptions(device);
		if (options == null)
			return false;
		String file = options.get("path");
		boolean hasPath = file != null && file.length() > 0;
		if (path != null && hasPath)
			path.append(resolve(file));
		if (mode != null)
			mode.append(options.get("mode") == null ? "flat" : options.get("mode"));
		for (String key : GEOMETRY)
			if (geometry != null && options.get(key) != null)
				geometry.put(key, options.get(key));
		return hasPath && "disk".equals(options.get("type"));
	}

	// Writes an ATA disk: type=disk or none, path, mode and geometry when given (an empty key is removed).
	private void setImage(String device, String path, String mode, Map<String,String> geometry, boolean enabled) {
		if (device == null)
			return;
		set(device, "type", enabled ? "disk" : "none");
		if (path != null)
			set(device, "path", path);
		if (mode != null)
			set(device, "mode", mode);
		for (String key : GEOMETRY)
			if (geometry != null)
				set(device, key, "".equals(geometry.get(key)) ? null : geometry.get(key));
	}

	// Fills the path of a floppy or CD-ROM; true when it has a path and status=inserted.
	private boolean getMedia(String device, boolean floppy, StringBuffer path) {
		Map<String,String> options = device == null ? null : getOptions(device);
		String file = options == null ? null : options.get(floppy ? imageKey(options) : "path");
		if (file == null || file.length() == 0)
			return false;
		if (path != null)
			path.append(resolve(file));
		return "inserted".equals(options.get("status"));
	}

	// Key holding the floppy image: image or a media type (1_44, 2_88, 720k ...).
	private static String imageKey(Map<String,String> options) {
		for (String key : options.keySet())
			if (key.matches("image|\\d+(_\\d+|k)"))
				return key;
		return null;
	}

	/**
	 * True when there is a floppya line.
	 */
	public boolean hasFloppy() {
		return getOptions("floppya") != null;
	}

	/**
	 * Appends the floppy image path (resolved) to path; true when an image is set and inserted.
	 */
	public boolean getFloppyImage(StringBuffer path) {
		return getMedia("floppya", true, path);
	}

	/**
	 * Sets the floppy image (written as type=T, T=path; an empty path removes it), its status and
	 * write protection; null path or type keep the current ones.
	 */
	public void setFloppy(String path, String type, boolean inserted, boolean writeProtected) {
		Map<String,String> options = getOptions("floppya");
		if (options == null)
			return;
		String key = imageKey(options);
		if (path == null)
			path = key == null ? "" : options.get(key);
		if (type == null)
			type = options.containsKey("type") ? options.get("type") : "image".equals(key) ? null : key;
		if (type != null)
			set("floppya", "type", type);
		String newKey = type == null ? "image" : type;
		if (key != null && !key.equals(newKey))
			set("floppya", key, null);
		set("floppya", newKey, path.length() == 0 ? null : path);
		set("floppya", "status", inserted ? "inserted" : "ejected");
		set("floppya", "write_protected", writeProtected ? "1" : null);
	}

	/**
	 * True when an ATA device has type=cdrom.
	 */
	public boolean hasCdrom() {
		return ataDevice("type", "cdrom") != null;
	}

	/**
	 * Appends the CD-ROM image path (resolved) to path; true when set and inserted.
	 */
	public boolean getCdromImage(StringBuffer path) {
		return getMedia(ataDevice("type", "cdrom"), false, path);
	}

	/**
	 * Sets the CD-ROM image (null keeps it) and its status.
	 */
	public void setCdrom(String path, boolean inserted) {
		String device = ataDevice("type", "cdrom");
		if (device == null)
			return;
		if (path != null)
			set(device, "path", path);
		set(device, "status", inserted ? "inserted" : "ejected");
	}

	/**
	 * True when ata0-master is there and is neither a CD-ROM nor the shared dir.
	 */
	public boolean hasDisk() {
		return isDisk("ata0-master");
	}

	/**
	 * True when ata1-master is there and is neither a CD-ROM nor the shared dir.
	 */
	public boolean hasDisk2() {
		return isDisk("ata1-master");
	}

	/**
	 * Fills path (resolved), mode and geometry of ata0-master; true when enabled with a path.
	 */
	public boolean getDiskImage(StringBuffer path, StringBuffer mode, Map<String,String> geometry) {
		return getImage("ata0-master", path, mode, geometry);
	}

	/**
	 * Fills path (resolved), mode and geometry of ata1-master; true when enabled with a path.
	 */
	public boolean getDisk2Image(StringBuffer path, StringBuffer mode, Map<String,String> geometry) {
		return getImage("ata1-master", path, mode, geometry);
	}

	/**
	 * Writes ata0-master (disabled: type=none); null arguments keep the current values.
	 */
	public void setDisk(String path, String mode, Map<String,String> geometry, boolean enabled) {
		setImage("ata0-master", path, mode, geometry, enabled);
	}

	/**
	 * Writes ata1-master (disabled: type=none); null arguments keep the current values.
	 */
	public void setDisk2(String path, String mode, Map<String,String> geometry, boolean enabled) {
		setImage("ata1-master", path, mode, geometry, enabled);
	}

	/**
	 * True when an ATA device has mode=vvfat (the shared host dir).
	 */
	public boolean hasSharedDisk() {
		return ataDevice("mode", "vvfat") != null;
	}

	/**
	 * Fills the shared dir path (resolved) and geometry; true when enabled with a path.
	 */
	public boolean getSharedDir(StringBuffer path, Map<String,String> geometry) {
		return getImage(ataDevice("mode", "vvfat"), path, null, geometry);
	}

	/**
	 * Writes the shared dir device (disabled: type=none); null arguments keep the current values.
	 */
	public void setSharedDir(String path, Map<String,String> geometry, boolean enabled) {
		setImage(ataDevice("mode", "vvfat"), path, null, geometry, enabled);
	}

	/**
	 * "slowdown", "realtime & rtcsync" (sync=realtime, rtc_sync=1), else the sync value ("" if none).
	 */
	public String getClockSync() {
		Map<String,String> clock = getOptions("clock");
		String sync = clock == null ? null : clock.get("sync");
		if ("realtime".equals(sync) && "1".equals(clock.get("rtc_sync")))
			return "realtime & rtcsync";
		return sync == null ? "" : sync;
	}

	/**
	 * "slowdown" sets sync=slowdown (no rtc_sync); otherwise sync=realtime, rtc_sync=1.
	 */
	public void setClockSync(String label) {
		boolean slowdown = label.equals("slowdown");
		set("clock", "sync", slowdown ? "slowdown" : "realtime");
		set("clock", "rtc_sync", slowdown ? null : "1");
	}

	/**
	 * Sets time0: "local", "utc", or a date in TIME_FORMAT written as seconds since the epoch.
	 */
	public void setBootTime(String value) {
		if (!value.equals("local") && !value.equals("utc")) {
			try {
				value = Long.toString(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(value).getTime() / 1000L);
			}
			catch (ParseException e) {
				logError(e.getMessage());
				return;
			}
		}
		set("clock", "time0", value);
	}

	/**
	 * A time0 value as shown: seconds since the epoch in TIME_FORMAT, anything else unchanged.
	 */
	public String timeToString(String time0) {
		return !time0.matches("\\d+") ? time0
				: new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date(Long.parseLong(time0) * 1000L));
	}

	private List<String> displayOptions() {
		List<String> options = new ArrayList<String>();
		String value = get("display_library", "options");
		for (String option : value == null ? new String[0] : value.split(","))
			if (option.trim().length() > 0)
				options.add(option.trim());
		return options;
	}

	/**
	 * True when the display_library options hold the flag (e.g. ipsperc).
	 */
	public boolean getFlag(String name) {
		return displayOptions().contains(name);
	}

	/**
	 * Adds or removes a flag of the display_library options (a missing line becomes "sdl2").
	 */
	public void setFlag(String name, boolean value) {
		List<String> options = displayOptions();
		options.remove(name);
		if (value)
			options.add(name);
		if (getOptions("display_library") == null)
			line("display_library", "sdl2", null);
		set("display_library", "options", options.isEmpty() ? null : String.join(",", options));
	}

	/**
	 * MT when the display_library options hold gui_mt, else ST.
	 */
	public Lbochs.ThreadMode getThreadMode() {
		return getFlag("gui_mt") ? Lbochs.ThreadMode.MT : Lbochs.ThreadMode.ST;
	}

	/**
	 * Sets or clears the gui_mt display option.
	 */
	public void setThreadMode(Lbochs.ThreadMode mode) {
		setFlag("gui_mt", mode == Lbochs.ThreadMode.MT);
	}

	/**
	 * plugin_ctrl value of a plugin (anything but 0 is on), defaultValue when absent.
	 */
	public boolean isEnabled(String plugin, boolean defaultValue) {
		String value = get("plugin_ctrl", plugin);
		return value == null ? defaultValue : !value.equals("0");
	}

	/**
	 * Sets plugin_ctrl: plugin=1 or 0.
	 */
	public void setPlugin(String plugin, boolean enabled) {
		set("plugin_ctrl", plugin, enabled ? "1" : "0");
	}

	/**
	 * True when pci: enabled=1.
	 */
	public boolean hasPci() {
		return "1".equals(get("pci", "enabled"));
	}

	// PCI slot key (slot1..slot5) holding the device ("" finds a free one), or null.
	private String pciSlot(String device) {
		Map<String,String> pci = getOptions("pci");
		for (int i = 1; pci != null && i <= 5; i++)
			if (device.equals(pci.get("slot" + i) == null ? "" : pci.get("slot" + i)))
				return "slot" + i;
		return null;
	}

	private void setPci(String device, boolean attached) {
		String slot = pciSlot(device);
		if (slot == null && attached && hasPci())
			set("pci", pciSlot(""), device);
		else if (slot != null && !attached)
			set("pci", slot, null);
	}

	/**
	 * True when the card's Bochs device (pcivga, cirrus, voodoo, es1370, ne2k, e1000) is in a PCI slot.
	 */
	public boolean isPciAttached(String card) {
		String device = lookup(PCI, card, 0);
		return device != null && pciSlot(device) != null;
	}

	/**
	 * Takes the VGA devices out of the PCI slots, then puts the card's device in one if attached.
	 */
	public void setVideoPci(String card, boolean attached) {
		setPci("pcivga", false);
		setPci("cirrus", false);
		if (attached && lookup(PCI, card, 0) != null)
			setPci(lookup(PCI, card, 0), true);
	}

	/**
	 * Label of the vga extension: "VGA Simple", "Cirrus", "VESA VBE" or "Voodoo Banshee".
	 */
	public String getVideoCard() {
		String card = lookup(VIDEO, get("vga", "extension"), 1);
		return card == null ? "VGA Simple" : card;
	}

	/**
	 * True when the voodoo line is there and enabled.
	 */
	public boolean isVoodooEnabled() {
		return on("voodoo");
	}

	/**
	 * On: voodoo: enabled=1, model=voodoo1 (voodoo2 kept), plugin_ctrl voodoo=1, a PCI slot.
	 * Off: removes all three.
	 */
	public void setVoodooEnabled(boolean enabled) {
		line("voodoo", !enabled ? null
				: "enabled=1, model=" + ("voodoo2".equals(get("voodoo", "model")) ? "voodoo2" : "voodoo1"), "pci");
		set("plugin_ctrl", "voodoo", enabled ? "1" : null);
		setPci("voodoo", enabled);
	}

	/**
	 * Value of a voodoo key, defaultValue when absent.
	 */
	public String getVoodooOption(String key, String defaultValue) {
		String value = get("voodoo", key);
		return value == null ? defaultValue : value;
	}

	/**
	 * "AudioPCI ES1370" (es1370 on), "Sound Blaster 16" (sb16 on) or "NONE".
	 */
	public String getSoundCard() {
		return on("es1370") ? "AudioPCI ES1370" : on("sb16") ? "Sound Blaster 16" : "NONE";
	}

	/**
	 * Enables the card's line (the other one gets enabled=0); ES1370 also takes a PCI slot.
	 */
	public void setSoundCard(String card) {
		enable("sb16", card.equals("Sound Blaster 16"));
		enable("es1370", card.equals("AudioPCI ES1370"));
		setPci("es1370", card.equals("AudioPCI ES1370"));
	}

	/**
	 * True when there is a ne2k or e1000 line.
	 */
	public boolean hasNetwork() {
		return getOptions("ne2k") != null || getOptions("e1000") != null;
	}

	/**
	 * "E1000 (PCI)", "NE2000 PCI" (ne2k in a slot), "NE2000 ISA" or "NONE".
	 */
	public String getNetworkCard() {
		return on("e1000") ? "E1000 (PCI)" : !on("ne2k") ? "NONE" : pciSlot("ne2k") != null ? "NE2000 PCI" : "NE2000 ISA";
	}

	/**
	 * Enables the card's line (the other one gets enabled=0) and sets its PCI slot.
	 */
	public void setNetworkCard(String card) {
		enable("ne2k", card.startsWith("NE2000"));
		enable("e1000", card.startsWith("E1000"));
		setPci("ne2k", card.equals("NE2000 PCI"));
		setPci("e1000", card.startsWith("E1000"));
	}

	/**
	 * Sets ethmod=slirp (or ethmod=null) on the card's line.
	 */
	public void setHostNetwork(String card, boolean slirp) {
		set(card.startsWith("E1000") ? "e1000" : "ne2k", "ethmod", slirp ? "slirp" : "null");
	}

	/**
	 * Sets mouse: type for a label (PS/2, PS/2 Wheel, Serial, Serial Wheel, Serial Msys).
	 */
	public void setMouseType(String label) {
		set("mouse", "type", lookup(MOUSE, label, 0));
	}

	/**
	 * True when usb_uhci is on and a port holds a mouse or a tablet.
	 */
	public boolean isUsbMouse() {
		Map<String,String> usb = getOptions("usb_uhci");
		return usb != null && !"0".equals(usb.get("enabled"))
				&& (usb.containsValue("mouse") || usb.containsValue("tablet"));
	}

	private static int level(String cpuType) {
		return Arrays.asList("586", "686", "686X64").indexOf(cpuType) + 1;
	}

	/**
	 * cpu: model, or null.
	 */
	public String getCpuModel() {
		return get("cpu", "model");
	}

	/**
	 * Bochs CPU models a CPU level (386, 486, 586, 686, 686X64) can run; none for 386 and 486.
	 */
	public String[] getCpuModels(String cpuType) {
		List<String> models = new ArrayList<String>();
		for (int i = 0; i < level(cpuType); i++)
			models.addAll(Arrays.asList(MODELS[i].split(",")));
		return models.toArray(new String[0]);
	}

	/**
	 * Model set for a CPU level: null (386, 486), pentium, p3_katmai, core2_penryn_t9600.
	 */
	public String getDefaultModel(String cpuType) {
		return new String[] {null, "pentium", "p3_katmai", "core2_penryn_t9600"}[level(cpuType)];
	}

	/**
	 * Model name trimmed and lower case, as Bochs names it.
	 */
	public String normalizeModel(String model) {
		return model.trim().toLowerCase(Locale.US);
	}

	/**
	 * True for the multi-core models.
	 */
	public boolean isSmpModel(String model) {
		return model.matches("core.*|phenom.*|zambezi|trinity_apu|ryzen|broadwell_ult");
	}

	/**
	 * Sets cpu: model (null, or not a model of the given level, removes it).
	 */
	public void setCpu(String cpuType, String model) {
		if (cpuType != null && !Arrays.asList(getCpuModels(cpuType)).contains(model))
			model = null;
		set("cpu", "model", model);
	}

	/**
	 * cpu: quantum, 16 when absent.
	 */
	public int getCpuQuantum() {
		try {
			return Integer.parseInt(get("cpu", "quantum"));
		}
		catch (NumberFormatException e) {
			return 16;
		}
	}

	/**
	 * Fills label -&gt; absolute path of the BIOS (or VGA BIOS) images in the app's files dir, then a
	 * "CUSTOM (...)" label; returns the label of the current image, matched by file name (Bochs'
	 * default when not set); a file not listed gives the label "CUSTOM (name)".
	 */
	public String listBiosImages(Map<String,String> images, boolean vga) {
		String[] table = vga ? VGA_BIOS : BIOS;
		String file = get(vga ? "vgaromimage" : "romimage", "file");
		String name = file == null ? table[0] : new File(file).getName();
		String current = null;
		for (int i = 0; i < table.length; i += 2) {
			images.put(table[i + 1], new File(context.getFilesDir(), table[i]).getAbsolutePath());
			if (current == null && table[i].equals(name))
				current = table[i + 1];
		}
		String custom = current == null ? "CUSTOM (" + name + ")" : "CUSTOM (...)";
		images.put(custom, null);
		return current == null ? custom : current;
	}

	/**
	 * Label of the current BIOS image.
	 */
	public String getBiosName() {
		return listBiosImages(new LinkedHashMap<String,String>(), false);
	}

	/**
	 * Sets romimage: file (other keys kept).
	 */
	public void setBios(String file) {
		set("romimage", "file", file);
	}

	/**
	 * Sets vgaromimage: file.
	 */
	public void setVgaBios(String file) {
		set("vgaromimage", "file", file);
	}

	/**
	 * A number as the config writes it (plain decimal).
	 */
	public String formatNumber(int number) {
		return Integer.toString(number);
	}

	/**
	 * Logs a config error.
	 */
	public void logError(String message) {
		Log.e("LbochsConfig", String.valueOf(message));
	}
}
