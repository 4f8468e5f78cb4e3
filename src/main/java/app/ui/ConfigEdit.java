package app.ui;

import java.io.IOException;

/**
 * A change to a config file, written when applied.
 */
public abstract class ConfigEdit {

	/**
	 * Thrown when a section or key is not in the config.
	 */
	public static class MissingKeyException extends IOException {

		/**
		 * Constructor
		 */
		public MissingKeyException(String message) {
			super(message);
		}
	}

	/**
	 * Writes the change into the config.
	 */
	public abstract void apply() throws IOException;
}
