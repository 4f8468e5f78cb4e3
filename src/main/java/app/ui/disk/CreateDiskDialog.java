package app.ui.disk;

import app.ui.ChoiceDialog;
import app.ui.InputDialog;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Creates a hard disk image: asks the format, the size in MB, then the file name (relative to the
 * working dir), and runs the disk tool in the background.
 */
public class CreateDiskDialog extends ChoiceDialog {

	/**
	 * Formats the disk tool writes (Bochs modes) and their labels
	 */
	public static final String[] MODES = {"flat", "growing", "vmware4", "vpc"};
	public static final String[] LABELS = {"Flat", "Growing", "VMware 4 (vmdk)", "Virtual PC (vhd)"};

	public final Lbochs emulator;

	/**
	 * Constructor
	 */
	public CreateDiskDialog(final Lbochs emulator) {
		super(emulator);
		this.emulator = emulator;

		setLabeledChoices(MODES, LABELS, "flat");
		setTitle("Disk Format");
		setIcon(R.drawable.create_disk);
		show();
	}

	@Override
	public void onChosen(final String mode) {
		final InputDialog size = new InputDialog(emulator, "128") {

			@Override
			public void onEntered(final String mb) {
				final InputDialog name = new InputDialog(emulator, "disk" + HardDiskDialog.extension(mode)) {

					@Override
					public void onEntered(final String file) {
						emulator.startBackgroundTask(
								new String[]{"bximage", "-func=create", "-hd=" + mb + "M", "-imgmode=" + mode, "-q", file},
								emulator.workingDir, "Creating disk image...");
					}
				};

				name.setTitle("Disk Image File");
				name.setIcon(R.drawable.create_disk);
				name.show();
			}
		};

		// The disk tool makes 10M to 128G here.
		size.setRange(10, 128*1024);
		size.setTitle("Disk Size (MB)");
		size.setIcon(R.drawable.create_disk);
		size.show();
	}
}
