/*
 * Looks up localized text for the FP views in a resource bundle read through UTF8Control, and
 * returns the key wrapped in exclamation marks when it is missing.
 */
package com.norratro.pcr.view.analysis.fp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.analysis.fp.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE =
	    ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	/**
	 * No instances; only the static lookup is used.
	 */
	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "x" yields "!x!", since a char plus a String builds a String.
			return '!' + key + '!';
		}
	}
}
