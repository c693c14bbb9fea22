/*
 * Stand-in for the Windows registry: chosen with the system property
 * java.util.prefs.PreferencesFactory=registry.RegistryPreferencesFactory, it hands out the
 * registry stand-in RegistryPreferences for both roots.
 */
package registry;

import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class RegistryPreferencesFactory implements PreferencesFactory {
	/**
	 * One node serves both roots; Windows keeps user and system apart.
	 */
	private static final Preferences root = new RegistryPreferences();

	public Preferences systemRoot() {
		return root;
	}

	public Preferences userRoot() {
		return root;
	}
}
