/*
 * Stand-in for the Windows registry, which this machine does not have. It declares the registry
 * members that Window.getPath looks up on the class of Preferences.userRoot() and answers them from
 * a plain text file named by the system property "registry.file". Each line of that file holds a
 * key path, a value name and its data, separated by '|':
 *   SOFTWARE\Blizzard Entertainment\World of Warcraft\|InstallPath|/home/me/game/
 */
package registry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.AbstractPreferences;

public class RegistryPreferences extends AbstractPreferences {
	/** Open keys; a handle is an index into this list, and a closed key leaves null behind. */
	private static final List<String> openKeys = new ArrayList<String>();

	RegistryPreferences() {
		super(null, "");
	}

	/** The file's lines for the key behind the handle, each split into key, name and data. */
	private static List<String[]> values(int hKey) throws IOException {
		List<String[]> values = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(System.getProperty("registry.file")).toPath())) {
			String[] parts = line.split("\\|", 3);
			if (parts.length == 3 && parts[0].equalsIgnoreCase(openKeys.get(hKey))) {
				values.add(parts);
			}
		}
		return values;
	}

	private static String fromCstr(byte[] str) {
		int length = 0;
		while (length < str.length && str[length] != 0) {
			length++;
		}
		return new String(str, 0, length);
	}

	private static byte[] toCstr(String str) {
		byte[] bytes = str.getBytes();
		byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}

	/**
	 * Both security masks are ignored and every path opens, even one the file never names, whereas
	 * the Windows registry refuses to open a key that does not exist.
	 */
	private synchronized int openKey(byte[] windowsAbsolutePath, int securityMask, int securityMask2) {
		openKeys.add(fromCstr(windowsAbsolutePath));
		return openKeys.size() - 1;
	}

	private synchronized void closeKey(int hKey) {
		openKeys.set(hKey, null);
	}

	/** The value's data, zero-terminated, or null when the key has no such value. */
	private synchronized byte[] WindowsRegQueryValueEx(int hKey, byte[] valueName) throws IOException {
		String name = fromCstr(valueName);
		for (String[] value : values(hKey)) {
			if (value[1].equalsIgnoreCase(name)) {
				return toCstr(value[2]);
			}
		}
		return null;
	}

	// The preferences store itself is not part of the stand-in: it keeps nothing.
	protected void putSpi(String key, String value) {
	}

	protected String getSpi(String key) {
		return null;
	}

	protected void removeSpi(String key) {
	}

	protected void removeNodeSpi() {
	}

	protected String[] keysSpi() {
		return new String[0];
	}

	protected String[] childrenNamesSpi() {
		return new String[0];
	}

	protected AbstractPreferences childSpi(String name) {
		return null;
	}

	protected void syncSpi() {
	}

	protected void flushSpi() {
	}
}
