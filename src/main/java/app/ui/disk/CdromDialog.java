package app.ui.disk;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import app.ui.ButtonDialog;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * CD ROM path dialog. It has no enable/disable choice, and the path is taken from the owner.
 */
public class CdromDialog extends ButtonDialog {
	
	public final CdromConfig owner;
	
	/**
	 * Constructor
	 */
	public CdromDialog(
			final CdromConfig owner,
			final Activity context, 
			final int layout, 
			final String title,
			final Drawable icon, 
			final int[] ids) {
		
		super(context, layout, title, icon, ids);

		this.owner = owner;
	}

	/**
	 * The ATA CD-ROM of the drive menu, with no owner: {@link FloppyDialog} fills it, shows the
	 * status and writes the config.
	 */
	public CdromDialog(final Lbochs emulator) {
		this(null, emulator, R.layout.cdrom, "CD ROM", emulator.getResources().getDrawable(R.drawable.cdrom),
				FloppyDialog.IDS);
		new FloppyDialog(emulator, this, true);
	}

	@Override
	public void initViews() {
		if (owner == null)
			return;
		// INVISIBLE hides the status radio group but keeps its space in the layout.
		findViewById(R.id.cdromStatus).setVisibility(View.INVISIBLE);
	
		((EditText)findViewById(R.id.cdromPath)).setText(
				owner.emulator.stripWorkingDir(owner.imagePath));
	}
}
