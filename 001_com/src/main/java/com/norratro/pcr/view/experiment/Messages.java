package com.norratro.pcr.view.experiment;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * Messages for this package, internationalized
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.experiment.messages"; //$NON-NLS-1$

	/**
	 * UTF8Control lets the properties file hold UTF-8 text.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
		// Do not instantiate
	}

	/**
	 * Get message for given key
	 * 
	 * @param key
	 *            the key to get message for
	 * @return the message
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks instead of throwing, so
			// untranslated text stays visible.
			return '!' + key + '!';
		}
	}

}
