package app.ui;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings of the app, kept as properties in a file of the app's files dir.
 */
public class SettingsStore {

	/**
	 * Settings file: files dir + the activity's settings file name
	 */
	public final String filePath;
	
	/**
	 * Loaded settings; null until {@link #load()}
	 */
	public Properties properties;
	
	/**
	 * Constructor
	 */
	public SettingsStore(final BaseSDLActivity activity) {
		this.filePath = activity.getFilesDir().getAbsolutePath() + "/" + activity.getSettingsFileName();
	}
	
	/**
	 * Loads the settings file; a missing file gives no settings.
	 */
	public void load() {
		properties = new Properties();
		
		try (FileInputStream in = new FileInputStream(filePath)) {
			properties.load(in);
		}
		catch (IOException e) {
			// No settings saved yet
		}
	}
	
	/**
	 * Sets a value and saves the settings. A null value removes the key.
	 */
	public void put(final String key, final String value) {
		if (properties == null)
			load();
		
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
		
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			properties.store(out, null);
		}
		catch (IOException e) {
			android.util.Log.e("SettingsStore", "Can't save " + filePath, e);
		}
	}
}
