package app.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader and writer of a Bochs config file: lines "section: key=value, key=value" (or bare values
 * like "boot: floppy, disk") and "#" comments. Every call reads the file, every change writes it at
 * once; only the changed line is rewritten. A section is its first uncommented line.
 */
public class ConfigFile {

	/**
	 * Path of the config file
	 */
	public final String path;

	/**
	 * Constructor
	 */
	public ConfigFile(String path) {
		this.path = path;
	}

	/**
	 * Value of a key, quotes removed (null for a bare value).
	 */
	public String getValue(String section, String key) throws IOException {
		LinkedHashMap<String,String> values = getSection(section);
		if (!values.containsKey(key))
			throw new ConfigEdit.MissingKeyException(section + ": " + key);
		return values.get(key);
	}

	/**
	 * The value as a line holds it: quoted when it has blanks, commas or "#".
	 */
	public static String quote(String value) {
		return value != null && value.matches("(?s).*[\\s,#].*") && !value.matches("(?s)\".*\"") ? '"' + value + '"'
			: value;
	}

	/**
	 * Sets a key. A new key goes after afterKey (null or absent: at the end); a missing section
	 * line is added at the end. A value with blanks, commas or "#" is written quoted.
	 */
	public void setValue(String section, String key, String value, String afterKey) throws IOException {
		List<String> lines = read();
		int index = find(lines, section);
		LinkedHashMap<String,String> values = index < 0 ? new LinkedHashMap<String,String>() : parse(lines.get(index));
		value = quote(value);
		if (!values.containsKey(key) && afterKey != null && values.containsKey(afterKey)) {
			LinkedHashMap<String,String> copy = new LinkedHashMap<String,String>();
			for (Map.Entry<String,String> entry : values.entrySet()) {
				copy.put(entry.getKey(), entry.getValue());
				if (entry.getKey().equals(afterKey))
					copy.put(key, value);
			}
			values = copy;
		}
		else
			values.put(key, value);
		store(lines, index, section, join(values), null);
	}

	/**
	 * Text after "section:" (trimmed), or null when there is no such line.
	 */
	public String getLine(String section) throws IOException {
		List<String> lines = read();
		int index = find(lines, section);
		return index < 0 ? null : lines.get(index).substring(lines.get(index).indexOf(':') + 1).trim();
	}

	/**
	 * Replaces the text of a section line; a missing line is added after the line of afterSection
	 * (null or absent: at the end).
	 */
	public void setLine(String section, String line, String afterSection) throws IOException {
		List<String> lines = read();
		store(lines, find(lines, section), section, line, afterSection);
	}

	/**
	 * Removes a key (nothing when absent); a line left without keys is removed.
	 */
	public void removeValue(String section, String key) throws IOException {
		List<String> lines = read();
		int index = find(lines, section);
		if (index < 0)
			return;
		LinkedHashMap<String,String> values = parse(lines.get(index));
		if (!values.containsKey(key))
			return;
		values.remove(key);
		if (values.size() > (values.containsKey("#") ? 1 : 0))
			store(lines, index, section, join(values), null);
		else {
			lines.remove(index);
			write(lines);
		}
	}

	/**
	 * Removes a section line (nothing when absent).
	 */
	public void removeLine(String section) throws IOException {
		List<String> lines = read();
		int index = find(lines, section);
		if (index >= 0) {
			lines.remove(index);
			write(lines);
		}
	}

	/**
	 * The keys and values (quotes removed; null for bare values) of a section, in file order.
	 */
	public LinkedHashMap<String,String> getSection(String section) throws IOException {
		List<String> lines = read();
		int index = find(lines, section);
		if (index < 0)
			throw new ConfigEdit.MissingKeyException(section);
		LinkedHashMap<String,String> values = parse(lines.get(index));
		values.remove("#");
		for (Map.Entry<String,String> entry : values.entrySet()) {
			String value = entry.getValue();
			if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
				entry.setValue(value.substring(1, value.length() - 1));
		}
		return values;
	}

	private List<String> read() throws IOException {
		return new ArrayList<String>(Arrays.asList(
				new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).split("\n", -1)));
	}

	private void write(List<String> lines) throws IOException {
		Files.write(Paths.get(path), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Index of the first uncommented line of a section, or -1.
	 */
	private static int find(List<String> lines, String section) {
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			int colon = line.indexOf(':');
			if (colon > 0 && !line.startsWith("#") && line.substring(0, colon).trim().equals(section))
				return i;
		}
		return -1;
	}

	/**
	 * Raw values of a line split at commas outside quotes; a trailing comment is kept under "#".
	 */
	private static LinkedHashMap<String,String> parse(String line) {
		LinkedHashMap<String,String> values = new LinkedHashMap<String,String>();
		String text = line.substring(line.indexOf(':') + 1);
		boolean quoted = false;
		for (int i = 0, start = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ',';
			if (c == '"')
				quoted = !quoted;
			else if (i == text.length() || !quoted && (c == ',' || c == '#')) {
				String token = text.substring(start, i).trim();
				int eq = token.indexOf('=');
				if (token.length() > 0)
					values.put(eq < 0 ? token : token.substring(0, eq).trim(), eq < 0 ? null : token.substring(eq + 1).trim());
				if (c == '#') {
					values.put("#", text.substring(i));
					break;
				}
				start = i + 1;
			}
		}
		return values;
	}

	private static String join(Map<String,String> values) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String,String> entry : values.entrySet())
			if (!entry.getKey().equals("#"))
				text.append(text.length() > 0 ? ", " : "").append(entry.getKey())
					.append(entry.getValue() == null ? "" : "=" + entry.getValue());
		return values.containsKey("#") ? text + " " + values.get("#") : text.toString();
	}

	/**
	 * Sets or adds the line of a section and writes the file.
	 */
	private void store(List<String> lines, int index, String section, String text, String afterSection)
			throws IOException {
		String line = section + ": " + text;
		if (index >= 0)
			lines.set(index, line);
		else {
			int after = afterSection == null ? -1 : find(lines, afterSection);
			int end = lines.size() - (lines.get(lines.size() - 1).isEmpty() ? 1 : 0);
			lines.add(after < 0 ? end : after + 1, line);
		}
		write(lines);
	}
}
