/*
 * Looks up localized text in a bundle read as UTF-8, so a key that is missing does not throw.
 */
package com.norratro.pcr.view.analysis.melt.auto;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.view.analysis.melt.auto.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control()); //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key "title" is returned as "!title!".
			return '!' + key + '!';
		}
	}
}
