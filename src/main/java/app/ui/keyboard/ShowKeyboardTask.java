package app.ui.keyboard;

/**
 * Shows the PC keyboard, posted after a layout change.
 */
public class ShowKeyboardTask implements Runnable {

	public final PcKeyboard keyboard;

	/**
	 * Constructor
	 */
	public ShowKeyboardTask(final PcKeyboard keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public void run() {
		keyboard.show();
	}
}
