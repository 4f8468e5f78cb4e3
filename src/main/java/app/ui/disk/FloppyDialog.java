package app.ui.disk;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.ui.ButtonDialog;
import app.ui.FileChooser;

import java.io.File;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Floppy (or, for {@link CdromDialog}, ATA CD-ROM) dialog of the drive menu: layout cdrom with
 * its status group shown. OK writes the image path and inserted/ejected state to the config.
 */
public class FloppyDialog implements ButtonDialog.OnButtonClickListener {

	/**
	 * Buttons of layout cdrom
	 */
	public static final int[] IDS = {R.id.dialogOk, R.id.cdromDialogSearch, R.id.cdromDialogClearPath};

	public final Lbochs emulator;

	public final ButtonDialog dialog;

	/**
	 * CD-ROM instead of floppy
	 */
	public final boolean cdrom;

	public String imagePath;

	/**
	 * Constructor
	 */
	public FloppyDialog(final Lbochs emulator) {
		this(emulator, new ButtonDialog(emulator, R.layout.cdrom, "Floppy",
				emulator.getResources().getDrawable(R.drawable.floppy), IDS), false);
	}

	/**
	 * Fills the views of the dialog (already laid out) from the config and handles its buttons
	 */
	public FloppyDialog(final Lbochs emulator, final ButtonDialog dialog, final boolean cdrom) {
		this.emulator = emulator;
		this.dialog = dialog;
		this.cdrom = cdrom;

		final StringBuffer path = new StringBuffer();
		final boolean inserted = cdrom ? emulator.config.getCdromImage(path) : emulator.config.getFloppyImage(path);

		imagePath = path.toString();

		dialog.findViewById(R.id.cdromStatus).setVisibility(View.VISIBLE);
		((EditText)dialog.findViewById(R.id.cdromPath)).setText(emulator.stripWorkingDir(imagePath));
		((RadioButton)dialog.findViewById(inserted ? R.id.cdromInserted : R.id.cdromEjected)).setChecked(true);

		// With an external launch the settings can be viewed, but OK is disabled.
		dialog.findViewById(R.id.dialogOk).setEnabled(!emulator.launchedExternally);

		dialog.setOnButtonClickListener(this);
	}

	@Override
	public boolean onButtonClick(final int id) {
		final EditText field = (EditText)dialog.findViewById(R.id.cdromPath);

		switch (id) {
		case R.id.cdromDialogSearch:
			final FileChooser chooser = new FileChooser(emulator, new File(emulator.resolvePath(imagePath)), null);

			chooser.fileIcon = emulator.getResources().getDrawable(cdrom ? R.drawable.cdrom : R.drawable.floppy);
			chooser.setExtensions(cdrom ? new String[]{".iso"} : new String[]{".img", ".ima", ".flp", ".fd"});
			chooser.onFileSelected = new FileChooser.OnFileSelected() {

				@Override
				public void onSelected(final File f) {
					imagePath = f.getAbsolutePath();

					field.setText(emulator.stripWorkingDir(imagePath));
				}
			};
			chooser.open();

			return false;
		case R.id.cdromDialogClearPath:
			field.setText("");

			return false;
		case R.id.dialogOk:
			String path = field.getText().toString();

			final boolean inserted =
					((RadioGroup)dialog.findViewById(R.id.cdromStatus)).getCheckedRadioButtonId() == R.id.cdromInserted;

			// A non-empty path must exist after resolving; an empty one only with the drive ejected.
			if (path.length() > 0 && !new File(path = emulator.resolvePath(path)).exists()) {
				emulator.notifier.showMessage("File does not exist:\n" + path, true);
				return false;
			}

			if (inserted && path.length() == 0) {
				emulator.notifier.showMessage("File name is null", true);
				return false;
			}

			path = emulator.stripWorkingDir(path);

			if (cdrom)
				emulator.config.setCdrom(path, inserted);
			else
				emulator.config.setFloppy(path, null, inserted, false);

			emulator.configChanged = true;
			emulator.resetMenuFlags();
			emulator.driveMenu = true;
			emulator.refresher.refresh(true);

			return true;
		default:
			return false;
		}
	}
}
