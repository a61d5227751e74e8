package com.norratro.pcr.analysis.endpoint;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Helper methods for getting messages from messages resource file.
 * 
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.endpoint.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
	.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	/**
	 * Gives a string by key.
	 * 
	 * @param key the key
	 * @return the string
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Missing keys yield the key wrapped in exclamation marks instead of throwing, so
			// absent translations show up in the interface.
			return '!' + key + '!';
		}
	}
}
