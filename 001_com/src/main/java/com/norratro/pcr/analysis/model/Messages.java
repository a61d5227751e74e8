package com.norratro.pcr.analysis.model;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

/**
 * For internationalization
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.model.messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class load through UTF8Control, so properties files are read as UTF-8; a
	 * missing bundle fails class initialisation.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME, new UTF8Control());

	/**
	 * Static access only.
	 */
	private Messages() {
	}

	/**
	 * Get a translated string from the bundle file
	 * 
	 * @param key String to retrieve
	 * @return Translated String, or '!'+key+'!' if the key string could not be
	 *         found.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key never throws; "foo" becomes "!foo!", making untranslated text visible
			// in the UI.
			return '!' + key + '!';
		}
	}
}
