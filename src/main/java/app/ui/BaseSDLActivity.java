package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.PointerIcon;

import java.io.File;
import java.io.IOException;

import org.libsdl.app.SDLActivity;

/**
 * Base of the app's SDL activity: settings, messages, install, session start and the app menu.
 * Its onCreate runs the start: settings, then {@link #checkInstall()} and {@link #installAssets()},
 * {@link #initSession()}, then SDL. The back key opens the menu.
 */
public abstract class BaseSDLActivity extends SDLActivity {

	public SettingsStore settings;
	
	public Notifier notifier = new Notifier(this);
	
	/**
	 * The app menu: the open dialog, and what prepares and shows it again
	 */
	public AppMenu activeDialog, refresher;
	
	public boolean runInBackground, keypadAvailable, keypadEnabled, relativeMouse, configChanged, busy;
	
	public int fittingType;
	
	public float screenInches;
	
	public String screenshotDir;
	
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		
		setTitle(getAppName());
		
		settings = new SettingsStore(this);
		activeDialog = refresher = new AppMenu(this);
		
		isFreshStart();
		
		if (checkInstall()) {
			try {
				installAssets();
			}
			catch (IOException e) {
				// Its OK ends the app; the session starts behind it, as behind the refusal alerts
				notifier.showFatalError(e.getMessage());
			}
		}
		
		initSession();
	}
	
	/**
	 * Loads the settings and reads the screen.
	 */
	public void initSession() {
		if (settings.properties == null)
			settings.load();
		
		fittingType = Integer.parseInt(settings.properties.getProperty("fittingType", "0"));
		
		final File shots = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		
		shots.mkdirs();
		screenshotDir = shots.getAbsolutePath();
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		
		screenInches = (float) Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
	}
	
	@Override
	public void onBackPressed() {
		activeDialog.open();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mCurrentNativeState = NativeState.RESUMED;
	}
	
	@Override
	protected void onStop() {
		if (shouldPauseOnStop())
			mCurrentNativeState = NativeState.PAUSED;
		super.onStop();
	}
	
	@Override
	protected boolean onUnhandledMessage(final Message msg) {
		return handleCommand(msg);
	}
	
	/**
	 * Handles a command the native side sends
	 */
	public boolean handleCommand(final Message msg) {
		return false;
	}
	
	public String getAppName() {
		return getApplicationInfo().loadLabel(getPackageManager()).toString();
	}
	
	public String getSettingsFileName() {
		return "settings.dat";
	}
	
	public boolean isFreshStart() {
		return false;
	}
	
	/**
	 * Tells if the assets are to be installed
	 */
	public boolean checkInstall() {
		return false;
	}
	
	public void installAssets() throws IOException {
	}
	
	public boolean shouldPauseOnStop() {
		return true;
	}
	
	public void onFullScreenEnter() {
	}
	
	public void onFullScreenExit() {
	}
	
	public boolean hasKeypad() {
		return false;
	}
	
	public boolean hasScreenshot() {
		return false;
	}
	
	public boolean hasTouchMouse() {
		return false;
	}
	
	public boolean hasSoundMixer() {
		return false;
	}
	
	public boolean hasJoystick() {
		return false;
	}
	
	public boolean usesSystemKeyboard() {
		return true;
	}
	
	public void setRelativeMouse(final boolean enabled) {
		relativeMouse = enabled;
	}
	
	public void toggleKeyboard() {
	}
	
	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * An on-screen keyboard is allowed unless a hardware keyboard is out
	 */
	public boolean isKeyboardAllowed() {
		return getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO;
	}
	
	public PointerIcon getSDLPointerIcon() {
		return PointerIcon.getSystemIcon(this, relativeMouse ? PointerIcon.TYPE_NULL : PointerIcon.TYPE_ARROW);
	}
	
	public void setBusy(final boolean busy) {
		this.busy = busy;
	}
	
	/**
	 * Redraws the screen after a change and clears the menu level state
	 */
	public void refreshUi() {
		resetMenuFlags();
		getSurface().invalidate();
	}
	
	/**
	 * Builds the root level of the menu
	 */
	public void onCreateMenu(final AppMenu menu) {
	}
	
	/**
	 * Builds the level of the menu to show; without a level, the root
	 */
	public boolean onPrepareMenu(final AppMenu menu) {
		menu.items.clear();
		onCreateMenu(menu);
		menu.atRoot = true;
		return true;
	}
	
	public boolean onMenuItemSelected(final AppMenu menu, final AppMenu.Item item) {
		return false;
	}
	
	/**
	 * Clears the menu level state
	 */
	public void resetMenuFlags() {
	}
	
	@Override
	public String[] getArguments() {
		return super.getArguments();
	}
	
	@Override
	public String[] getLibraries() {
		return super.getLibraries();
	}
}
