/*
 * Looks up this package's localised view strings in a resource bundle loaded once through
 * UTF8Control; a missing key comes back wrapped in exclamation marks, so key "x" yields "!x!".
 */
package com.norratro.pcr.view.profile;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.profile.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
