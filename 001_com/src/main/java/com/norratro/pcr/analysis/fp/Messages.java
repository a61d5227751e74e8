/*
 * Gives localized strings for this package from a bundle read as UTF-8, loaded once when the class
 * is first used; the private constructor keeps it static-only.
 */
package com.norratro.pcr.analysis.fp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.fp.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
			BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw: key "a.b" comes back as "!a.b!", so the gap is visible
			// in the text.
			return '!' + key + '!';
		}
	}
}
