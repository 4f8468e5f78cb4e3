package app.ui.disk;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;

import app.ui.ButtonDialog;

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

	@Override
	public void initViews() {
		// INVISIBLE hides the status radio group but keeps its space in the layout.
		findViewById(R.id.cdromStatus).setVisibility(View.INVISIBLE);
	
		((EditText)findViewById(R.id.cdromPath)).setText(
				owner.emulator.stripWorkingDir(owner.imagePath));
	}
}
