package app.ui.disk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.ui.ButtonDialog;

import java.util.Arrays;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

/**
 * Fields of the "Create Shortcut" dialog: name, config path, icon and CPU of the shortcut.
 */
public class ShortcutDialog {

	/**
	 * CPU types of the radio buttons, in the order of {@link #CPU_IDS}
	 */
	public static final String[] CPUS = {"386", "486", "586", "686"};
	
	public static final int[] CPU_IDS = {R.id.rb386, R.id.rb486, R.id.rb586, R.id.rb686};

	public final Lbochs emulator;
	public final Context context;
	public final int layout;
	public final String title;
	public final int[] ids;
	
	/**
	 * The open dialog
	 */
	public ButtonDialog dialog;
	
	/**
	 * Icon file path, or a drawable resource id as a number
	 */
	public String iconPath;

	/**
	 * Constructor
	 */
	public ShortcutDialog(final Lbochs emulator, final Context context, final int layout, final String title,
			final int[] ids) {
		this.emulator = emulator;
		this.context = context;
		this.layout = layout;
		this.title = title;
		this.ids = ids;
	}

	/**
	 * Shows the dialog; its buttons go to listener
	 */
	public void open(final ButtonDialog.OnButtonClickListener listener) {
		dialog = new ButtonDialog(emulator, layout, title, context.getDrawable(R.drawable.create_shortcut), ids) {
			@Override
			public void initViews() {
				ShortcutDialog.this.initViews();
			}
		};
		dialog.setOnButtonClickListener(listener);
	}

	/**
	 * Fills the fields with the running app's values
	 */
	public void initViews() {
		((EditText)dialog.findViewById(R.id.diagScName)).setText(emulator.appName);
		((EditText)dialog.findViewById(R.id.diagScConfig)).setText(emulator.configPath);
		setIcon(Integer.toString(R.drawable.iconsmall));
		
		final String cpu = emulator.getCpuType();
		((CheckBox)dialog.findViewById(R.id.diagScX64)).setChecked(cpu.endsWith("X64"));
		((RadioGroup)dialog.findViewById(R.id.diagScCpu)).check(
				CPU_IDS[Arrays.asList(CPUS).indexOf(cpu.replace("X64", ""))]);
	}

	/**
	 * Text of an EditText of the dialog
	 */
	public String getText(final int id) {
		return ((EditText)dialog.findViewById(id)).getText().toString().trim();
	}

	/**
	 * Sets and shows the icon
	 */
	public void setIcon(final String path) {
		iconPath = path;
		final ImageView view = (ImageView)dialog.findViewById(R.id.diagScIcon);
		
		if (path.matches("\\d+"))
			view.setImageResource(Integer.parseInt(path));
		else
			view.setImageBitmap(BitmapFactory.decodeFile(path));
	}

	/**
	 * CPU type chosen: 386, 486, 586, 686 or 686X64
	 */
	public String getCpuType() {
		if (((CheckBox)dialog.findViewById(R.id.diagScX64)).isChecked())
			return "686X64";
		
		final int checked = ((RadioGroup)dialog.findViewById(R.id.diagScCpu)).getCheckedRadioButtonId();
		for (int i = 0; i < CPU_IDS.length; i++)
			if (CPU_IDS[i] == checked)
				return CPUS[i];
		return "686";
	}
}
