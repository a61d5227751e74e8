/*
 * Looks up localized strings for the fit-point quantification package from a bundle read with
 * UTF-8 decoding.
 */
package com.norratro.pcr.analysis.quantification.fp.impl;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tornetro.i18n.UTF8Control;

public class Messages {
	private static final String BUNDLE_NAME = "com.norratro.pcr.analysis.quantification.fp.impl.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = 
			ResourceBundle.getBundle(BUNDLE_NAME, new UTF8Control());

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key wrapped in exclamation marks, such as
			// "!FPQSettings.name!", instead of an exception.
			return '!' + key + '!';
		}
	}
}
