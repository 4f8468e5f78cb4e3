package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog choosing a number from min to max with a slider. OK goes to {@link #onValueSet(int)}.
 */
public class SliderDialog extends AlertDialog.Builder {

	/**
	 * Constructor
	 */
	public SliderDialog(final Context context, final int min, final int max, final int value) {
		super(context);
		final TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		final SeekBar bar = new SeekBar(context);
		// Progress runs from 0 (SeekBar.setMin needs API 26)
		bar.setMax(max - min);
		bar.setProgress(value - min);
		label.setText(String.valueOf(bar.getProgress() + min));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				label.setText(String.valueOf(progress + min));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(label);
		layout.addView(bar);
		setView(layout);
		setPositiveButton(android.R.string.ok, (d, which) -> onValueSet(bar.getProgress() + min));
		setNegativeButton(android.R.string.cancel, null);
	}

	/**
	 * Called with the chosen value when OK is pressed
	 */
	public void onValueSet(final int value) {
	}
}
