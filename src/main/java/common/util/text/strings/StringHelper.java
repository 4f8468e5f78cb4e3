package common.util.text.strings;

/**
 * String helpers
 */
public class StringHelper {

	/**
	 * a followed by b
	 */
	public static String concat(String a, String b) {
		return a + b;
	}

	/**
	 * A StringBuilder starting with s
	 */
	public static StringBuilder builder(String s) {
		return new StringBuilder(s);
	}
}
