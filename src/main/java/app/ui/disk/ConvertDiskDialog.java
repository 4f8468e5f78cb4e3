package app.ui.disk;

import app.ui.ChoiceDialog;
import app.ui.FileChooser;
import app.ui.InputDialog;

import java.io.File;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Converts a hard disk image: picks the source, asks the target format and file name (beside the
 * source), and runs the disk tool in the background.
 */
public class ConvertDiskDialog extends ChoiceDialog implements FileChooser.OnFileSelected {

	public final Lbochs emulator;

	public File source;

	/**
	 * Constructor: opens the chooser for the source; the format list follows.
	 */
	public ConvertDiskDialog(final Lbochs emulator) {
		super(emulator);
		this.emulator = emulator;

		setLabeledChoices(CreateDiskDialog.MODES, CreateDiskDialog.LABELS, null);
		setTitle("Target Format");
		setIcon(R.drawable.convert_disk);

		final FileChooser chooser = new FileChooser(emulator, new File(emulator.workingDir), null);

		chooser.fileIcon = emulator.getResources().getDrawable(R.drawable.disk);
		chooser.setExtensions(HardDiskDialog.IMAGES);
		chooser.onFileSelected = this;
		chooser.open();
	}

	@Override
	public void onSelected(final File f) {
		source = f;
		show();
	}

	@Override
	public void onChosen(final String mode) {
		final String name = source.getName();
		final int dot = name.lastIndexOf('.');
		final String target = new File(source.getParentFile(),
				(dot > 0 ? name.substring(0, dot) : name) + HardDiskDialog.extension(mode)).getPath();

		final InputDialog targetDialog = new InputDialog(emulator, emulator.stripWorkingDir(target)) {

			@Override
			public void onEntered(final String file) {
				emulator.startBackgroundTask(
						new String[]{"bximage", "-func=convert", "-imgmode=" + mode, "-q", source.getPath(), file},
						emulator.workingDir, "Converting disk image...");
			}
		};

		targetDialog.setTitle("Target Image File");
		targetDialog.setIcon(R.drawable.convert_disk);
		targetDialog.show();
	}
}
