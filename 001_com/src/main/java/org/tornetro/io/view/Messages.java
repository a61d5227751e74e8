package org.tornetro.io.view;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Message accessor
 */
public class Messages {
	private static final String BUNDLE_NAME = "org.tornetro.io.view.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once, at class initialisation. If it is missing, initialising the class
	 * fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	/**
	 * Get string from given key
	 * 
	 * @param key
	 * @return corresponding string, or the key wrapped in '!' if missing
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows as e.g. "!OpenAction.text!" instead of throwing, so a gap in the
			// bundle stays visible in the UI.
			return '!' + key + '!';
		}
	}

	/**
	 * Get integer from given key
	 * 
	 * @param key
	 * @return corresponding integer
	 * @throws RuntimeException if the key is missing or its value is not an integer
	 */
	public static int getInt(String key) {
		// Unlike getString, a missing key or a value that is not an integer throws here.
		try {
			String resource = RESOURCE_BUNDLE.getString(key);
			try {
				return Integer.parseInt(resource);
			} catch (NumberFormatException f) {
				throw new RuntimeException("Invalid resource for key '" + key + "', expected an integer but got '" + resource + "'");
			}
		} catch (MissingResourceException e) {
			throw new RuntimeException("Missing resource for key '" + key + "'");
		}
	}
}
