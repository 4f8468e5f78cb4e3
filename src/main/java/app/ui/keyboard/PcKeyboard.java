package app.ui.keyboard;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import lb.myapp.lbochs.JavaInterfaceLbochs;
import lb.myapp.lbochs.Lbochs;

import org.libsdl.app.SDLActivity;

/**
 * On-screen PC keyboard laid over the emulator surface. A key press reaches the core as the
 * Android key code through SDL. Shift, Ctrl and Alt stay down until the next key.
 */
public class PcKeyboard implements View.OnClickListener {

	/**
	 * Key rows, labels split by blanks
	 */
	public static final String[] ROWS = {
		"Esc F1 F2 F3 F4 F5 F6 F7 F8 F9 F10 F11 F12",
		"1 2 3 4 5 6 7 8 9 0 - Bksp",
		"Tab Q W E R T Y U I O P \\",
		"Caps A S D F G H J K L ; Enter",
		"Shift Z X C V B N M , . / \u2191",
		"Ctrl Alt Space Num Scroll Del \u2190 \u2193 \u2192"
	};
	
	/**
	 * Added to the label of a lock that is on or of a modifier held down
	 */
	public static final String MARK = " \u25cf";

	public final Lbochs emulator;
	
	/**
	 * The keyboard, GONE until shown
	 */
	public final LinearLayout view;
	
	public boolean capsLock, numLock, scrollLock, pointerHidden;
	
	/**
	 * Modifiers held down
	 */
	public final List<String> held = new ArrayList<String>();

	/**
	 * Constructor
	 */
	public PcKeyboard(final Lbochs emulator) {
		this.emulator = emulator;
		view = new LinearLayout(emulator);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.BLACK);
		// Touches between the keys don't reach the surface
		view.setClickable(true);
		view.setVisibility(View.GONE);
		updateLayout();
	}

	/**
	 * Android key code of a key label
	 */
	public static int code(final String key) {
		final char c = key.charAt(0);
		if (key.length() == 1 && c >= 'A' && c <= 'Z')
			return KeyEvent.KEYCODE_A + c - 'A';
		if (key.length() == 1 && c >= '0' && c <= '9')
			return KeyEvent.KEYCODE_0 + c - '0';
		if (c == 'F' && key.length() > 1)
			return KeyEvent.KEYCODE_F1 + Integer.parseInt(key.substring(1)) - 1;
		switch (key) {
		case "Esc": return KeyEvent.KEYCODE_ESCAPE;
		case "Bksp": return KeyEvent.KEYCODE_DEL;
		case "Tab": return KeyEvent.KEYCODE_TAB;
		case "Enter": return KeyEvent.KEYCODE_ENTER;
		case "Space": return KeyEvent.KEYCODE_SPACE;
		case "Shift": return KeyEvent.KEYCODE_SHIFT_LEFT;
		case "Ctrl": return KeyEvent.KEYCODE_CTRL_LEFT;
		case "Alt": return KeyEvent.KEYCODE_ALT_LEFT;
		case "Caps": return KeyEvent.KEYCODE_CAPS_LOCK;
		case "Num": return KeyEvent.KEYCODE_NUM_LOCK;
		case "Scroll": return KeyEvent.KEYCODE_SCROLL_LOCK;
		case "Del": return KeyEvent.KEYCODE_FORWARD_DEL;
		case "-": return KeyEvent.KEYCODE_MINUS;
		case "\\": return KeyEvent.KEYCODE_BACKSLASH;
		case ";": return KeyEvent.KEYCODE_SEMICOLON;
		case ",": return KeyEvent.KEYCODE_COMMA;
		case ".": return KeyEvent.KEYCODE_PERIOD;
		case "/": return KeyEvent.KEYCODE_SLASH;
		case "\u2191": return KeyEvent.KEYCODE_DPAD_UP;
		case "\u2193": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "\u2190": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "\u2192": return KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		return KeyEvent.KEYCODE_UNKNOWN;
	}

	/**
	 * Adds the keyboard over the surface if not there yet and shows it with the lock states
	 */
	public void show() {
		if (view.getParent() == null)
			SDLActivity.mLayout.addView(view, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		showLocks();
		view.setVisibility(View.VISIBLE);
	}

	public void hide() {
		view.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the keys, lower in landscape
	 */
	public void updateLayout() {
		release();
		view.removeAllViews();
		final int height = emulator.getResources().getDisplayMetrics().heightPixels
				/ (emulator.isLandscape() ? 14 : 20);
		for (String row : ROWS) {
			final LinearLayout line = new LinearLayout(emulator);
			for (String key : row.split(" ")) {
				// No button style: no minimum size, the keys share the row
				final Button button = new Button(emulator, null, 0, 0);
				button.setText(key);
				button.setTag(key);
				button.setGravity(Gravity.CENTER);
				button.setTextColor(Color.WHITE);
				button.setBackgroundColor(Color.DKGRAY);
				button.setOnClickListener(this);
				final LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(0, height, key.equals("Space") ? 4 : 1);
				params.setMargins(1, 1, 1, 1);
				line.addView(button, params);
			}
			view.addView(line);
		}
		showLocks();
	}

	@Override
	public void onClick(final View v) {
		final String key = (String)v.getTag();
		final int code = code(key);
		
		if (code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_CTRL_LEFT
				|| code == KeyEvent.KEYCODE_ALT_LEFT) {
			final boolean down = !held.remove(key);
			if (down) {
				SDLActivity.onNativeKeyDown(code);
				held.add(key);
			}
			else
				SDLActivity.onNativeKeyUp(code);
			mark(key, down);
			return;
		}
		SDLActivity.onNativeKeyDown(code);
		SDLActivity.onNativeKeyUp(code);
		release();
		
		capsLock = JavaInterfaceLbochs.getCapsLock();
		numLock = JavaInterfaceLbochs.getNumLock();
		scrollLock = JavaInterfaceLbochs.getScrollLock();
		showLocks();
	}

	/**
	 * Lets the held modifiers go
	 */
	public void release() {
		for (String key : held) {
			SDLActivity.onNativeKeyUp(code(key));
			mark(key, false);
		}
		held.clear();
	}

	public void showLocks() {
		mark("Caps", capsLock);
		mark("Num", numLock);
		mark("Scroll", scrollLock);
	}

	/**
	 * Shows a key as on or off
	 */
	public void mark(final String key, final boolean on) {
		((Button)view.findViewWithTag(key)).setText(on ? key + MARK : key);
	}
}
