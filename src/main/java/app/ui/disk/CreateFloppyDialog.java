package app.ui.disk;

import app.ui.ChoiceDialog;
import app.ui.InputDialog;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Creates a floppy image: asks the size, then the file name (relative to the working dir), and
 * runs the disk tool in the background.
 */
public class CreateFloppyDialog extends ChoiceDialog {

	public final Lbochs emulator;

	/**
	 * Constructor
	 */
	public CreateFloppyDialog(final Lbochs emulator) {
		super(emulator);
		this.emulator = emulator;

		setChoices(new String[]{"360k", "720k", "1.2M", "1.44M", "2.88M"}, "1.44M");
		setTitle("Floppy Size");
		setIcon(R.drawable.create_floppy);
		show();
	}

	@Override
	public void onChosen(final String size) {
		final InputDialog name = new InputDialog(emulator, "floppy.img") {

			@Override
			public void onEntered(final String file) {
				emulator.startBackgroundTask(new String[]{"bximage", "-func=create", "-fd=" + size, "-q", file},
						emulator.workingDir, "Creating floppy image...");
			}
		};

		name.setTitle("Floppy Image File");
		name.setIcon(R.drawable.create_floppy);
		name.show();
	}
}
