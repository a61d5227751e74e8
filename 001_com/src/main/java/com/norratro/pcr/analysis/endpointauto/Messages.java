/*
 * Looks up this package's localized strings from a UTF-8 resource bundle that is loaded once, when
 * the class initializes.
 */
package com.norratro.pcr.analysis.endpointauto;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.endpointauto.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key is returned marked rather than thrown: "a.b" gives "!a.b!".
			return '!' + key + '!';
		}
	}
}
