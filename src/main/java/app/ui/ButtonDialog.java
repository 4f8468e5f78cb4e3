package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

/**
 * Dialog made of a layout whose buttons report to an {@link OnButtonClickListener}.
 * Constructing it shows it; {@link #initViews()} runs once the subclass is built.
 */
public class ButtonDialog extends Dialog {

	/**
	 * Receives the clicks of the dialog's buttons
	 */
	public interface OnButtonClickListener {

		/**
		 * Returns true to close the dialog
		 */
		boolean onButtonClick(int id);
	}

	private OnButtonClickListener listener;

	/**
	 * Constructor
	 */
	public ButtonDialog(
			final Activity activity,
			final int layout,
			final String title,
			final Drawable icon,
			final int[] buttonIds) {

		super(activity);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(layout);
		setTitle(title);
		getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);
		for (final int id : buttonIds)
			findViewById(id).setOnClickListener(v -> {
				if (listener != null && listener.onButtonClick(id))
					dismiss();
			});
		show();
		// Posted: a subclass sets its own fields only after this constructor
		new Handler(Looper.getMainLooper()).post(this::initViews);
	}

	/**
	 * Fills the views; runs once after construction
	 */
	public void initViews() {
	}

	public void setOnButtonClickListener(final OnButtonClickListener listener) {
		this.listener = listener;
	}
}
